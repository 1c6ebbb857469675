/*
 * Serves one Exchange mailbox over Exchange Web Services by handing each call to one of three
 * services built once in the constructor: event calls go to ExchangeEventService, contacts to
 * ContactConnector and mail to EwsEmailService. The connector keeps no state beyond those
 * services, and their ExchangeGeneralException reaches the caller unchanged.
 */
package jec;

import java.util.ArrayList;
import java.util.Date;

import app.exchange.contacts.ContactConnector;
import jec.dto.ExchangeEventDTO;
import jec.exchange.calendar.ExchangeEventService;
import jec.exchange.mail.EwsEmailService;

/**
 * Exchange Web Services at http(s)://host/ews/Exchange.asmx, as the user.
 */
public class EWSConnector implements EWSConnectorInterface {

	private ExchangeEventService eventService;
	private ContactConnector contactConnector;
	private EwsEmailService emailService;

	public EWSConnector(String host, String userName, String password, String prefix, boolean useSsl, String mailbox) {
		String baseUrl = (useSsl ? "https://" : "http://") + host + "/";
		eventService = new ExchangeEventService(baseUrl, host, userName, password, mailbox, useSsl, null, userName);
		contactConnector = new ContactConnector(baseUrl, host, userName, password, mailbox, useSsl, null, prefix);
		emailService = new EwsEmailService(baseUrl, host, userName, password, mailbox, useSsl, null, "inbox");
	}

	public ArrayList getAllEvents() throws ExchangeGeneralException {
		return eventService.findAllEvents();
	}

	public ArrayList getEvents(Date startDate, Date endDate) throws ExchangeGeneralException {
		return eventService.listEvents(-1, startDate, endDate);
	}

	public ExchangeEventDTO getEventFull(String id) throws ExchangeGeneralException {
		return eventService.getEvent(id);
	}

	public ArrayList getContacts() throws ExchangeGeneralException {
		return contactConnector.getContacts();
	}

	public ArrayList getPublicContacts() throws ExchangeGeneralException {
		return contactConnector.getContactsInFolder();
	}

	public ArrayList getEmailsShalow() throws ExchangeGeneralException {
		return emailService.fetchItems();
	}

	public String[] createEvent(ExchangeEventDTO event) throws ExchangeGeneralException {
		return eventService.createEvent(event);
	}

	/**
	 * Only the delete type is the caller's choice; the two trailing options are fixed, so no
	 * cancellations are sent and a recurring item loses all its occurrences.
	 */
	public void deleteItem(String id, String changeKey, String deleteType) throws ExchangeGeneralException {
		eventService.deleteItem(id, changeKey, deleteType, "SendToNone", "AllOccurrences");
	}

	public void updateEvent(ExchangeEventDTO event) throws ExchangeGeneralException {
		eventService.updateEvent(event);
	}
}
