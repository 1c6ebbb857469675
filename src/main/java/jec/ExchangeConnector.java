package jec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;

import app.exchange.contacts.ContactConnector;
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
	private int emailHandlerType = 1;
	private boolean getOnlyUnreadEmails = false;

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
		int offset = TimeZone.getDefault().getRawOffset() / 60000;
		timezone = String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
		calendarHandler = new CalendarHandler(baseUrl, prefix, mailbox, CALENDAR_FOLDER, INBOX_FOLDER, DELETED_FOLDER,
				userName, password, timezone, useSsl, 1);
	}

	public void addEvent(ExchangeEventDTO event) throws ExchangeGeneralException {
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
		MeetingMailer.getInstance().sendMeetingRequest2(smtpHost(),
				Integer.parseInt(System.getProperty("mail.smtp.port", "25")), password, event, timezone,
				fullTimezonStr4MeetingReq);
	}

	public void accept(ExchangeEmailDTO email) throws ExchangeGeneralException {
		calendarHandler.acceptMeeting(email, smtpHost());
	}

	private String smtpHost() {
		return host.split(":")[0];
	}

	public ArrayList<ExchangeEmailDTO> getEmails(Date receivedAfter, HashSet fromAddresses, HashSet toAddresses,
			int maxEmails) throws ExchangeGeneralException {
		ExchangeEmailService service = new ExchangeEmailService(baseUrl, prefix, mailbox, INBOX_FOLDER, userName,
				password, useSsl);
		service.setFetchFullEmail(getFullEmailStr || emailHandlerType == 2);
		service.setUnreadOnly(getOnlyUnreadEmails);
		return service.fetchEmails(receivedAfter, fromAddresses, toAddresses, maxEmails);
	}

	public ArrayList getContacts() throws ExchangeGeneralException {
		return new ContactConnector(baseUrl, host, userName, password, mailbox, useSsl, null, prefix).getContacts();
	}

	public ExchangeEmailDTO parseEmailDTOFromEmailMsgFile(String path) throws ExchangeGeneralException {
		throw new ExchangeGeneralException("can't parse " + path);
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
