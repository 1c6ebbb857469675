/*
 * Runs a three-step calendar walkthrough against a server through the JEC connector. main prompts
 * for host, user, password and mailbox. addMeetingEvent then creates a meeting as that user and
 * sends invitations to two attendees. acceptMeetingRequests logs in as test2 and accepts each
 * meeting-request email it finds, and listCalendarEvents prints test2's events in a fixed window.
 * The prompted values live in static fields that only addMeetingEvent reads; the other two steps
 * use their own fixed test2 credentials. The steps run in this order because the request must
 * exist before it can be found and accepted.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;

/**
 * usage examples of using JEC. It shows how to add an event with meeting
 * requests, how to accept meeting requests and how to list calendar events.
 * requires users test1 and test2.
 */
public class CalendarMeetingDemo {
    // connection details
    static String host = "192.168.0.102";
    /**
     * These are the defaults used when a prompt is answered with an empty line or at end of input.
     * main can overwrite host, user, password and mailbox, but prefix and useSsl are never
     * prompted for.
     */
    static String user = "test1";
    static String password = "your_password";
    static String prefix = "Exchange";
    static String mailbox = "test1";
    static boolean useSsl = true;

    // email details
    static String emailAddress = "test1@domain1.com";
    static String emailDomain = "domain1.com";

    /**
     * Each prompt reads one line. An empty line, or null at end of input, keeps the field's
     * default; any other text, even a single space, replaces it exactly as typed. An
     * ExchangeGeneralException from any step is printed and ends the run, so a failing
     * addMeetingEvent also skips the accept and list steps.
     */
    public static void main(String[] args) {
        try {
            BufferedReader bufferRead = new BufferedReader(
                    new InputStreamReader(System.in));
            String userInput = null;

            System.out.println("Welcome to JEC example!");
            System.out
                    .println("To use the main default values just press <Enter>");
            System.out.println("");

            System.out.println("Please insert Exchange IP or host name: ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                host = userInput;
            System.out.println("Exchange Host:" + host);

            System.out.println("");
            System.out.println("Please insert Exchange user name: ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                user = userInput;
            System.out.println("");
            System.out.println("Application User Account Name:" + user);

            System.out.print("Please insert Exchange password: ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                password = userInput;
            System.out.println("");
            // the password itself is not echoed
            System.out.println("Application User Password:" + "********");

            System.out
                    .print("Please insert mailbox name (in most cases its the same as the user name): ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                mailbox = userInput;
            System.out.println("");
            System.out.println("Mailbox Name:" + mailbox);

            // test adding an event with meeting requests
            addMeetingEvent();

            // Pauses one second between steps. An interrupt is swallowed, so the next step just
            // starts sooner.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            // find meeting requests and accept them.
            acceptMeetingRequests();

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            // list the calendar events.
            listCalendarEvents();

        } catch (ExchangeGeneralException ee) {
            ee.printStackTrace();
        }
    }

    // list the calendar events
    public static void listCalendarEvents() throws ExchangeGeneralException {

        // Logs in with the fixed test2 account and mailbox rather than the prompted fields, so
        // this listing always shows the invitee's calendar whatever was typed in main.
        ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();

        ExchangeConnectorInterface eci = null;

        eci = ecf.createExchangeConnector(host, "test2", "your_password", prefix,
                useSsl, "test2");

        Date startDate = null;
        Date endDate = null;

        try {
            // Both times are parsed in the JVM default time zone. The 6:00 to 19:00 window
            // encloses the 13:00 to 14:00 meeting created by addMeetingEvent. A parse failure is
            // printed and leaves the dates null, and those nulls are still passed to getEvents.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            startDate = null;
            endDate = null;
            startDate = formatter.parse("2008-05-04 6:00:00");
            endDate = formatter.parse("2008-05-04 19:00:00");

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("getting events from startDate: " + startDate
                + " to endDate: " + endDate);
        ArrayList<ExchangeEventDTO> eventsArray = eci.getEvents(startDate,
                endDate, 100);
        // Each event is printed as a block of labelled lines ending in a blank line, with i as the
        // zero-based event index.
        for (int i = 0; i < eventsArray.size(); i++) {
            System.out.println("event " + i + " getUniqueIdForUrl: "
                    + eventsArray.get(i).getUniqueIdForUrl());
            System.out.println("event " + i + " subject: "
                    + eventsArray.get(i).getSubject());
            System.out.println("event " + i + " location: "
                    + eventsArray.get(i).getLocation());
            System.out.println("event " + i + " busy status: "
                    + eventsArray.get(i).getBusyStatus());
            System.out.println("event " + i + " all day event: "
                    + eventsArray.get(i).getIsAllDayEvent());
            System.out.println("event " + i + " StartDate: "
                    + eventsArray.get(i).getStartDate());
            System.out.println("event " + i + " EndDate: "
                    + eventsArray.get(i).getEndDate());
            System.out.println("event " + i + " Is Recurrent event: "
                    + eventsArray.get(i).getIsRecurrent());
            System.out.println("event " + i + " description: "
                    + eventsArray.get(i).getDescription());
            System.out.println("event " + i + " organizer: "
                    + eventsArray.get(i).getOrganizer());

            // getTo can be null, so the attendee count and attendee lines are printed only when a
            // list is present.
            if (eventsArray.get(i).getTo() != null) {
                System.out.println("event " + i + " number of attendees: "
                        + eventsArray.get(i).getTo().size());
                for (int j = 0; j < eventsArray.get(i).getTo().size(); j++) {
                    System.out.println("attendee " + j + ":"
                            + eventsArray.get(i).getTo().get(j)
                                    .getDisplayName()
                            + " "
                            + eventsArray.get(i).getTo().get(j).getEmailAddr());
                    System.out
                            .println("attendee "
                                    + j
                                    + " type (ATTENDEE_TYPE_REQUIRED=1, ATTENDEE_TYPE_=3)"
                                    + j
                                    + ":"
                                    + eventsArray.get(i).getTo().get(j)
                                            .getType());
                    System.out.println("attendee " + j + ":"
                            + eventsArray.get(i).getTo().get(j)
                                    .getDisplayNameAndEmailStr());
                }
            }
            System.out.println("");
        }
    }

    /**
     * Creates a one-hour meeting as the prompted user, with test2 as a required attendee and test3
     * as an optional one, and stores it through addEvent on a connector built from the prompted
     * fields.
     */
    public static void addMeetingEvent() throws ExchangeGeneralException {
        System.out
                .println("============= addEventWithMeetingReqsExample start. ==========");
        ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();

        ExchangeConnectorInterface eci = null;

        eci = ecf.createExchangeConnector(host, user, password, prefix,
                useSsl, mailbox);

        eci.setSendMeetingReqs(true); // make sure meeting requests are sent.
        // This is set on the connector, not on the event, and both settings are applied before
        // addEvent is called.
        eci.setFullTimezonStr4MeetingReq("(GMT+02.00) Israel/Jerusalem Standard Time");

        SimpleDateFormat formatter;
        Date startDate = null;
        Date endDate = null;

        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startDate = null;
        endDate = null;

        // Start and end are 13:00 and 14:00 in the JVM default zone. On a parse error they stay
        // null, and the event is still built and sent.
        try {
            startDate = formatter.parse("2008-05-04 13:00:00");
            endDate = formatter.parse("2008-05-04 14:00:00");
        } catch (ParseException p) {
            p.printStackTrace();
        }

        ExchangeEventDTO event = new ExchangeEventDTO();

        // The organizer address comes from the fixed emailAddress field, not from the prompted
        // user, so changing only the user leaves the sender address as it was.
        ExchangeEventAttendeeDTO from = new ExchangeEventAttendeeDTO();
        from.setEmailAddr(emailAddress);
        event.setFrom(from);

        ExchangeEventAttendeeDTO requiredAttendee = new ExchangeEventAttendeeDTO();
        requiredAttendee.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
        requiredAttendee.setEmailAddr("test2@domain1.com");
        event.addTo(requiredAttendee);

        ExchangeEventAttendeeDTO optionalAttendee = new ExchangeEventAttendeeDTO();
        optionalAttendee.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);
        optionalAttendee.setEmailAddr("test3@domain1.com");
        event.addTo(optionalAttendee);

        // Appending currentTimeMillis gives each run a distinct subject, which tells repeated test
        // events apart in the calendar and inbox.
        event.setSubject("dana test event " + System.currentTimeMillis());
        event.setLocation("test location");
        event.setDescription("my test event");
        event.setStartDate(startDate);
        event.setEndDate(endDate);
        event.setImportance(2);
        event.setBusyStatus("Busy");

        // Only NoClassDefFoundError is caught here; it is printed with a hint and the method goes
        // on to its closing message. An ExchangeGeneralException from addEvent still propagates to
        // main through the throws clause.
        try {
            eci.addEvent(event);
        } catch (NoClassDefFoundError ex) {
            ex.printStackTrace();
            System.out.println("you probelby missing the optional package,");
            System.out
                    .println("download from: http://downloads.example/web/optional1.0.zip");
        }

        System.out.println("look at: " + startDate
                + " events to see that the event was added.");

    }

    // look at the emails and accept the meeting requests found.
    public static void acceptMeetingRequests() throws ExchangeGeneralException {
        System.out
                .println("============== acceptMeetingExample() start ===========");
        ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();

        ExchangeConnectorInterface eci = null;

        // Reads the mailbox of test2, the required attendee added by addMeetingEvent, so the
        // request sent there is among the emails scanned.
        eci = ecf.createExchangeConnector(host, "test2", "your_password", prefix,
                useSsl, "test2");

        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date startDate = null;

        try {
            // Only emails from this start time on are requested. A parse failure leaves startDate
            // null, and it is passed on as is.
            startDate = formatter.parse("2008-04-25 06:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }

        int limit = 100;

        // set to true to get the full mime or rtf format.
        eci.setGetFullEmailStr(true);
        
        // Only startDate and the limit of 100 are supplied; the two null arguments are left unset.
        ArrayList<ExchangeEmailDTO> emails = eci.getEmails(startDate, null,
                null, limit);

        System.out.println("emailsArrayList.size() : " + emails.size());

        for (int i = 0; i < emails.size(); i++) {
            ExchangeEmailDTO email = emails.get(i);
            System.out.println("subject: " + email.getSubject());

            // Emails that are not meeting requests are only listed by subject. Each meeting
            // request is accepted in turn, so requests left from repeated runs are all accepted.
            if (email.isMeetingRequest()) {
                System.out.println("found meeting request email accepting ...");

                System.out.println("getMeetingStartTimeStr: "
                        + email.getMeetingStartTimeStr());
                System.out.println("getMeetingOwner: "
                        + email.getMeetingOwner());
                System.out.println("getMeetingDescription: "
                        + email.getMeetingDescription());
                System.out.println("getMeetingReqLocation: "
                        + email.getMeetingReqLocation());

               eci.accept(email);
            }
        }

    }

}
