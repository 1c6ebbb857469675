/*
 * Checks that the connector from ExchangeConnectorFactory turns saved mail files into
 * ExchangeEmailDTO objects. The cases are an Outlook .msg and a MIME .eml from
 * resources/test_emails, a bare message written to a temporary file, and a path that does not
 * exist. Every test goes through parse, so each one uses a freshly created connector and the same
 * parseEmailDTOFromEmailMsgFile call. assertOnlyAttachment holds the shared check on the
 * attachment list.
 */
package jec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;

public class MsgParsingTest {
	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so plain.eml and the
	 * missing path cannot collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static ExchangeEmailDTO parse(String path) throws ExchangeGeneralException {
		// A new connector for every call, so no parsing state carries over from one test into the
		// next.
		return new ExchangeConnectorFactory().createExchangeConnector().parseEmailDTOFromEmailMsgFile(path);
	}

	/**
	 * Fails unless the list holds exactly one attachment. The content is compared after decoding
	 * the bytes with the platform default charset, so expected texts should stay plain ASCII.
	 */
	private static void assertOnlyAttachment(ExchangeEmailDTO email, String name, String content) {
		assertEquals(1, email.getAttachmentsAsAttachmentDTOArrayList().size());
		AttachmentDTO attachment = email.getAttachmentsAsAttachmentDTOArrayList().get(0);
		assertEquals(name, attachment.getName());
		assertEquals(content, new String(attachment.getByteData()));
	}

	@Test
	public void readsOutlookMsg() throws Exception {
		ExchangeEmailDTO email = parse("resources/test_emails/test7.msg");
		assertEquals("Quarterly report", email.getSubject());
		assertEquals("2024-03-05T09:30:00Z", email.getDateReceivedStr());
		assertEquals("Alice Walker", email.getFromAsAddressDTO().getName());
		assertEquals("alice.walker@example.com", email.getFromAsAddressDTO().getEmailAddress());
		assertArrayEquals(new String[] { "Bob Stone" }, email.getToEmailNames());
		assertArrayEquals(new String[] { "bob.stone@example.com" }, email.getToEmailAddresses());
		assertArrayEquals(new String[] { "carol.diaz@example.com" }, email.getCcEmailAddresses());
		assertArrayEquals(new String[] { "Dave Kim" }, email.getBccEmailNames());
		// This expectation keeps CRLF line ends while the .eml test below expects LF, so any
		// line-end normalising in the parser would break one of the two.
		assertEquals("Hi Bob,\r\n\r\nthe report for the first quarter is attached.\r\n\r\nAlice\r\n", email.getBody());
		assertOnlyAttachment(email, "report.txt", "Report: 42 widgets sold in Q1.\n");
	}

	@Test
	public void readsMimeEml() throws Exception {
		ExchangeEmailDTO email = parse("resources/test_emails/test1.eml");
		assertEquals("Invoice 1042", email.getSubject());
		assertEquals("2024-03-12T13:05:00Z", email.getDateReceivedStr());
		assertEquals("erin.lee@example.com", email.getFromAsAddressDTO().getEmailAddress());
		// The full address string puts the display name in double quotes and the address in angle
		// brackets.
		assertEquals("\"Frank Moss\" <frank.moss@example.com>", email.getToArray()[0].getFullAddressStr());
		assertArrayEquals(new String[] { "Grace Hall" }, email.getCcEmailNames());
		assertArrayEquals(new String[] { "henry.ford@example.com" }, email.getBccEmailAddresses());
		assertEquals("Hello Frank,\n\nplease find invoice 1042 attached.\n\nErin\n", email.getBody());
		assertOnlyAttachment(email, "invoice.txt", "Invoice 1042: 3 licences, total 90.00 EUR.\n");
	}

	@Test
	public void plainMailHasNoCcBccOrAttachments() throws Exception {
		File file = tmp.newFile("plain.eml");
		// The message has no Date, Cc, Bcc or attachment parts, so those fields are expected to
		// come back as null rather than as empty arrays or lists.
		Files.writeString(file.toPath(), "From: a@example.com\nTo: b@example.com\nSubject: Hi\n\nJust text.\n");
		ExchangeEmailDTO email = parse(file.getPath());
		assertArrayEquals(new String[] { "b@example.com" }, email.getToEmailAddresses());
		assertNull(email.getCcArray());
		assertNull(email.getBccArray());
		// Without a Date header the received date stays null instead of falling back to any
		// default time.
		assertNull(email.getDateReceived());
		assertNull(email.getAttachmentsAsAttachmentDTOArrayList());
		assertEquals("Just text.\n", email.getBody());
	}

	@Test(expected = ExchangeGeneralException.class)
	public void missingFileFails() throws Exception {
		// The path lies inside the fresh temporary folder, so the file cannot exist, and the
		// failure must surface as ExchangeGeneralException.
		parse(new File(tmp.getRoot(), "missing.msg").getPath());
	}
}
