/*
 * Serves one mailbox over WebDAV. A CalendarHandler built once in the constructor takes all
 * calendar calls, while getEmails and getContacts build a fresh ExchangeEmailService or
 * ContactConnector on each call from the same URL and credentials. Meeting requests and accepts
 * are mailed to the host name with its port removed. The setters change flags that the next call
 * reads, and local .msg and MIME files are parsed without contacting the server.
 */
package jec;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.MAPIProperty;
import org.apache.poi.hsmf.datatypes.PropertyValue.LongPropertyValue;
import org.apache.poi.hsmf.datatypes.PropertyValue.TimePropertyValue;
import org.apache.poi.hsmf.datatypes.RecipientChunks;
import org.apache.poi.hsmf.datatypes.StringChunk;

import app.exchange.contacts.ContactConnector;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventDTO;
import jec.exchange.calendar.CalendarHandler;
import jec.exchange.calendar.MeetingMailer;
import jec.exchange.mail.ExchangeEmailService;
import jec.framework.util.ExchangeUtils;

/**
 * A mailbox at http(s)://host/prefix/mailbox/ over WebDAV, as the user. Meeting mail goes to the
 * SMTP service of the same host, on the port of the JavaMail property mail.smtp.port (25 when it
 * is not set).
 */
public class ExchangeConnector implements ExchangeConnectorInterface {

	private static final String CALENDAR_FOLDER = "Calendar";
	private static final String INBOX_FOLDER = "Inbox";
	private static final String DELETED_FOLDER = "Deleted Items";

	private String host;
	private String userName;
	private String password;
	private String prefix;
	private boolean useSsl;
	private String mailbox;
	private String baseUrl;
	/** the JVM's zone as GMT+hh:mm, the form the meeting mails read */
	private String timezone;
	private CalendarHandler calendarHandler;

	private boolean sendMeetingReqs = false;
	private String fullTimezonStr4MeetingReq = null;
	private boolean getFullEmailStr = false;
	/**
	 * 2 makes getEmails fetch each mail's full source, as getFullEmailStr does; any other value
	 * leaves that choice to getFullEmailStr.
	 */
	private int emailHandlerType = 1;
	private boolean getOnlyUnreadEmails = false;

	/**
	 * Leaves every server field null, so calendar calls and meeting mails fail on the null handler
	 * and host, while parseEmailDTOFromEmailMsgFile uses none of these fields.
	 */
	public ExchangeConnector() {
	}

	public ExchangeConnector(String host, String userName, String password, String prefix, boolean useSsl,
			String mailbox) {
		this.host = host;
		this.userName = userName;
		this.password = password;
		this.prefix = prefix;
		this.useSsl = useSsl;
		this.mailbox = mailbox;
		baseUrl = (useSsl ? "https://" : "http://") + host + "/";
		// Raw offset in minutes, without daylight saving: -18000000 ms gives -300 and "GMT-05:00",
		// 19800000 ms gives 330 and "GMT+05:30"; abs keeps the hours and minutes positive west of
		// GMT.
		int offset = TimeZone.getDefault().getRawOffset() / 60000;
		timezone = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
		calendarHandler = new CalendarHandler(baseUrl, prefix, mailbox, CALENDAR_FOLDER, INBOX_FOLDER, DELETED_FOLDER,
				userName, password, timezone, useSsl, 1);
	}

	public void addEvent(ExchangeEventDTO event) throws ExchangeGeneralException {
		// An event without an id gets a generated one before it is written, so the handler's
		// updateEvent both creates and updates; the meeting request below goes out only if that
		// write returned normally.
		if (event.getUniqueIdForUrl() == null) {
			event.setUniqueIdForUrl(ExchangeUtils.generateRandomString(32));
		}
		calendarHandler.updateEvent(event);
		if (sendMeetingReqs) {
			sendMeetingRequest(event);
		}
	}

	public void updateEvent(ExchangeEventDTO event) throws ExchangeGeneralException {
		calendarHandler.updateEvent(event);
	}

	public void deleteEvent(String uniqueId) throws ExchangeGeneralException {
		calendarHandler.deleteEvent(uniqueId);
	}

	public ExchangeEventDTO getEventById(String uniqueId) throws ExchangeGeneralException {
		return calendarHandler.getEventById(uniqueId);
	}

	public ArrayList<ExchangeEventDTO> getEvents(Date startDate, Date endDate, int maxEvents)
			throws ExchangeGeneralException {
		return calendarHandler.getEvents(startDate, endDate, maxEvents);
	}

	public void sendMeetingRequest(ExchangeEventDTO event) throws ExchangeGeneralException {
		// The SMTP port is read from the system property on every send, so changing the property
		// affects the next send.
		MeetingMailer.getInstance().sendMeetingRequest2(smtpHost(),
				Integer.parseInt(System.getProperty("mail.smtp.port", "25")), password, event, timezone,
				fullTimezonStr4MeetingReq);
	}

	public void accept(ExchangeEmailDTO email) throws ExchangeGeneralException {
		calendarHandler.acceptMeeting(email, smtpHost());
	}

	private String smtpHost() {
		// Drops any port: "mail.example:8443" gives "mail.example", and a host without a colon is
		// returned whole.
		return host.split(":")[0];
	}

	public ArrayList<ExchangeEmailDTO> getEmails(Date receivedAfter, HashSet fromAddresses, HashSet toAddresses,
			int maxEmails) throws ExchangeGeneralException {
		ExchangeEmailService service = new ExchangeEmailService(baseUrl, prefix, mailbox, INBOX_FOLDER, userName,
				password, useSsl);
		// Full sources are fetched when either setting asks for them; because a new service is
		// built on each call, flag changes apply to the next call.
		service.setFetchFullEmail(getFullEmailStr || emailHandlerType == 2);
		service.setUnreadOnly(getOnlyUnreadEmails);
		return service.fetchEmails(receivedAfter, fromAddresses, toAddresses, maxEmails);
	}

	public ArrayList getContacts() throws ExchangeGeneralException {
		return new ContactConnector(baseUrl, host, userName, password, mailbox, useSsl, null, prefix).getContacts();
	}

	/**
	 * Reads a local .msg file (Outlook, by its extension) or a MIME (.eml) file. The received date is
	 * the .msg's delivery time (else its submit time) or the MIME Date header; its string is ISO-8601.
	 */
	public ExchangeEmailDTO parseEmailDTOFromEmailMsgFile(String path) throws ExchangeGeneralException {
		ExchangeEmailDTO email = new ExchangeEmailDTO();
		Date date;
		try {
			// The extension decides the format, in any letter case: "A.MSG" is read as Outlook and
			// every other name as MIME.
			if (path.toLowerCase().endsWith(".msg")) {
				try (MAPIMessage msg = new MAPIMessage(path)) {
					// Missing chunks then come back as null instead of throwing, which the null
					// checks below rely on.
					msg.setReturnNullOnMissingChunk(true);
					email.setSubject(msg.getSubject());
					List delivery = msg.getMainChunks().getProperties().get(MAPIProperty.MESSAGE_DELIVERY_TIME);
					// The delivery time is preferred, with POI's message date as the fallback; if
					// neither is present the date stays null.
					Calendar calendar = delivery == null ? msg.getMessageDate() : ((TimePropertyValue) delivery.get(0)).getValue();
					date = calendar == null ? null : calendar.getTime();
					StringChunk from = msg.getMainChunks().getEmailFromChunk();
					if (from != null) {
						email.setFrom(new InternetAddress(from.getValue(), msg.getDisplayFrom()).toString());
					}
					// by PR_RECIPIENT_TYPE: 1 To, 2 Cc, 3 Bcc
					String[] recipients = new String[4];
					for (RecipientChunks recipient : msg.getRecipientDetailsChunks()) {
						List type = recipient.getProperties().get(MAPIProperty.RECIPIENT_TYPE);
						// A missing type counts as To, and masking with 3 keeps the index inside
						// the four-slot array, e.g. type 2 goes to Cc.
						int i = type == null ? 1 : ((LongPropertyValue) type.get(0)).getValue() & 3;
						String address = new InternetAddress(recipient.getRecipientEmailAddress(),
								recipient.getRecipientName()).toString();
						// Recipients of the same type are joined with ", ", e.g. two To entries
						// give "A <a@x>, B <b@y>".
						recipients[i] = recipients[i] == null ? address : recipients[i] + ", " + address;
					}
					email.setTo(recipients[1]);
					email.setCc(recipients[2]);
					email.setBcc(recipients[3]);
					email.setBody(msg.getTextBody());
					for (AttachmentChunks attachment : msg.getAttachmentFiles()) {
						// The long file name is preferred over the short one, and a missing name
						// or missing data is passed on as null.
						StringChunk name = attachment.getAttachLongFileName() != null ? attachment.getAttachLongFileName()
								: attachment.getAttachFileName();
						addAttachment(email, name == null ? null : name.getValue(),
								attachment.getAttachData() == null ? null : attachment.getAttachData().getValue());
					}
				}
			} else {
				MimeMessage message;
				// The MimeMessage constructor parses the whole stream, so the file can be closed
				// before the headers and parts are read.
				try (FileInputStream in = new FileInputStream(path)) {
					message = new MimeMessage(Session.getDefaultInstance(new Properties()), in);
				}
				email.setSubject(message.getSubject());
				date = message.getSentDate();
				email.setFrom(InternetAddress.toString(message.getFrom()));
				email.setTo(InternetAddress.toString(message.getRecipients(Message.RecipientType.TO)));
				email.setCc(InternetAddress.toString(message.getRecipients(Message.RecipientType.CC)));
				email.setBcc(InternetAddress.toString(message.getRecipients(Message.RecipientType.BCC)));
				readPart(email, message);
			}
		} catch (Exception e) {
			// Failures in either format, including a missing file, are wrapped, so callers see
			// only ExchangeGeneralException.
			throw new ExchangeGeneralException("can't parse " + path, e);
		}
		email.setDateReceived(date);
		// Instant.toString writes UTC ISO-8601, e.g. 2008-05-04T10:00:00Z, which getDateReceived
		// can parse back.
		email.setDateReceivedStr(date == null ? null : date.toInstant().toString());
		return email;
	}

	/**
	 * The first text part without a file name is the body; parts with a file name or an attachment
	 * disposition are attachments.
	 */
	private static void readPart(ExchangeEmailDTO email, Part part) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				readPart(email, multipart.getBodyPart(i));
			}
		} else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			addAttachment(email, part.getFileName(), part.getInputStream().readAllBytes());
		} else if (email.getBody() == null && part.isMimeType("text/*") && part.getContent() instanceof String) {
			email.setBody((String) part.getContent());
		}
	}

	private static void addAttachment(ExchangeEmailDTO email, String name, byte[] content) {
		// The email creates its attachment list on the first add, so a mail with no attachments
		// keeps a null list.
		AttachmentDTO attachment = new AttachmentDTO();
		attachment.setName(name);
		attachment.setByteData(content);
		email.addAttachment(attachment);
	}

	public void setSendMeetingReqs(boolean sendMeetingReqs) {
		this.sendMeetingReqs = sendMeetingReqs;
	}

	public void setFullTimezonStr4MeetingReq(String fullTimezonStr4MeetingReq) {
		this.fullTimezonStr4MeetingReq = fullTimezonStr4MeetingReq;
	}

	public void setGetFullEmailStr(boolean getFullEmailStr) {
		this.getFullEmailStr = getFullEmailStr;
	}

	public void setEmailHandlerType(int emailHandlerType) {
		this.emailHandlerType = emailHandlerType;
	}

	public void setGetOnlyUnreadEmails(boolean getOnlyUnreadEmails) {
		this.getOnlyUnreadEmails = getOnlyUnreadEmails;
	}
}
