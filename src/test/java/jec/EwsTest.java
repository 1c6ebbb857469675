package jec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailShallowDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.exchange.calendar.CalendarTest;
import stubs.exchange.ExchangeStandIn;

/** EWSJExamples' jobs through createEWSConnector against the Exchange stand-in. */
public class EwsTest {
	private static ExchangeStandIn s;
	private static final SimpleDateFormat F = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@BeforeClass
	public static void start() throws Exception {
		s = ExchangeStandIn.start(0, 0, 0, "stubs/exchange-data.properties");
		Properties p = new Properties();
		p.put("mail.smtp.host", "127.0.0.1");
		p.put("mail.smtp.port", "" + s.smtpPort());
		MimeMessage m = new MimeMessage(Session.getInstance(p));
		m.setFrom(new InternetAddress("test2@domain1.com"));
		m.setRecipients(Message.RecipientType.TO, InternetAddress.parse("Test One <test1@domain1.com>"));
		m.setRecipients(Message.RecipientType.CC, InternetAddress.parse("Test Three <test3@domain1.com>"));
		m.setSubject("Report & figures");
		m.setText("hello");
		Transport.send(m);
	}

	@AfterClass
	public static void stop() {
		s.stop();
	}

	private static EWSConnectorInterface ews(boolean ssl, String password) {
		return new ExchangeConnectorFactory().createEWSConnector("127.0.0.1:" + (ssl ? s.httpsPort() : s.httpPort()), "test1", password,
				"Exchange", ssl, "test1");
	}

	private static ExchangeEventDTO event(String subject, String start, String end) throws Exception {
		ExchangeEventDTO e = new ExchangeEventDTO();
		e.setSubject(subject);
		e.setDescription("my test event");
		e.setLocation("test location");
		e.setStartDate(F.parse(start));
		e.setEndDate(F.parse(end));
		return e;
	}

	private static ExchangeEventAttendeeDTO attendee(int type, String mail) {
		ExchangeEventAttendeeDTO a = new ExchangeEventAttendeeDTO();
		a.setType(type);
		a.setEmailAddr(mail);
		return a;
	}

	private static ExchangeEventDTO find(ArrayList events, String id) {
		for (int i = 0; i < events.size(); i++)
			if (((ExchangeEventDTO) events.get(i)).getId().equals(id))
				return (ExchangeEventDTO) events.get(i);
		return null;
	}

	@Test
	public void addsEventsAndReadsThemBack() throws Exception {
		EWSConnectorInterface eci = ews(false, "<password>");
		String[] plain = eci.createEvent(event("test event", "2008-06-13 11:00:00", "2008-06-13 12:00:00"));
		ExchangeEventDTO e = event("R&D <plan> \"q\"", "2008-06-14 11:00:00", "2008-06-14 12:00:00");
		e.addTo(attendee(1, "test1@domain1.example"));
		e.addTo(attendee(1, "test2@domain1.example"));
		e.addTo(attendee(3, "test3@domain1.example"));
		String[] withAttendees = eci.createEvent(e);

		ArrayList events = eci.getEvents(F.parse("2008-03-26 11:00:00"), F.parse("2008-08-26 12:00:00"));
		ExchangeEventDTO read = find(events, plain[0]);
		assertEquals(plain[1], read.getChangeKey());
		assertEquals("test location", read.getLocation());
		assertEquals(F.parse("2008-06-13 11:00:00"), read.getStartDate());
		assertEquals(F.parse("2008-06-13 12:00:00"), read.getEndDate());
		assertEquals("1 Normal false Busy", read.getImportance() + " " + read.getSensitivity() + " " + read.getIsAllDayEvent() + " " + read.getBusyStatus());
		assertEquals(withAttendees[1], find(events, withAttendees[0]).getChangeKey());
		assertNotNull(find(eci.getAllEvents(), withAttendees[0]));

		ExchangeEventDTO full = eci.getEventFull(withAttendees[0]);
		assertEquals("R&D <plan> \"q\"", full.getSubject());
		assertEquals("my test event", full.getDescription());
		assertEquals("test1@domain1.com", full.getOrganizer());
		String seen = "";
		for (int j = 0; j < full.getTo().size(); j++)
			seen += full.getTo().get(j).getType() + " " + full.getTo().get(j).getDisplayName() + " " + full.getTo().get(j).getEmailAddr() + ";";
		assertEquals("1 test1 test1@domain1.example;1 test2 test2@domain1.example;3 test3 test3@domain1.example;", seen);
	}

	@Test
	public void deletesAndUpdatesOnlyExistingItems() throws Exception {
		EWSConnectorInterface eci = ews(false, "<password>");
		String[] a = eci.createEvent(event("to delete", "2008-05-01 11:00:00", "2008-05-01 12:00:00"));
		String[] b = eci.createEvent(event("to update", "2008-05-02 11:00:00", "2008-05-02 12:00:00"));
		// ids that name no item: the server's not-found answer, and the caller goes on
		eci.deleteItem("AQARAHRlc3QxQGRvbWFpbjEuY29tAEYAAAOI", "DwAAABYAAADQuh5I", "MoveToDeletedItems");
		ExchangeEventDTO u = new ExchangeEventDTO();
		u.setId("AQARAHRlc3QxQGRvbWFpbjEuY29tAEYAAAOJ");
		u.setChangeKey("DwAAABYAAADQuh5J");
		u.setSubject("nothing");
		eci.updateEvent(u);

		eci.deleteItem(a[0], a[1], "MoveToDeletedItems");
		u.setId(b[0]);
		u.setChangeKey(b[1]);
		u.setSensitivity("Private");
		u.setSubject("test update");
		u.setDescription("body updated");
		u.setLocation("Location updated2");
		u.setStartDate(F.parse("2008-05-21 11:00:00"));
		u.setEndDate(F.parse("2008-05-21 12:00:00"));
		eci.updateEvent(u);

		ArrayList events = eci.getEvents(F.parse("2008-05-01 00:00:00"), F.parse("2008-05-31 00:00:00"));
		assertEquals(null, find(events, a[0]));
		ExchangeEventDTO full = eci.getEventFull(b[0]);
		assertEquals("test update|body updated|Location updated2|Private", full.getSubject() + "|" + full.getDescription() + "|"
				+ full.getLocation() + "|" + full.getSensitivity());
		assertEquals(F.parse("2008-05-21 11:00:00"), full.getStartDate());
	}

	@Test
	public void readsContactsPublicContactsAndMailOverSsl() throws Exception {
		EWSConnectorInterface eci = ews(true, "<password>");
		ExchangeContactDTO c = (ExchangeContactDTO) eci.getContacts().get(0);
		assertEquals("Ann Lee ann.lee@domain1.example +1 555 0101 +1 555 0102 +1 555 0103", c.getFirstName() + " " + c.getLastName() + " "
				+ c.getEmail() + " " + c.getTelBusiness() + " " + c.getTelHome() + " " + c.getTelMobile());
		assertTrue(c.getUniqueIdForUrl().length() > 0);
		ArrayList pub = eci.getPublicContacts();
		assertEquals(2, pub.size());
		assertEquals("Desk helpdesk@domain1.example", ((ExchangeContactDTO) pub.get(0)).getLastName() + " " + ((ExchangeContactDTO) pub.get(0)).getEmail());
		assertTrue(s.requests().toString().contains("FindFolder publicfoldersroot"));
		ExchangeEmailShallowDTO m = (ExchangeEmailShallowDTO) eci.getEmailsShalow().get(0);
		assertEquals("Report & figures|Test One|Test Three", m.getSubject() + "|" + m.getTo() + "|" + m.getCc());
		assertTrue(Math.abs(m.getDateReceived().getTime() - new Date().getTime()) < 120000);
	}

	@Test
	public void nonOkStatusIsGeneralError() throws Exception {
		EWSConnectorInterface eci = ews(false, "wrong");
		try {
			eci.createEvent(event("x", "2008-06-13 11:00:00", "2008-06-13 12:00:00"));
			fail();
		} catch (ExchangeGeneralException e) {
			assertEquals("status: 401", e.getMessage());
		}
		try {
			eci.getContacts();
			fail();
		} catch (ExchangeGeneralException e) {
			assertEquals("status: 401", e.getMessage());
		}
	}

	@Test
	public void unreachableServerIsConnectionError() throws Exception {
		int port = CalendarTest.closedPort();
		EWSConnectorInterface eci = new ExchangeConnectorFactory().createEWSConnector("127.0.0.1:" + port, "test1", "<password>", "Exchange",
				false, "test1");
		for (int i = 0; i < 3; i++)
			try {
				if (i == 0)
					eci.createEvent(event("x", "2008-06-13 11:00:00", "2008-06-13 12:00:00"));
				else if (i == 1)
					eci.getPublicContacts();
				else
					eci.deleteItem("a", "b", "HardDelete");
				fail();
			} catch (ExchangeConnectionException e) {
				assertEquals("can't connect to: 127.0.0.1:" + port, e.getMessage());
			}
	}
}
