import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import jec.ActiveDirectoryConnector;
import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.dto.ADUserDTO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.ad.AdStandIn;

public class ActiveDirectoryTest {
	static InMemoryDirectoryServer ad;
	static String url;

	@BeforeClass
	public static void startAd() throws Exception {
		ad = AdStandIn.start(0);
		url = "ldap://127.0.0.1:" + ad.getListenPort();
	}

	@AfterClass
	public static void stopAd() {
		ad.shutDown(true);
	}

	@Test
	public void examplePrintsTheUsersItsFilterKeeps() {
		System.setProperty("adUrl", url);
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			ADConnectorExamples.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = buf.toString();
		assertTrue(printed, printed.contains("num of users2: 2\n"));
		assertTrue(printed, printed.contains("Alice Walker\nawalker\nawalker@EXAMPLECORP.EXAMPLE\nAlice\nawalker\n"));
		assertTrue(printed, printed.contains("Dave Kim\n"));
	}

	@Test
	public void usersAreMappedAndMissingAttributesStayNull() throws Exception {
		ActiveDirectoryConnector connector = new ActiveDirectoryConnector(url, "CN=Users,DC=EXAMPLECORP,DC=example");
		connector.connect("Administrator", "<password>");
		assertEquals(4, connector.getAllUsers().size());
		ADUserDTO guest = (ADUserDTO) connector.getUsers("(sAMAccountName=Guest)").get(0);
		assertNull(guest.getDisplayName());
		assertEquals("Guest", guest.getAccountName());
	}

	@Test
	public void wrongPasswordAndNoServerEndInTheLibrarysExceptions() throws Exception {
		try {
			new ActiveDirectoryConnector(url, "OU=qa,DC=EXAMPLECORP,DC=example").connect("Administrator", "wrong");
			fail();
		} catch (ExchangeGeneralException e) {
			assertFalse(e instanceof ExchangeConnectionException);
		}
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		try {
			new ActiveDirectoryConnector("ldap://127.0.0.1:" + socket.getLocalPort(), "OU=qa,DC=EXAMPLECORP,DC=example").connect("Administrator", "<password>");
			fail();
		} catch (ExchangeConnectionException e) {
		}
	}
}
