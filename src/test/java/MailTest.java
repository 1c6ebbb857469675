import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import javax.activation.DataHandler;
import javax.mail.*;
import javax.mail.internet.*;
import javax.mail.util.ByteArrayDataSource;

import jec.ExchangeConnectionException;
import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.*;
import jec.exchange.calendar.CalendarTest;
import jec.exchange.mail.ExchangeEmailService;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.methods.PropPatchMethod;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.exchange.ExchangeStandIn;

/** Mail over WebDAV against the Exchange stand-in: the attachment demo, getEmails and the mail service. */
public class MailTest {
	static final String PW = "<password>";
	static ExchangeStandIn s;
	static String base;
	static Date cut;
	static byte[] bin = new byte[3000], png = new byte[700], csv = "Größe;Menge\r\n1;2\r\n".getBytes(StandardCharsets.UTF_8);

	@BeforeClass
	public static void start() throws Exception {
		s = ExchangeStandIn.start(0, 0, 0, "stubs/exchange-data.properties");
		base = "http://127.0.0.1:" + s.httpPort() + "/";
		System.setProperty("mail.smtp.port", "" + s.smtpPort());
		new Random(7).nextBytes(bin);
		new Random(8).nextBytes(png);
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart body = text("see attached", "plain");
		body.setDisposition(Part.INLINE);
		mp.addBodyPart(body);
		mp.addBodyPart(file(bin, "application/octet-stream", "mailtest-report.bin", Part.ATTACHMENT));
		send("test2@domain1.com", "test1@domain1.com", "With report", mp);
		mp = new MimeMultipart();
		mp.addBodyPart(text("<img src=\"cid:logo\">", "html"));
		mp.addBodyPart(file(png, "image/png", "mailtest-logo.png", Part.INLINE));
		MimeBodyPart eightBit = file(csv, "text/csv", "mailtest-data.csv", Part.ATTACHMENT);
		eightBit.setHeader("Content-Transfer-Encoding", "8bit");
		mp.addBodyPart(eightBit);
		send("test3@domain1.com", "test1@domain1.com", "Inline and csv", mp);
		Thread.sleep(20);
		cut = new Date();
		Thread.sleep(20);
		send("test2@domain1.com", "test1@domain1.com", "Html only", text("<b>hi</b>", "html"));
		send("test3@domain1.com", "test1@domain1.com, test3@domain1.com", "Plain only", text("just text", "plain"));
	}

	@AfterClass
	public static void stop() {
		s.stop();
	}

	static MimeBodyPart text(String t, String subtype) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setText(t, "utf-8", subtype);
		return p;
	}

	static MimeBodyPart file(byte[] data, String type, String name, String disposition) throws Exception {
		MimeBodyPart p = new MimeBodyPart();
		p.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
		p.setFileName(name);
		p.setDisposition(disposition);
		return p;
	}

	static void send(String from, String to, String subject, Object content) throws Exception {
		Properties p = new Properties();
		p.put("mail.smtp.host", "127.0.0.1");
		p.put("mail.smtp.port", "" + s.smtpPort());
		MimeMessage m = new MimeMessage(Session.getInstance(p));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(Message.RecipientType.TO, to);
		m.setSubject(subject);
		if (content instanceof Multipart)
			m.setContent((Multipart) content);
		else
			m.setDataHandler(((MimeBodyPart) content).getDataHandler());
		Transport.send(m);
	}

	static ExchangeConnectorInterface connector(String user, String password) {
		return new ExchangeConnectorFactory().createExchangeConnector("127.0.0.1:" + s.httpPort(), user, password,
				"Exchange", false, user);
	}

	static ExchangeEmailService service(String user, String password, String mailbox, String folder) {
		return new ExchangeEmailService(base, "Exchange", mailbox, folder, user, password, false);
	}

	static List<String> subjects(List emails) {
		List<String> l = new ArrayList<String>();
		for (Object e : emails)
			l.add(((ExchangeEmailDTO) e).getSubject());
		return l;
	}

	static ExchangeEmailDTO find(List emails, String subject) {
		return (ExchangeEmailDTO) emails.get(subjects(emails).indexOf(subject));
	}

	static HashSet<String> set(String... a) {
		return new HashSet<String>(Arrays.asList(a));
	}

	@Test
	public void demoSavesEveryPartAndNamesPlainAndHtmlMessages() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(("127.0.0.1:" + s.httpsPort() + "\n\n" + PW + "\n\n").getBytes()));
		System.setOut(new PrintStream(buf, true));
		String[] names = { "mailtest-report.bin", "mailtest-logo.png", "mailtest-data.csv" };
		try {
			EmailAttachmentDemo.main(new String[0]);
			String printed = buf.toString();
			assertTrue(printed, printed.contains("emailsArrayList.size() : 4"));
			byte[][] want = { bin, png, csv };
			for (int i = 0; i < 3; i++)
				assertArrayEquals(names[i], want[i], Files.readAllBytes(new File(names[i]).toPath()));
			String html = printed.substring(printed.indexOf("Html only"), printed.indexOf("Plain only"));
			String plain = printed.substring(printed.indexOf("Plain only"));
			assertTrue(printed, html.contains("mimeOLE") && !html.contains("Text Body") && plain.contains("Text Body")
					&& !plain.contains("mimeOLE"));
		} finally {
			System.setIn(in);
			System.setOut(out);
			for (String n : names)
				new File(n).delete();
		}
	}

	@Test
	public void getEmailsFiltersByDateSenderRecipientUnreadAndLimit() throws Exception {
		ExchangeConnectorInterface c = connector("test1", PW);
		TimeZone zone = TimeZone.getDefault();
		try {
			for (String z : new String[] { "UTC", "Europe/Berlin", "America/New_York" }) {
				TimeZone.setDefault(TimeZone.getTimeZone(z));
				assertEquals(z, Arrays.asList("Html only", "Plain only"), subjects(c.getEmails(cut, null, null, 0)));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(Arrays.asList("With report", "Html only"), subjects(c.getEmails(null, set("test2@domain1.com"), null, 0)));
		assertEquals(Arrays.asList("Plain only"), subjects(c.getEmails(null, null, set("test3@domain1.com"), 0)));
		assertEquals(Arrays.asList("With report", "Inline and csv"), subjects(c.getEmails(null, null, null, 2)));
		HttpClient client = new HttpClient();
		client.getState().setCredentials(null, null, new UsernamePasswordCredentials("test1", PW));
		String id = find(c.getEmails(null, null, null, 0), "Inline and csv").getUniqueIdForUrl();
		PropPatchMethod read = new PropPatchMethod(base + "Exchange/test1/Inbox/" + id + ".EML");
		read.setProperty("read", "1", "m", "urn:schemas:httpmail:");
		client.executeMethod(read);
		c.setGetOnlyUnreadEmails(true);
		assertEquals(Arrays.asList("With report", "Html only", "Plain only"), subjects(c.getEmails(null, null, null, 0)));
	}

	@Test
	public void meetingRequestIsRecognised() throws Exception {
		ExchangeEventDTO event = new ExchangeEventDTO();
		ExchangeEventAttendeeDTO from = new ExchangeEventAttendeeDTO(), to = new ExchangeEventAttendeeDTO();
		from.setEmailAddr("test1@domain1.com");
		to.setEmailAddr("test2@domain1.com");
		to.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
		event.setFrom(from);
		event.addTo(to);
		event.setSubject("Planning");
		event.setDescription("plans");
		event.setLocation("room 1");
		event.setStartDate(new Date(1210000000000L));
		event.setEndDate(new Date(1210003600000L));
		connector("test1", PW).sendMeetingRequest(event);
		ExchangeConnectorInterface c = connector("test2", "your_password");
		c.setEmailHandlerType(2);
		assertTrue(find(c.getEmails(null, null, null, 0), "Planning").isMeetingRequest());
		c = connector("test1", PW);
		c.setEmailHandlerType(2);
		for (ExchangeEmailDTO e : c.getEmails(null, null, null, 0))
			assertFalse(e.getSubject(), e.isMeetingRequest());
	}

	@Test
	public void serviceSavesSendsListsAndGets() throws Exception {
		File f = File.createTempFile("mailtest", ".bin");
		f.deleteOnExit();
		Files.write(f.toPath(), bin);
		ExchangeEmailService drafts = service("test3", "test3_password", "test3", "Drafts");
		ExchangeEmailDTO m = new ExchangeEmailDTO();
		// "eml" inside an id is kept; ids come back in lower case
		m.setUniqueIdForUrl("SystemLog");
		m.setSubject("Saved then sent");
		m.setBody("see notes");
		m.setTo("\"Test User\" <testuser@mailserver.example>");
		AttachmentDTO a = new AttachmentDTO();
		a.setName("notes.bin");
		a.setPath(f.getPath());
		m.addAttachment(a);
		drafts.saveEmail(m);
		ExchangeEmailDTO saved = (ExchangeEmailDTO) drafts.fetchEmails(null, null, null, 0).get(0);
		assertEquals("systemlog", saved.getUniqueIdForUrl());
		drafts.sendEmail(saved.getUniqueIdForUrl());
		try {
			drafts.sendEmail("missing");
			fail();
		} catch (ExchangeGeneralException e) {
		}
		m.setUniqueIdForUrl("second");
		m.setSubject("Saved and sent");
		drafts.saveAndSendEmail(m);
		assertEquals(0, drafts.fetchEmails(null, null, null, 0).size());
		ExchangeEmailService inbox = service("testuser", PW, "testuser", "Inbox");
		ArrayList got = inbox.listEmails("127.0.0.1:" + s.httpPort(), null, null, 10, true);
		assertEquals(Arrays.asList("Saved then sent", "Saved and sent"), subjects(got));
		Part p = ((ExchangeEmailDTO) got.get(0)).getMimeMultipart().getBodyPart(1);
		assertEquals("notes.bin", p.getFileName());
		assertArrayEquals(bin, p.getInputStream().readAllBytes());
		String id = ((ExchangeEmailDTO) got.get(1)).getUniqueIdForUrl();
		ExchangeEmailDTO one = inbox.getEmail("http://testuser:%3Cpassword%3E@127.0.0.1:" + s.httpPort()
				+ "/Exchange/testuser/Inbox/" + id + ".EML");
		assertEquals("Saved and sent", one.getSubject());
		assertEquals(id, one.getUniqueIdForUrl());
		assertEquals("testuser@mailserver.example", one.getToEmailAddresses()[0]);
	}

	@Test
	public void deleteMovesOwnMailToDeletedItemsElseDeletes() throws Exception {
		for (int i = 1; i <= 4; i++)
			send("test1@domain1.com", "test2@domain1.com", "d" + i, text("x", "plain"));
		ExchangeEmailService own = service("test2", "your_password", "test2", "Inbox");
		List inbox = own.fetchEmails(null, null, null, 0);
		String host = "127.0.0.1:" + s.httpPort();
		own.deleteEmail(find(inbox, "d1").getUniqueIdForUrl(), host, null, null, "Deleted Items", false);
		own.deleteEmail(find(inbox, "d2").getUniqueIdForUrl(), host, null, null, "Deleted Items", true);
		service("test1", PW, "test2", "Inbox").deleteEmail(find(inbox, "d3").getUniqueIdForUrl(), host, null, null,
				"Deleted Items", false);
		String d4 = find(inbox, "d4").getUniqueIdForUrl();
		try {
			service("test2", "wrong", "test2", "Inbox").deleteEmail(d4, host, null, null, "Deleted Items", false);
			fail();
		} catch (AuthenticationException e) {
			// the refused move is followed by a delete, refused too
		}
		Thread.sleep(200);
		assertTrue(s.requests().contains("DELETE /Exchange/test2/Inbox/" + d4 + ".eml"));
		List left = subjects(own.fetchEmails(null, null, null, 0));
		assertTrue(left.contains("d4") && !left.contains("d1") && !left.contains("d2") && !left.contains("d3"));
		ExchangeEmailService deleted = service("test2", "your_password", "test2", "Deleted Items");
		List del = deleted.fetchEmails(null, null, null, 0);
		assertEquals(Arrays.asList("d1", "d2"), subjects(del));
		deleted.deleteEmail(find(del, "d2").getUniqueIdForUrl(), host, null, null, "Inbox", false);
		assertEquals(Arrays.asList("d1"), subjects(deleted.fetchEmails(null, null, null, 0)));
		int port = CalendarTest.closedPort();
		// a server that is down: the move's failure, and with form login the resource's, reach the caller
		for (int fba = 0; fba < 2; fba++)
			try {
				ExchangeEmailService down = new ExchangeEmailService("http://127.0.0.1:" + port + "/", "Exchange", "test2", "Inbox", "test2",
						"your_password", false);
				down.setUseFba(fba == 1);
				down.deleteEmail(d4, "127.0.0.1:" + port, null, null, "Deleted Items", false);
				fail();
			} catch (ExchangeConnectionException e) {
			}
	}

	@Test
	public void rules() throws Exception {
		EmailAddressDTO[] a = ExchangeEmailDTO.parseExchangeEmailField("\"Lee, Ann\" <ann@x.example>, Bob <bob@y.example>, carl@z.example");
		String[] want = { "\"Lee, Ann\" <ann@x.example>", "\"Bob\" <bob@y.example>", "carl@z.example" };
		assertEquals(3, a.length);
		for (int i = 0; i < 3; i++)
			assertEquals(want[i], a[i].getFullAddressStr());
		assertNull(ExchangeEmailDTO.parseExchangeEmailField(" "));
		char[] c = new char[12000];
		Arrays.fill(c, 'x');
		MimeMultipart alt = new MimeMultipart("alternative");
		alt.addBodyPart(text(new String(c), "plain"));
		alt.addBodyPart(text("<p>" + new String(c) + "</p>", "html"));
		send("test1@domain1.com", "test3@domain1.com", "Long", alt);
		ExchangeEmailDTO e = find(service("test3", "test3_password", "test3", "Inbox").fetchEmails(null, null, null, 0), "Long");
		assertEquals(new String(c, 0, 10000) + " ...", e.getBody());
		assertEquals("<p>" + new String(c, 0, 9997) + " ...", e.getHtmlBody());
	}
}
