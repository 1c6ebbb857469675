/*
 * Runs against a live Exchange server to show how toggling the all-day flag changes an event's
 * stored start and end times. main calls runMultiDayAllDayTest, which creates an event through a
 * connector from createConnector, reads it back by its URL id, then sets the all-day flag to true,
 * false and true again, fetching and printing the dates after each update. Connection settings
 * come from the public static fields, so they must hold their values before main runs.
 */
package jec.tests;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.dto.ExchangeEventDTO;

public class AllDayEventRunner {

	public static String username = "test1";
	public static String mailbox = "test1";
	/**
	 * The exchangeHost system property overrides this host when the JVM is started with it;
	 * otherwise the default applies.
	 */
	public static String host = System.getProperty("exchangeHost", "192.168.0.102");
	public static String calendarName = "Calendrier";
	public static String password = "<password>";

	public static void main(String[] args) throws Exception {
		runMultiDayAllDayTest();
	}

	private static void runSameDayAllDayTest() throws Exception {
		System.out.println("==========================================");
		System.out.println("Testing one day all event");
		ExchangeConnectorInterface eci = createConnector();
		// Both calendars start from the current instant, and only the hour and minute are pinned,
		// so seconds and milliseconds keep their values from creation. A run at 14:30:22 gives
		// start and end both near 01:00:22 today, a near zero-length event.
		Calendar c1 = new GregorianCalendar();
		c1.set(Calendar.HOUR_OF_DAY, 1);
		c1.set(Calendar.MINUTE, 0);

		Calendar c2 = new GregorianCalendar();
		c2.set(Calendar.HOUR_OF_DAY, 1);
		c2.set(Calendar.MINUTE, 0);

		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setSubject("Testing all day event");
		event.setStartDate(c1.getTime());
		event.setEndDate(c2.getTime());
		eci.addEvent(event);

		// The id is read from the same DTO object passed to addEvent, which was given no id
		// beforehand; every later fetch uses it.
		String uniqueId = event.getUniqueIdForUrl();

		// Each step refetches the event and updates that fresh copy, so the printed dates are what
		// the server stored after the previous update.
		ExchangeEventDTO eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("inital start: " + eventToUpdate.getStartDate());
		System.out.println("inital end: " + eventToUpdate.getEndDate());
		eventToUpdate.setIsAllDayEvent(true);
		eci.updateEvent(eventToUpdate);

		eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("allday=true start: " + eventToUpdate.getStartDate());
		System.out.println("allday=true end: " + eventToUpdate.getEndDate());
		eventToUpdate.setIsAllDayEvent(false);
		eci.updateEvent(eventToUpdate);

		eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("allday=false start: " + eventToUpdate.getStartDate());
		System.out.println("allday=false end: " + eventToUpdate.getEndDate());
		eventToUpdate.setIsAllDayEvent(true);
		eci.updateEvent(eventToUpdate);

		eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("allday=true start: " + eventToUpdate.getStartDate());
		System.out.println("allday=true end: " + eventToUpdate.getEndDate());

		System.out.println("==========================================");
	}

	private static void runMultiDayAllDayTest() throws Exception {
		System.out.println("==========================================");
		System.out.println("Testing one day all event");
		ExchangeConnectorInterface eci = createConnector();
		Calendar c1 = new GregorianCalendar();
		c1.set(Calendar.HOUR_OF_DAY, 1);
		c1.set(Calendar.MINUTE, 0);

		Calendar c2 = new GregorianCalendar();
		// Days are added before the hour is set. A run at 14:30:22 on day D gives start D 01:00:22
		// and end D+5 01:00:22, a five-day span.
		c2.add(Calendar.DATE, 5);
		c2.set(Calendar.HOUR_OF_DAY, 1);
		c2.set(Calendar.MINUTE, 0);

		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setSubject("Testing all day event");
		event.setStartDate(c1.getTime());
		event.setEndDate(c2.getTime());
		eci.addEvent(event);

		String uniqueId = event.getUniqueIdForUrl();


		ExchangeEventDTO eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("inital start: " + eventToUpdate.getStartDate());
		System.out.println("inital end: " + eventToUpdate.getEndDate());
		eventToUpdate.setIsAllDayEvent(true);
		eci.updateEvent(eventToUpdate);

		eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("allday=true start: " + eventToUpdate.getStartDate());
		System.out.println("allday=true end: " + eventToUpdate.getEndDate());
		eventToUpdate.setIsAllDayEvent(false);
		eci.updateEvent(eventToUpdate);

		eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("allday=false start: " + eventToUpdate.getStartDate());
		System.out.println("allday=false end: " + eventToUpdate.getEndDate());
		eventToUpdate.setIsAllDayEvent(true);
		eci.updateEvent(eventToUpdate);

		eventToUpdate = eci.getEventById(uniqueId);
		System.out.println("allday=true start: " + eventToUpdate.getStartDate());
		System.out.println("allday=true end: " + eventToUpdate.getEndDate());

		System.out.println("==========================================");
	}


	/**
	 * Builds a new connector on each call with the "exchange" prefix and SSL on, using the static
	 * connection fields.
	 */
	private static ExchangeConnectorInterface createConnector() {
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();
		String prefix = "exchange";
		boolean useSsl = true;
		return factory.createExchangeConnector(host, username, password, prefix, useSsl, mailbox);
	}
}
