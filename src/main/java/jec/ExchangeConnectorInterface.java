package jec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventDTO;

/**
 * A mailbox on an Exchange server over WebDAV: its calendar, mail and contacts, and local .msg and
 * .eml files.
 */
public interface ExchangeConnectorInterface {

	/** adds the event, giving it a unique id when it has none */
	public void addEvent(ExchangeEventDTO event) throws ExchangeGeneralException;

	/**
	 * Unlike addEvent, this generates no id and sends no meeting request.
	 */
	public void updateEvent(ExchangeEventDTO event) throws ExchangeGeneralException;

	/**
	 * uniqueId is the event's getUniqueIdForUrl.
	 */
	public void deleteEvent(String uniqueId) throws ExchangeGeneralException;

	public ExchangeEventDTO getEventById(String uniqueId) throws ExchangeGeneralException;

	public ArrayList<ExchangeEventDTO> getEvents(Date startDate, Date endDate, int maxEvents)
			throws ExchangeGeneralException;

	/** mails the event as a meeting request to its attendees */
	public void sendMeetingRequest(ExchangeEventDTO event) throws ExchangeGeneralException;

	/** accepts the meeting request and mails the accept reply to its organizer */
	public void accept(ExchangeEmailDTO email) throws ExchangeGeneralException;

	/**
	 * The mails received after the date, from and to the given lower-case addresses (null for any),
	 * at most maxEmails of them when positive.
	 */
	public ArrayList<ExchangeEmailDTO> getEmails(Date receivedAfter, HashSet fromAddresses, HashSet toAddresses,
			int maxEmails) throws ExchangeGeneralException;

	public ArrayList getContacts() throws ExchangeGeneralException;

	/**
	 * Reads only the local file and never contacts the server. It works on the connector made
	 * without a server.
	 */
	public ExchangeEmailDTO parseEmailDTOFromEmailMsgFile(String path) throws ExchangeGeneralException;

	/**
	 * When true, addEvent mails a meeting request after saving the event. The default is false.
	 */
	public void setSendMeetingReqs(boolean sendMeetingReqs);

	/**
	 * Passed to the mailer with each meeting request. It is null unless set.
	 */
	public void setFullTimezonStr4MeetingReq(String fullTimezonStr4MeetingReq);

	/**
	 * When true, each mail's full MIME source is fetched, the same as handler type 2.
	 */
	public void setGetFullEmailStr(boolean getFullEmailStr);

	/** 2 reads each mail's full MIME source */
	public void setEmailHandlerType(int emailHandlerType);

	/**
	 * When true, getEmails returns unread mails only.
	 */
	public void setGetOnlyUnreadEmails(boolean getOnlyUnreadEmails);
}
