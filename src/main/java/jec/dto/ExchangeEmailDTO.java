package jec.dto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import jec.utils.AppLogger;
import jec.utils.StreamConverter;

/**
 * A mail. to, from, cc and bcc hold the header text ("Name" &lt;addr&gt;, ...); the array getters
 * read it and are null when the field names nobody. The full MIME source (setEmailStr) gives
 * getMimeMultipart() and, from its text/calendar part, the meeting fields.
 */
public class ExchangeEmailDTO {
	private String messageId;
	private String uniqueIdForUrl;
	private String subject;
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private Date dateReceived;
	private String dateReceivedStr;
	private String body;
	private String htmlBody;
	private boolean isRead;
	private boolean hasAttachment;
	private boolean isCalendarMessage;
	private ArrayList<AttachmentDTO> attachments;
	private String emailStr;
	private MimeMessage mimeMessage;
	/**
	 * The text/calendar part of emailStr with its folded lines joined, or null.
	 */
	private String calendarStr;

	/**
	 * Reads a header's address list: "Name" &lt;addr&gt;, Name2 &lt;addr2&gt;, addr3. Commas inside
	 * quoted names do not split. Null when the text names no address.
	 */
	public static EmailAddressDTO[] parseExchangeEmailField(String field) {
		if (field == null) {
			return null;
		}
		ArrayList<EmailAddressDTO> addresses = new ArrayList<EmailAddressDTO>();
		boolean quoted = false;
		int start = 0;
		// The loop runs one step past the end and treats it as a comma, so the last entry is added
		// too. "Doe, J" <j@x>, k@y gives two entries.
		for (int i = 0; i <= field.length(); i++) {
			char c = i < field.length() ? field.charAt(i) : ',';
			// Each quote toggles the state. An unmatched quote keeps every following comma from
			// splitting.
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				String entry = field.substring(start, i).trim();
				// Empty entries, such as those from ",," or a trailing comma, are skipped.
				if (entry.length() > 0) {
					addresses.add(EmailAddressDTO.parse(entry));
				}
				start = i + 1;
			}
		}
		// Returns null rather than an empty array. Every array getter passes this on.
		if (addresses.isEmpty()) {
			return null;
		}
		return addresses.toArray(new EmailAddressDTO[addresses.size()]);
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}

	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public EmailAddressDTO getFromAsAddressDTO() {
		EmailAddressDTO[] addresses = parseExchangeEmailField(from);
		// Only the first address of the field is returned.
		return addresses == null ? null : addresses[0];
	}

	public String getFromEmailName() {
		EmailAddressDTO address = getFromAsAddressDTO();
		return address == null ? null : address.getName();
	}

	public EmailAddressDTO[] getToArray() {
		return parseExchangeEmailField(to);
	}

	public EmailAddressDTO[] getCcArray() {
		return parseExchangeEmailField(cc);
	}

	public EmailAddressDTO[] getBccArray() {
		return parseExchangeEmailField(bcc);
	}

	public String[] getToEmailNames() {
		return names(getToArray());
	}

	public String[] getToEmailAddresses() {
		return emailAddresses(getToArray());
	}

	public String[] getCcEmailNames() {
		return names(getCcArray());
	}

	public String[] getCcEmailAddresses() {
		return emailAddresses(getCcArray());
	}

	public String[] getBccEmailNames() {
		return names(getBccArray());
	}

	public String[] getBccEmailAddresses() {
		return emailAddresses(getBccArray());
	}

	private static String[] names(EmailAddressDTO[] addresses) {
		if (addresses == null) {
			return null;
		}
		String[] names = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			names[i] = addresses[i].getName();
		}
		return names;
	}

	private static String[] emailAddresses(EmailAddressDTO[] addresses) {
		if (addresses == null) {
			return null;
		}
		String[] emails = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			emails[i] = addresses[i].getEmailAddress();
		}
		return emails;
	}

	/**
	 * The received date; when only the server's text was set (e.g. 2008-05-04T10:00:00.000Z),
	 * the date read from it.
	 */
	public Date getDateReceived() {
		// Parsed again on every call and never stored. Text without a zone designator fails to
		// parse, so null is returned after the warning.
		if (dateReceived == null && dateReceivedStr != null) {
			try {
				return Date.from(Instant.parse(dateReceivedStr));
			} catch (DateTimeParseException e) {
				AppLogger.getLogger().warn("cant parse date received: " + dateReceivedStr);
			}
		}
		return dateReceived;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}

	public String getDateReceivedStr() {
		return dateReceivedStr;
	}

	public void setDateReceivedStr(String dateReceivedStr) {
		this.dateReceivedStr = dateReceivedStr;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getHtmlBody() {
		return htmlBody;
	}

	public void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public void setHasAttachment(boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	/**
	 * Set from the item's content class (urn:content-classes:calendarmessage).
	 */
	public void setIsCalendarMessage(boolean isCalendarMessage) {
		this.isCalendarMessage = isCalendarMessage;
	}

	/**
	 * The attachments, or null when none was added.
	 */
	public ArrayList<AttachmentDTO> getAttachmentsAsAttachmentDTOArrayList() {
		return attachments;
	}

	/**
	 * The list is created on the first add, so the getter returns null, not an empty list, until
	 * then.
	 */
	public void addAttachment(AttachmentDTO attachment) {
		if (attachments == null) {
			attachments = new ArrayList<AttachmentDTO>();
		}
		attachments.add(attachment);
	}

	/**
	 * The name of the first attachment, or null.
	 */
	public String getAttachmentName() {
		return attachments == null || attachments.isEmpty() ? null : attachments.get(0).getName();
	}

	/**
	 * The full MIME source of the mail, or null when it was not fetched.
	 */
	public String getEmailStr() {
		return emailStr;
	}

	/**
	 * Keeps the full MIME source of the mail and reads its parts.
	 */
	public void setEmailStr(String emailStr) {
		this.emailStr = emailStr;
		// Both are reset first, so a null or unparsable source keeps no parts from an earlier one.
		mimeMessage = null;
		calendarStr = null;
		if (emailStr == null) {
			return;
		}
		try {
			// the source was read one character per byte (ISO-8859-1): back into the same bytes
			mimeMessage = new MimeMessage(null, new ByteArrayInputStream(emailStr.getBytes(StandardCharsets.ISO_8859_1)));
			// The calendar text is found once here, so calendarValue does not parse the source
			// again.
			calendarStr = findCalendar(mimeMessage);
		} catch (MessagingException e) {
			// The failure is only logged and emailStr is kept. isMeetingRequest then returns false
			// instead of falling back to isCalendarMessage.
			AppLogger.getLogger().warn("cant parse the email source", e);
		} catch (IOException e) {
			AppLogger.getLogger().warn("cant parse the email source", e);
		}
	}

	private static String findCalendar(Part part) throws MessagingException, IOException {
		if (part.isMimeType("text/calendar")) {
			// a line that starts with a space or tab continues the line before it
			return new StreamConverter().readStream(part.getInputStream()).replaceAll("\r?\n[ \t]", "");
		}
		// Depth-first in source order. The first text/calendar part found wins.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String calendar = findCalendar(multipart.getBodyPart(i));
				if (calendar != null) {
					return calendar;
				}
			}
		}
		return null;
	}

	/**
	 * The parts of the full source, or null when there is no source or it is not multipart.
	 */
	public MimeMultipart getMimeMultipart() {
		if (mimeMessage == null) {
			return null;
		}
		try {
			Object content = mimeMessage.getContent();
			// A single-part source gives null here, not its text.
			if (content instanceof MimeMultipart) {
				return (MimeMultipart) content;
			}
		} catch (MessagingException e) {
			AppLogger.getLogger().warn("cant read the email parts", e);
		} catch (IOException e) {
			AppLogger.getLogger().warn("cant read the email parts", e);
		}
		return null;
	}

	/**
	 * True when the calendar part's method is REQUEST; without the full source, when the item is
	 * a calendar message.
	 */
	public boolean isMeetingRequest() {
		if (emailStr == null) {
			return isCalendarMessage;
		}
		// Exact and case-sensitive. Without a calendar part, or without a METHOD line, this is
		// false.
		return "REQUEST".equals(calendarValue("METHOD:"));
	}

	/**
	 * The rest of the first calendar line that starts with the given text, or null.
	 */
	private String calendarValue(String start) {
		if (calendarStr == null) {
			return null;
		}
		// Folded lines are already joined, so a value never spans two lines.
		String[] lines = calendarStr.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			// The match is case-sensitive, and the first matching line wins. A line with
			// parameters, such as "SUMMARY;LANGUAGE=en:", does not match "SUMMARY:".
			if (lines[i].startsWith(start)) {
				return lines[i].substring(start.length());
			}
		}
		return null;
	}

	public String getTzid() {
		return calendarValue("TZID:");
	}

	/**
	 * The time zone's DTSTART (the event's own start is getMeetingStartTimeStr).
	 */
	public String getDtstart() {
		return calendarValue("DTSTART:");
	}

	public String getTzoffsetfrom() {
		return calendarValue("TZOFFSETFROM:");
	}

	public String getTzoffsetto() {
		return calendarValue("TZOFFSETTO:");
	}

	public String getDtstamp() {
		return calendarValue("DTSTAMP:");
	}

	/**
	 * The text after "DTSTART;TZID=": the zone, then ":" and the local start time.
	 */
	public String getMeetingStartTimeStr() {
		return calendarValue("DTSTART;TZID=");
	}

	/**
	 * The text after "DTEND;TZID=".
	 */
	public String getMeetingEndTimeStr() {
		return calendarValue("DTEND;TZID=");
	}

	public String getMeetingUid() {
		return calendarValue("UID:");
	}

	public String getMeetingReqSummary() {
		return calendarValue("SUMMARY:");
	}

	public String getMeetingReqLocation() {
		return calendarValue("LOCATION:");
	}

	public String getMeetingDescription() {
		return calendarValue("DESCRIPTION:");
	}

	/**
	 * The organizer's address, from ORGANIZER;MAILTO:x, ORGANIZER:MAILTO:x or
	 * ORGANIZER;CN=name:MAILTO:x.
	 */
	public String getMeetingOwner() {
		// No colon is given after ORGANIZER, so the ";" and ":" forms both match, and the rest
		// starts at that separator.
		String organizer = calendarValue("ORGANIZER");
		if (organizer == null) {
			return null;
		}
		// Searched case-insensitively. lastIndexOf takes the final MAILTO:, so
		// ";CN=Ann:MAILTO:ann@x" gives "ann@x".
		int mailto = organizer.toUpperCase().lastIndexOf("MAILTO:");
		if (mailto < 0) {
			// Without MAILTO:, the text after the last colon is returned.
			return organizer.substring(organizer.lastIndexOf(':') + 1);
		}
		return organizer.substring(mailto + "MAILTO:".length());
	}
}
