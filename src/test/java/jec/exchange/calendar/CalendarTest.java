/*
 * Exercises CalendarHandler, the factory-built connectors and ExchangeUtils against the server
 * started once for the class by ExchangeStandIn. That server also takes SMTP, so each mailed
 * recipient shows up in s.requests() as a line starting with SMTP. Events are written with
 * updateEvent, read with getEventById, getEvents or searchEvents, then deleted, forwarded or
 * answered. The tests check both the returned DTOs and the request log. The helpers build handlers
 * for a mailbox, events at wall-clock times in the JVM zone, connectors that return full mail
 * text, and a port with no listener for failure cases. Some tests change the JVM default zone or
 * the mail.smtp.port property and restore them in finally, because at() and later tests depend on
 * that global state.
 */
package jec.exchange.calendar;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jec.EventSearchCriteria;
import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.framework.exchange.exception.*;
import jec.framework.util.ExchangeUtils;
import jec.tests.AllDayEventRunner;
import stubs.exchange.ExchangeStandIn;

public class CalendarTest {
	static ExchangeStandIn s;

	@BeforeClass
	public static void start() throws Exception {
		s = ExchangeStandIn.start(0, 0, 0, "stubs/exchange-data.properties");
		// Points mail sending at the server's SMTP port. Tests that change this property set it
		// back to this value.
		System.setProperty("mail.smtp.port", String.valueOf(s.smtpPort()));
	}

	@AfterClass
	public static void stop() {
		s.stop();
	}

	/** runs a program's main with the given input, returning what it printed */
	static String run(String program, String input) throws Exception {
		// The real streams are saved so that finally can restore them even when main throws.
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			// main is static, so invoke takes null as its target. The cast to Object passes the
			// empty array as the one argument instead of spreading it as varargs.
			Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString();
	}

	/** a wall-clock time in the JVM's current zone */
	static Date at(String time) throws Exception {
		// No zone is set on the format, so the same text gives a different instant when a test
		// changes the default zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
	}

	static CalendarHandler handler(String user, String password, String mailbox, String tz) {
		// Every handler here talks to the server's HTTP port under the Exchange path. tz may be
		// null, as in timeZoneShiftAndRecurrence, to read stored times without a shift.
		return new CalendarHandler("http://127.0.0.1:" + s.httpPort() + "/", "Exchange", mailbox, "Calendar", "Inbox",
				"Deleted Items", user, password, tz, false, 1);
	}

	static ExchangeEventDTO event(String id, String subject, String start, String end) throws Exception {
		ExchangeEventDTO e = new ExchangeEventDTO();
		e.setUniqueIdForUrl(id);
		e.setSubject(subject);
		e.setLocation("Room 1");
		e.setDescription("notes");
		e.setBusyStatus("BUSY");
		e.setStartDate(at(start));
		e.setEndDate(at(end));
		return e;
	}

	/** a local port that nothing listens on */
	public static int closedPort() throws Exception {
		// Binding port 0 lets the system pick a free port, and try-with-resources closes the
		// socket before returning, so nothing listens there afterwards.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	static ExchangeConnectorInterface connector(String user, String password) {
		ExchangeConnectorInterface c = new ExchangeConnectorFactory().createExchangeConnector("127.0.0.1:" + s.httpPort(), user, password,
				"Exchange", false, user);
		// Full mail text is needed by checks that parse the raw message, such as the sent date of
		// the accept reply.
		c.setGetFullEmailStr(true);
		return c;
	}

	static ExchangeEventAttendeeDTO attendee(String mail) {
		ExchangeEventAttendeeDTO a = new ExchangeEventAttendeeDTO();
		a.setEmailAddr(mail);
		return a;
	}

	@Test
	public void calendarMeetingDemo() throws Exception {
		// main reads its answers from this input, one per line, with the host pointing at the
		// HTTPS port.
		String out = run("CalendarMeetingDemo", "127.0.0.1:" + s.httpsPort() + "\n\n<password>\n\n");
		assertTrue(out.contains("found meeting request email accepting"));
		assertTrue(out.contains("getMeetingOwner: test1@domain1.com"));
		assertTrue(out.contains("event 0 subject: dana test event"));
		assertTrue(out.contains("attendee 0:\"test2\" <test2@domain1.com>"));
		assertTrue(out.contains("attendee 1 type (ATTENDEE_TYPE_REQUIRED=1, ATTENDEE_TYPE_=3)1:3"));
		assertTrue(s.requests().containsAll(java.util.List.of("SMTP test2@domain1.com", "SMTP test3@domain1.com", "SMTP test1@domain1.com")));
		// the accept reply is a REPLY in its content type too, dated when sent
		jec.dto.ExchangeEmailDTO reply = null, req = null;
		// Lists test1's mail and picks the reply out by the subject prefix the demo writes.
		for (jec.dto.ExchangeEmailDTO m : connector("test1", "<password>").getEmails(null, null, null, 0))
			if (m.getSubject().startsWith("Accpeted"))
				reply = m;
		// Body part 1 of the reply must carry a calendar content type with method=REPLY.
		assertTrue(reply.getMimeMultipart().getBodyPart(1).getContentType().contains("method=REPLY"));
		assertEquals("test1@domain1.com", reply.getMeetingOwner());
		Date sent = new javax.mail.internet.MimeMessage(null, new ByteArrayInputStream(reply.getEmailStr().getBytes())).getSentDate();
		// The sent date must lie within ten minutes (600000 ms) of now.
		assertTrue(Math.abs(sent.getTime() - System.currentTimeMillis()) < 600000);
		ExchangeConnectorInterface test2 = connector("test2", "your_password");
		for (jec.dto.ExchangeEmailDTO m : test2.getEmails(null, null, null, 0))
			if (m.isMeetingRequest())
				req = m;
		// Sets the To header in name-and-address form before test2 accepts.
		req.setTo("test2 <test2@domain1.com>");
		test2.accept(req);
		// a reply that can't be mailed, or an accept the server refuses, fails the accept, and mails nothing
		long mails = s.requests().stream().filter(r -> r.startsWith("SMTP")).count();
		for (int i = 0; i < 2; i++)
			try {
				// Round 0 points mail at a closed port, so the reply cannot be sent. Round 1
				// restores SMTP but uses an id the server does not hold, so the accept itself is
				// refused.
				System.setProperty("mail.smtp.port", String.valueOf(i == 0 ? closedPort() : s.smtpPort()));
				if (i == 1)
					req.setUniqueIdForUrl("gone");
				test2.accept(req);
				fail();
			} catch (ExchangeGeneralException expected) {
				assertEquals(mails, s.requests().stream().filter(r -> r.startsWith("SMTP")).count());
			} finally {
				System.setProperty("mail.smtp.port", String.valueOf(s.smtpPort()));
			}
	}

	@Test
	public void allDayEventRunner() throws Exception {
		TimeZone jvm = TimeZone.getDefault();
		// Runs under a zone with a +05:30 offset, so the dates the runner prints are checked
		// against local midnight in that zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			AllDayEventRunner.host = "127.0.0.1:" + s.httpsPort();
			String out = run("jec.tests.AllDayEventRunner", "");
			// Local midnight today in the JVM zone: the runner's start lines must print this time,
			// and its other lines the midnight six days later.
			Calendar day = new GregorianCalendar();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			String start = day.getTime().toString();
			day.add(Calendar.DATE, 6);
			String end = day.getTime().toString();
			int steps = 0;
			for (String line : out.split("\n"))
				if (line.startsWith("allday=")) {
					steps++;
					// Lines containing " start: " are compared with today's midnight and other
					// allday= lines with the end date. The text after the first ": " is the
					// printed date, and the whole line serves as the failure message.
					assertEquals(line, line.contains(" start: ") ? start : end, line.substring(line.indexOf(": ") + 2));
				}
			assertEquals(6, steps);
		} finally {
			TimeZone.setDefault(jvm);
		}
	}

	@Test
	public void searchEventsAndOr() throws Exception {
		CalendarHandler h = handler("testuser", "<password>", "testuser", "GMT+02:00");
		h.updateEvent(event("s1", "Budget review", "2031-02-03 09:00", "2031-02-03 10:00"));
		ExchangeEventDTO lunch = event("s2", "Lunch", "2031-02-03 12:00", "2031-02-03 13:00");
		lunch.setLocation("Cafe");
		h.updateEvent(lunch);
		Date from = at("2031-02-03 00:00"), to = at("2031-02-04 00:00");
		// Without setOperator all parts must match, and no event has both a Budget subject and the
		// Cafe location, so nothing is found. With OR, each of the two events matches one part.
		EventSearchCriteria c = new EventSearchCriteria("Budget.*", "Cafe", ".*", -1, -1);
		assertEquals(0, h.searchEvents(from, to, c).size());
		c.setOperator("OR");
		assertEquals(2, h.searchEvents(from, to, c).size());
		// With 0 instead of -1 as the last value, only the budget review is found, although Lunch
		// matches every pattern here.
		c = new EventSearchCriteria("Budget.*", ".*", ".*", -1, 0);
		ArrayList found = h.searchEvents(from, to, c);
		assertEquals(1, found.size());
		assertEquals("Budget review", ((ExchangeEventDTO) found.get(0)).getSubject());
	}

	@Test
	public void userAvailability() throws Exception {
		// The raw offset in minutes is turned into a zone string that matches the JVM zone: -300
		// becomes GMT-05:00 and 330 becomes GMT+05:30.
		int offset = TimeZone.getDefault().getRawOffset() / 60000;
		CalendarHandler h = handler("test3", "test3_password", "test3",
				String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
		h.updateEvent(event("fb1", "Busy hour", "2031-01-07 13:00", "2031-01-07 14:00"));
		// Three 60-minute slots from 12:00 to 15:00 give one digit each. The middle slot holds the
		// event and reads 2, and the free slots read 0.
		assertEquals("020", h.getUserAvailabilityData(at("2031-01-07 12:00"), at("2031-01-07 15:00"), 60,
				attendee("test3@domain1.com")).getSchedulingDataStr());
		int before = s.requests().size();
		try {
			// A null attendee must fail before any request goes out, so the log size stays the
			// same.
			h.getUserAvailabilityData(new Date(), new Date(), 60, null);
			fail();
		} catch (ExchangeGeneralException expected) {
			assertEquals(before, s.requests().size());
		}
	}

	@Test
	public void deleteEvent() throws Exception {
		CalendarHandler own = handler("testuser", "<password>", "testuser", "GMT+02:00");
		own.updateEvent(event("d1", "Own", "2031-03-01 09:00", "2031-03-01 10:00"));
		own.updateEvent(event("d2", "Other's", "2031-03-01 11:00", "2031-03-01 12:00"));
		// The owner's delete moves d1 by BMOVE into Deleted Items. test1 deleting from testuser's
		// calendar ends in a DELETE instead, so d2 is gone everywhere.
		own.deleteEvent("d1");
		handler("test1", "<password>", "testuser", "GMT+02:00").deleteEvent("d2");
		assertNull(own.getEventById("d1"));
		assertNull(own.getEventById("d2"));
		// Switching the handler's folder makes it read from Deleted Items, where only d1 arrived.
		own.setCalendarFolderName("Deleted Items");
		assertEquals("Own", own.getEventById("d1").getSubject());
		assertNull(own.getEventById("d2"));
		assertTrue(s.requests().contains("BMOVE /Exchange/testuser/Calendar/d1.EML"));
		assertTrue(s.requests().contains("DELETE /Exchange/testuser/Calendar/d2.EML"));
		// an unreachable server fails the delete, when the move or the form login can't connect
		CalendarHandler down = new CalendarHandler("http://127.0.0.1:" + closedPort() + "/", "Exchange", "testuser", "Calendar", "Inbox",
				"Deleted Items", "testuser", "<password>", "GMT+02:00", false, 1);
		for (int i = 0; i < 2; i++)
			try {
				// Form login off in round 0 and on in round 1, so both the plain move and the
				// login step are tried against the dead port.
				down.setFormBasedAuth(i == 1);
				down.deleteEvent("d1");
				fail();
			} catch (ExchangeGeneralException expected) {
			}
		// a move refused with 401 falls back to DELETE, whose 401 is an AuthenticationException
		try {
			handler("testuser", "wrong", "testuser", "GMT+02:00").deleteEvent("d3");
			fail();
		} catch (AuthenticationException expected) {
			assertTrue(s.requests().contains("DELETE /Exchange/testuser/Calendar/d3.EML"));
		}
	}

	@Test
	public void forwardEventAndSendMeetingRequest() throws Exception {
		CalendarHandler h = handler("test1", "<password>", "test1", "GMT+02:00");
		h.updateEvent(event("f1", "Forwarded", "2031-04-01 09:00", "2031-04-01 10:00"));
		ExchangeEventDTO f1 = h.getEventById("f1");
		// The newline in the description is expected in the iCalendar text as the escape \N.
		f1.setDescription("first\nsecond");
		// Two recipients are separated by a semicolon, each is mailed, and FW: is put before the
		// subject.
		h.forwardEvent("test3@domain1.example; testuser@mailserver.example", 3, "test1@domain1.com", f1, "please join", "FW: ");
		assertTrue(s.requests().containsAll(java.util.List.of("SMTP test3@domain1.example", "SMTP testuser@mailserver.example")));
		ExchangeConnectorInterface eci = new ExchangeConnectorFactory().createExchangeConnector("127.0.0.1:" + s.httpPort(),
				"test3", "test3_password", "Exchange", false, "test3");
		eci.setGetFullEmailStr(true);
		jec.dto.ExchangeEmailDTO mail = null;
		for (jec.dto.ExchangeEmailDTO m : eci.getEmails(null, null, null, 0))
			if (m.getSubject().endsWith("Forwarded"))
				mail = m;
		assertEquals("FW: Forwarded", mail.getSubject());
		// Part 1 holds the message text and part 0 the iCalendar data.
		assertEquals("please join", mail.getMimeMultipart().getBodyPart(1).getContent());
		assertTrue(mail.isMeetingRequest());
		String ics = new String(mail.getMimeMultipart().getBodyPart(0).getInputStream().readAllBytes());
		assertTrue(ics.contains("SUMMARY:Forwarded\r\n"));
		// Each recipient is listed with RSVP=TRUE, and the address passed as the third argument
		// becomes the ORGANIZER.
		assertTrue(ics.contains("RSVP=TRUE:MAILTO:test3@domain1.example\r\n"));
		assertTrue(ics.contains("ORGANIZER:MAILTO:test1@domain1.com\r\n"));
		assertTrue(ics.contains("DESCRIPTION:first\\Nsecond\r\n"));
		eci = new ExchangeConnectorFactory().createExchangeConnector("127.0.0.1:" + s.httpPort(),
				"test1", "<password>", "Exchange", false, "test1");
		// A null id: the event is never stored and is only mailed as a meeting request to the To
		// attendee.
		ExchangeEventDTO e = event(null, "Never added", "2031-04-02 09:00", "2031-04-02 10:00");
		e.setFrom(attendee("test1@domain1.com"));
		e.addTo(attendee("test2@domain1.example"));
		eci.sendMeetingRequest(e);
		assertTrue(s.requests().contains("SMTP test2@domain1.example"));
	}

	@Test
	public void timeZoneShiftAndRecurrence() throws Exception {
		CalendarHandler h = handler("testuser", "<password>", "testuser", "GMT+02:00");
		h.updateEvent(event("r-3", "Weekly", "2031-05-05 13:00", "2031-05-05 14:00"));
		h.updateEvent(event("r-x", "Once", "2031-05-05 15:00", "2031-05-05 16:00"));
		// stored as 11:00Z, read back as 13:00
		assertEquals(at("2031-05-05 11:00"), handler("testuser", "<password>", "testuser", null).getEventById("r-3").getStartDate());
		ExchangeEventDTO e = h.getEventById("r-3");
		assertEquals(at("2031-05-05 13:00"), e.getStartDate());
		assertEquals(at("2031-05-05 14:00"), e.getEndDate());
		assertTrue(e.getIsRecurrent());
		assertFalse(h.getEventById("r-x").getIsRecurrent());
		// a query window is shifted as the events are, also in a zone that has daylight saving
		TimeZone jvm = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			h = handler("testuser", "<password>", "testuser", "GMT-05:00");
			h.updateEvent(event("late", "Late", "2031-01-09 18:30", "2031-01-09 19:30"));
			// The 06:00 to 19:00 local window reaches the 18:30 event only if it is shifted like
			// the events. In January, New York is at -05:00, the same as the handler's zone.
			assertEquals(1, h.getEvents(at("2031-01-09 06:00"), at("2031-01-09 19:00"), 10).size());
		} finally {
			TimeZone.setDefault(jvm);
		}
	}

	@Test
	public void allDayDates() throws Exception {
		SimpleDateFormat plus2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Dates are given and checked in GMT+02:00, the handler's zone, whatever the JVM default
		// is.
		plus2.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
		CalendarHandler h = handler("testuser", "<password>", "testuser", "GMT+02:00");
		// Each case holds the start, the end and the expected end read back. A 01:30 to 02:30
		// event on the 11th widens to the whole day, ending at midnight on the 12th. An end
		// already at midnight on the 14th is kept. Both starts are expected at midnight on the
		// 11th.
		String[][] cases = { { "2031-06-11 01:30", "2031-06-11 02:30", "2031-06-12 00:00" },
				{ "2031-06-11 01:30", "2031-06-14 00:00", "2031-06-14 00:00" } };
		for (String[] c : cases) {
			ExchangeEventDTO e = new ExchangeEventDTO();
			// Both cases use the same id, so the second write replaces the first event.
			e.setUniqueIdForUrl("allday");
			e.setSubject("All day");
			e.setIsAllDayEvent(true);
			e.setStartDate(plus2.parse(c[0]));
			e.setEndDate(plus2.parse(c[1]));
			h.updateEvent(e);
			ExchangeEventDTO read = h.getEventById("allday");
			assertTrue(read.getIsAllDayEvent());
			assertEquals("2031-06-11 00:00", plus2.format(read.getStartDate()));
			assertEquals(c[2], plus2.format(read.getEndDate()));
		}
	}

	@Test
	public void attendeeSplitting() {
		// A raw property map keyed by prefixed names, as mapToEvent reads it. Only the fields
		// needed to build an event are filled.
		HashMap m = new HashMap();
		for (String k : new String[] { "f:dtstart", "f:dtend" })
			m.put(k, "2031-01-01T10:00:00.000Z");
		for (String k : new String[] { "d:subject", "f:location", "d:textdescription", "f:alldayevent", "d:importance", "f:busystatus" })
			m.put(k, "1");
		// A quoted display name holding a comma must not split the address, and the space inside
		// the second pair of angle brackets is trimmed.
		m.put("e:to", "\"Lee, Ann\" <ann@domain1.example>, <ben@domain1.example >");
		m.put("e:cc", "Cy <cy@domain1.example>");
		ExchangeEventDTO e = new CalendarHandler().mapToEvent(m);
		// To and Cc attendees end up in one list: two from To, then Cy from Cc with type 3.
		assertEquals(3, e.getTo().size());
		assertEquals("Lee, Ann", e.getTo().get(0).getDisplayName());
		assertEquals("ben@domain1.example", e.getTo().get(1).getEmailAddr());
		assertEquals(3, e.getTo().get(2).getType());
		assertEquals("cy@domain1.example", e.getTo().get(2).getEmailAddr());
	}

	@Test
	public void statusCodesToExceptions() throws Exception {
		// 207 must pass without an exception.
		ExchangeUtils.checkStatus(207, null);
		// Codes and expected classes are paired by index, and getClass is compared exactly, so a
		// subclass of the expected exception would fail.
		int[] codes = { 401, 403, 500, 503, 404, 0 };
		Class[] thrown = { AuthenticationException.class, AuthenticationException.class, ExchangeServerException.class,
				ExchangeServerException.class, ExchangeException.class, ConnectException.class };
		for (int i = 0; i < codes.length; i++) {
			try {
				ExchangeUtils.checkStatus(codes[i], null);
				fail();
			} catch (ExchangeGeneralException e) {
				assertEquals(thrown[i], e.getClass());
			}
		}
		// EWS reads refused with 401
		var ews = new ExchangeConnectorFactory().createEWSConnector("127.0.0.1:" + s.httpPort(), "test1", "wrong", "Exchange", false, "test1");
		for (int i = 0; i < 2; i++)
			try {
				if (i == 0)
					ews.getEventFull("x");
				else
					ews.getAllEvents();
				fail();
			} catch (ExchangeGeneralException e) {
				assertEquals("status: 401", e.getMessage());
			}
	}
}
