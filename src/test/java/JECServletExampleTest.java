import static org.junit.Assert.*;

import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.exchange.ExchangeStandIn;

public class JECServletExampleTest {
	static ExchangeStandIn exchange;
	static Server jetty;

	@BeforeClass
	public static void start() throws Exception {
		exchange = ExchangeStandIn.start(-1, 0, -1, "stubs/exchange-data.properties");
		jetty = new Server(0);
		jetty.setHandler(new WebAppContext("src/main/webapp", "/"));
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		exchange.stop();
	}

	@Test
	public void getAnswersTheStatusLinesAndReadsTest1sContactsOverSsl() throws Exception {
		System.setProperty("exchangeHost", "127.0.0.1:" + exchange.httpsPort());
		URL page = new URL("http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/");
		String body = new String(page.openStream().readAllBytes(), "UTF-8");
		assertEquals("JEC servlet is up!\ntrying to init connector...\nconnector created.\n", body);
		assertTrue(exchange.requests().toString(), exchange.requests().contains("POST /ews/Exchange.asmx FindItem contacts"));
	}
}
