/*
 * JUnit 3 tests that drive an ExchangeConnector against a calendar: they add, update and delete an
 * event, add an all-day event, list events in fixed windows and send a meeting request. setUp
 * builds the connector from the instance fields before each test, and subclasses override it to
 * change the connection. The tests share one event id through a static field, so update, delete
 * and the all-day add assume testAddEvent already ran in the same JVM. Results are mostly logged
 * rather than asserted.
 */
package jec.tests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jec.ExchangeConnector;
import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.utils.AppLogger;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class CalendarEventTest extends TestCase {
    protected String host;

    protected String username;

    protected String password;

    protected String mailbox;

    protected String prefix;

    protected String timeZone;

    protected ExchangeConnector connector;

    protected String attendeeEmail;

    // shared
    protected static String eventId;

    // Constructor
    public CalendarEventTest(String name) {
        super(name);
    }

    // suite (called by JUnit)
    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite("CalanderEventRegularTest");
        suite.addTestSuite(CalendarEventTest.class);
        return suite;
    }

    // setUp (called by JUnit)
    public void setUp() {
    	this.host = "mailserver.example";
        this.username = "testuser";
        this.password = "<password>";
        this.mailbox = "testuser";
        this.prefix = "Exchange";
        this.timeZone = "GMT+03:00";
        this.attendeeEmail = "testuser@mailserver.example";

        boolean ssl = false;
        // JUnit 3 creates a fresh instance for each test method, so a new connector is built every
        // time, and the shared id has to live in a static field.
        connector = new ExchangeConnector(host, username, password, prefix, ssl, mailbox);
    }

    // tests
    public void testAddEvent() throws Exception {

        AppLogger.getLogger().info("testAddEvent");
        ExchangeEventDTO event = new ExchangeEventDTO();
        // The id is the clock in milliseconds as text; a reading of 123456789 gives "123456789".
        // It is kept in eventId so later tests address the same event, and it serves as both the
        // URL id and the DTO id.
        eventId = "" + System.currentTimeMillis();
        event.setUniqueIdForUrl(eventId);
        event.setSubject("demo test event");
        event.setDescription("my test event");

        // These are two separate new Date() calls, so end equals start or falls a few milliseconds
        // after it.
        Date start = new Date();
        Date end = new Date();
        event.setStartDate(start);
        event.setEndDate(end);

        event.setId(eventId);

        AppLogger.getLogger().info("Adding event : " + event);
        this.connector.addEvent(event);
        AppLogger.getLogger().info("Added event " + event.getSubject());

    }

    public void testUpdateEvent() throws Exception {

        AppLogger.getLogger().info("testUpdateEvent");
        ExchangeEventDTO event = new ExchangeEventDTO();
        // eventId is null here unless testAddEvent ran earlier in this JVM. The update targets
        // that event by both ids and replaces its subject and times.
        event.setUniqueIdForUrl(eventId);
        event.setId(eventId);

        Date start = new Date();
        Date end = new Date();
        event.setStartDate(start);
        event.setEndDate(end);

        event.setSubject("demo test2 updated");

        AppLogger.getLogger().info("updating event: " + event);
        this.connector.updateEvent(event);

    }

    public void testDeleteEvent() throws Exception {

        AppLogger.getLogger().info("testDeleteEvent");

        try {
            // Only ExchangeGeneralException becomes a test failure; any other exception propagates
            // and JUnit reports it as an error.
            this.connector.deleteEvent(eventId);
        } catch (ExchangeGeneralException e) {
            assertTrue(false);
        }

    }

    public void testAddAllDayEvent() throws Exception {

        AppLogger.getLogger().info("testAddEvent");
        ExchangeEventDTO event = new ExchangeEventDTO();

        // SimpleDateFormat parses in the JVM's default time zone, not the timeZone field, so the
        // resulting instants depend on where the test runs.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date start = formatter.parse("2007-06-18 01:00:00");
        Date end = formatter.parse("2007-06-18 02:00:00");

        // Reuses eventId from testAddEvent, so this all-day event is created with the same ids as
        // that event.
        event.setUniqueIdForUrl(eventId);
        event.setSubject("demo test allday event");
        event.setDescription("my test event");
        event.setStartDate(start);
        event.setEndDate(end);
        event.setIsAllDayEvent(true);
        event.setId(eventId);

        AppLogger.getLogger().info("Adding event : " + event);
        this.connector.addEvent(event);
        AppLogger.getLogger().info("Added event " + event.getSubject());

    }

    public void testGetEvents() throws Exception {

    AppLogger.getLogger().info("===================================================");
    AppLogger.getLogger().info("testGetEvent: test");

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date start = formatter.parse("2007-06-18 03:00:00");
        // Start and end parse to the same instant, so this queries a zero-length window.
        Date end = formatter.parse("2007-06-18 03:00:00");

        AppLogger.getLogger().info("startDate: " + start + " endDate: " + end);

        // The list is raw, and each element is cast to ExchangeEventDTO, so an element of any
        // other type would throw ClassCastException.
        ArrayList list = this.connector.getEvents(start, end, 20);

        for (int i = 0; i < list.size(); i++) {

            AppLogger.getLogger().info("event " + i + " subject: " + ((ExchangeEventDTO) list.get(i)).getSubject());
            AppLogger.getLogger().info("event " + i + " start date: " + ((ExchangeEventDTO) list.get(i)).getStartDate());
            AppLogger.getLogger().info("event " + i + " end date: " + ((ExchangeEventDTO) list.get(i)).getEndDate());
            AppLogger.getLogger().info("event " + i + " IsAllDayEvent: " + ((ExchangeEventDTO) list.get(i)).getIsAllDayEvent());
            AppLogger.getLogger().info("event " + i + " IsRecurrentEvent: " + ((ExchangeEventDTO) list.get(i)).getIsRecurrent());
            AppLogger.getLogger().info("event unique id: " + ((ExchangeEventDTO)list.get(i)).getUniqueIdForUrl());

        }
        AppLogger.getLogger().info("====================================================================");
    }

    public void testGetEventsDetailed() throws Exception {

    	AppLogger.getLogger().info("===================================================");
        AppLogger.getLogger().info("testGetEvent: test");

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The window runs from 05:00 on the first day to 21:00 two days later, about two and a
            // half days.
            Date start = formatter.parse("2006-11-26 05:00:00");
            Date end = formatter.parse("2006-11-28 21:00:00");

            AppLogger.getLogger().debug("startDate: " + start + " endDate: " + end);

            ArrayList list = this.connector.getEvents(start, end, 20);

            for (int i = 0; i < list.size(); i++) {

                AppLogger.getLogger().info("event " + i + " subject: " + ((ExchangeEventDTO) list.get(i)).getSubject());
                AppLogger.getLogger().info("event " + i + " location: " + ((ExchangeEventDTO) list.get(i)).getLocation());
                AppLogger.getLogger().info("event " + i + " description: " + ((ExchangeEventDTO) list.get(i)).getDescription());
                AppLogger.getLogger().info("event " + i + " start date: " + ((ExchangeEventDTO) list.get(i)).getStartDate());
                AppLogger.getLogger().info("event " + i + " end date: " + ((ExchangeEventDTO) list.get(i)).getEndDate());
                AppLogger.getLogger().info("event " + i + " IsAllDayEvent: " + ((ExchangeEventDTO) list.get(i)).getIsAllDayEvent());
                AppLogger.getLogger().info("event " + i + " IsRecurrentEvent: " + ((ExchangeEventDTO) list.get(i)).getIsRecurrent());
                AppLogger.getLogger().info("event unique id: " + ((ExchangeEventDTO)list.get(i)).getUniqueIdForUrl());

            }
            AppLogger.getLogger().info("==================================================");
    }


    /**
     * Send meeting request to attendee
     * @see jec.ExchangeConnectorInterface#sendMeetingRequest(ExchangeEventDTO)
     */
    public void testSendMeetingRequest() throws Exception{

    	ExchangeConnectorFactory factory = new ExchangeConnectorFactory();
    	// A separate connector is built through the factory with SSL off, whatever setUp chose,
    	// but with the same host, credentials, prefix and mailbox.
    	ExchangeConnectorInterface admin = factory.createExchangeConnector(host, username, password, prefix, false, mailbox);

    	ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    	eventDTO.setStartDate(new Date());
    	eventDTO.setEndDate(new Date());
    	eventDTO.setSubject("Meet Me");
    	// Sender and recipient both use attendeeEmail, so the request goes to the same address it
    	// comes from.
    	ExchangeEventAttendeeDTO sender = new ExchangeEventAttendeeDTO();
    	sender.setEmailAddr(attendeeEmail);
    	eventDTO.setFrom(sender);
    	ExchangeEventAttendeeDTO dto = new ExchangeEventAttendeeDTO();
    	dto.setEmailAddr(attendeeEmail);
    	eventDTO.addTo(dto);

    	admin.sendMeetingRequest(eventDTO);

    }
}
