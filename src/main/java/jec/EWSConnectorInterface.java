package jec;

import java.util.ArrayList;
import java.util.Date;

import jec.dto.ExchangeEventDTO;

/**
 * A mailbox on an Exchange server over Exchange Web Services.
 */
public interface EWSConnectorInterface {

	/**
	 * Every event in the calendar, with no date range.
	 */
	public ArrayList getAllEvents() throws ExchangeGeneralException;

	/**
	 * Only the events between the two dates.
	 */
	public ArrayList getEvents(Date startDate, Date endDate) throws ExchangeGeneralException;

	/** the event with its attendees and organizer */
	public ExchangeEventDTO getEventFull(String id) throws ExchangeGeneralException;

	public ArrayList getContacts() throws ExchangeGeneralException;

	public ArrayList getPublicContacts() throws ExchangeGeneralException;

	/**
	 * The items of the inbox folder.
	 */
	public ArrayList getEmailsShalow() throws ExchangeGeneralException;

	/** @return the id and change key of the new event */
	public String[] createEvent(ExchangeEventDTO event) throws ExchangeGeneralException;

	/**
	 * id and changeKey are as createEvent returns them. deleteType is passed to the server
	 * unchanged.
	 */
	public void deleteItem(String id, String changeKey, String deleteType) throws ExchangeGeneralException;

	public void updateEvent(ExchangeEventDTO event) throws ExchangeGeneralException;
}
