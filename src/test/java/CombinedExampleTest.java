import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

import jec.ExchangeConnectorFactory;
import jec.dto.ExchangeEventDTO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.ad.AdStandIn;
import stubs.exchange.ExchangeStandIn;

public class CombinedExampleTest {
	static InMemoryDirectoryServer ad;
	static ExchangeStandIn exchange;

	@BeforeClass
	public static void startStandIns() throws Exception {
		ad = AdStandIn.start(0);
		exchange = ExchangeStandIn.start(0, -1, -1, "stubs/exchange-data.properties");
	}

	@AfterClass
	public static void stopStandIns() {
		exchange.stop();
		ad.shutDown(true);
	}

	static void addEvent(String user, String subject, String start) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setSubject(subject);
		event.setStartDate(format.parse(start));
		event.setEndDate(new java.util.Date(format.parse(start).getTime() + 3600000));
		new ExchangeConnectorFactory().createExchangeConnector("127.0.0.1:" + exchange.httpPort(), user,
				"<password>", "Exchange", false, user).addEvent(event);
	}

	@Test
	public void examplePrintsEachDemoUsersEventsInItsWindow() throws Exception {
		// the window ends at 2006-12-01 21:00
		addEvent("test1", "test1 on Dec 1", "2006-12-01 12:00");
		addEvent("test1", "test1 on Dec 2", "2006-12-02 12:00");
		addEvent("testuser", "testuser on Nov 30", "2006-11-30 15:00");
		System.setProperty("adUrl", "ldap://127.0.0.1:" + ad.getListenPort());
		System.setProperty("exchangeHost", "127.0.0.1:" + exchange.httpPort());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			CombinedADExchangeExample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		int test1 = printed.indexOf("AccountName: test1\n"), testuser = printed.indexOf("AccountName: testuser\n");
		assertTrue(printed, 0 < test1 && test1 < printed.indexOf("event 0 subject: test1 on Dec 1\n"));
		assertTrue(printed, printed.indexOf("event 0 subject: test1 on Dec 1\n") < testuser);
		assertTrue(printed, testuser < printed.indexOf("event 0 subject: testuser on Nov 30\n"));
		assertFalse(printed, printed.contains("Dec 2") || printed.contains("event 1"));
	}
}
