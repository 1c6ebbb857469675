/*
 * Interactive console demo of an EWS-based Exchange connector. main prompts for host, account,
 * password, mailbox and SSL mode, overwriting the static defaults only when an answer is
 * non-empty. It then runs a fixed sequence of examples that read events, contacts, public contacts
 * and email headers, and then create, delete and update items. Each example method builds its own
 * connector from the same static fields, so the prompts have to finish before the examples run.
 * Date windows are parsed from literals in the default time zone; a failed parse is only printed,
 * leaving null dates that are still handed to the connector.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jec.EWSConnectorInterface;
import jec.ExchangeConnectorFactory;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeContactDTO;
import jec.dto.ExchangeEmailShallowDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;

// Notes: 
// 1. The description of each example is written before the examples method.
// 2. All EWSJ examples has e sufix 'Example'	
	
public class EWSJExamples {
	
	/**
	 * Replaced by the first console answer when that answer is non-empty.
	 */
	static String _exchangeHost =  "192.168.0.102";	
	
	//The _applicationUserAccountName variable is used allover this application.
	//All operations are made with this user's credentials.
	static String _applicationUserAccountName =  "test1";	
	/**
	 * Replaced by the third console answer when non-empty, and passed to every connector the
	 * examples create.
	 */
	static String _applicationUserPassword =  "<password>";
	/**
	 * Passed unchanged as the fourth argument of every createEWSConnector call. No prompt ever
	 * changes it.
	 */
	static String _prefix = "Exchange"; 
	/**
	 * Replaced by the fourth console answer when non-empty. It selects the mailbox the connector
	 * works on, which may differ from the login account.
	 */
	static String _mailboxName = "test1";
	static String _domain = "domain1.example";
	/**
	 * Changed only by an exact "true", "True", "false" or "False" answer at the last prompt.
	 */
	static boolean _useSSL = true;	
	
	//the email of the app user of the system
	static String _email = "test1@domain1.example";
	
	public static void main(String[] args){
		try
		{	

			// A single reader serves every prompt, so answers are consumed in this order: host,
			// user, password, mailbox, SSL.
			BufferedReader input = new BufferedReader(new java.io.InputStreamReader(System.in));
			String tmp = null;			
			
			System.out.println("Welcome to EWSJ example!");
			System.out.println("To use the main default values just press <Enter>");
			System.out.println("");
			System.out.println("Please insert Exchange IP or host name: ");
			try
			{
				// readLine returns null at end of input. The null check below then keeps the
				// default, just as for an empty line.
				tmp = input.readLine();				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Both null and "" keep the current value, so pressing Enter accepts the shown
			// default.
			if (tmp != null && !tmp.equals(""))
			{
				_exchangeHost = tmp;
			}
			System.out.println ("Exchange Host:" + _exchangeHost);

			System.out.println("");
			System.out.println("Please insert Exchange user name: ");
			try
			{
				tmp = input.readLine();				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (tmp != null && !tmp.equals(""))
			{
				_applicationUserAccountName = tmp;
			}
			System.out.println("");
			System.out.println("Application User Account Name:" + _applicationUserAccountName);

			// print rather than println keeps the typed answer on the prompt's line.
			System.out.print("Please insert Exchange password: ");
			try
			{
				tmp =	input.readLine();				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (tmp != null && !tmp.equals(""))
			{
				_applicationUserPassword = tmp;
			}
			System.out.println("");
			// the password itself is not echoed
			System.out.println("Application User Password:" + "********");
			
			System.out.print("Please insert mailbox name (in most cases its the same as the user name): ");
			try
			{
				tmp =	input.readLine();				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
			if (tmp != null && !tmp.equals(""))
			{
				_mailboxName = tmp;
			}
			
			System.out.println("");
			System.out.println("Mailbox Name:" + _mailboxName);
			
			// The answer is compared exactly; it is not parsed as a boolean.
			System.out.print("If your exchange is configured to use SSL/HTTPS write true, if not write false:");
			try
			{
				tmp =	input.readLine();			
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
			if (tmp != null && !tmp.equals(""))
			{
				// Other spellings, for example "TRUE" or "yes", match neither branch, so _useSSL
				// keeps its previous value.
				if (tmp.equals("true") || tmp.equals("True"))
				{
					_useSSL = true;	
				}
				else if (tmp.equals("false") || tmp.equals("False"))
				{
					_useSSL = false;
				}
			}
			
			System.out.println("");
			System.out.println("useSSL:" + _useSSL);
						
			// Read-only examples run first, then the two creating examples, then delete and
			// update, which use fixed literal ids rather than the ids just created. Any
			// ExchangeGeneralException escaping one of these calls skips every call after it;
			// addEventExample and updateEventExample catch their own.
			getEventsExample();
			getContactsExample();
			getPublicContactsExample();
			getEmailsHeadersExample();
			addEventExample();
			addEventWithAttendeesExample();
			deleteItemExample();
			updateEventExample();
			getFullEventExample();
	
		}
		catch (ExchangeGeneralException e)
		{
			// Only ExchangeGeneralException is caught here. IOException from the prompts is
			// handled per prompt above.
			e.printStackTrace();
		}			
	}	
	
	/*
	===============================================================================
	=== getAllEventsExample: ======================================================
	===============================================================================
		The example get all events from exchange	 
*/
	public static void getAllEventsExample() throws ExchangeGeneralException{
		ArrayList events = null;
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();			
		
		// Each example creates its own connector from the static settings, so changes made by
		// main's prompts apply to all of them.
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);		
		// Fetches with no date window, unlike getEventsExample. The list is untyped, so each
		// element is cast to ExchangeEventDTO before reading.
		events = eci.getAllEvents();

		// Prints nine fields per event, each on its own line, followed by a blank separator line.
		for (int i = 0; i < events.size(); i++) {
			System.out.println (((ExchangeEventDTO)events.get(i)).getSubject());
			System.out.println (((ExchangeEventDTO)events.get(i)).getLocation());
			System.out.println (((ExchangeEventDTO)events.get(i)).getStartDate());
			System.out.println (((ExchangeEventDTO)events.get(i)).getEndDate());
			System.out.println (((ExchangeEventDTO)events.get(i)).getIsRecurrent());
			System.out.println (((ExchangeEventDTO)events.get(i)).getIsAllDayEvent());
			System.out.println (((ExchangeEventDTO)events.get(i)).getImportance());
			System.out.println (((ExchangeEventDTO)events.get(i)).getBusyStatus());
			System.out.println (((ExchangeEventDTO)events.get(i)).getSensitivity());

			System.out.println("");
		}		
	}
	
	/*
	===============================================================================
	=== getEventsExample: ==========================================================
	===============================================================================

		And example for get events.						 
*/
	public static void getEventsExample()  throws ExchangeGeneralException{
		ArrayList events = null;
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();					
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);
				
		// HH is the 24-hour field, so "11:00:00" is late morning. Parsing uses the JVM's default
		// time zone.
		java.text.SimpleDateFormat simpleDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date startDate = null;
		java.util.Date endDate = null;
		// On a ParseException the trace is printed and the corresponding date stays null, which is
		// still passed to getEvents.
		try {
			startDate = simpleDate.parse("2008-03-26 11:00:00");
			endDate = simpleDate.parse("2008-08-26 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// This two-argument overload takes only the window bounds, unlike the three-argument call
		// in the combined AD example.
		events = eci.getEvents(startDate, endDate);
		
		for (int i = 0; i < events.size(); i++) {
			// The id and change key printed here are the kind of pair that updateEventExample and
			// deleteItemExample send back to identify an item.
			System.out.println (((ExchangeEventDTO)events.get(i)).getId());
			System.out.println (((ExchangeEventDTO)events.get(i)).getChangeKey());
			System.out.println (((ExchangeEventDTO)events.get(i)).getSubject());
			System.out.println (((ExchangeEventDTO)events.get(i)).getLocation());
			System.out.println (((ExchangeEventDTO)events.get(i)).getStartDate());
			System.out.println (((ExchangeEventDTO)events.get(i)).getEndDate());
			System.out.println (((ExchangeEventDTO)events.get(i)).getIsRecurrent());
			System.out.println (((ExchangeEventDTO)events.get(i)).getIsAllDayEvent());
			System.out.println (((ExchangeEventDTO)events.get(i)).getImportance());
			System.out.println (((ExchangeEventDTO)events.get(i)).getBusyStatus());
			System.out.println (((ExchangeEventDTO)events.get(i)).getSensitivity());

			System.out.println("");
		}		
	}	
	
	/*
	===============================================================================
	=== getFullEventExample: =======================================================
	===============================================================================
		The example get the full event by id	 
*/
	public static void getFullEventExample()  throws ExchangeGeneralException{
		ArrayList events = null;
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();					
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);
		
		java.text.SimpleDateFormat simpleDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date startDate = null;
		java.util.Date endDate = null;		
		try {
			startDate = simpleDate.parse("2008-07-01 11:00:00");
			endDate = simpleDate.parse("2008-08-26 12:00:00");

		} catch (ParseException e) {
			e.printStackTrace();
		}
			
		// Each iteration overwrites id, so after the loop it holds only the last event's id.
		String id = null;
		events = eci.getEvents(startDate, endDate);
		ExchangeEventDTO eventFull = null;
		// Guards the loop below. With an empty list nothing further is requested from the server.
		if (events.size() > 0)//means there are elements to work on
		{			
			for (int i = 0; i < events.size(); i++) {
				// The listing from getEvents supplies the id, and getEventFull is then called once
				// per event. That means one extra server round trip for each event in the window.
				id = ((ExchangeEventDTO)events.get(i)).getId();
				System.out.println("===== Getting EventFull for Id: " + id + " =====");
				// The full event is the source of description, organizer and attendees; the
				// listing call above is not used for those fields here.
				eventFull = eci.getEventFull(id);	
				System.out.println (eventFull.getSubject());
				System.out.println (eventFull.getStartDate());
				System.out.println (eventFull.getEndDate());
				System.out.println (eventFull.getDescription());
				System.out.println ("Organizer: " + eventFull.getOrganizer());
				// getTo can be null, for example for an event with no attendees, and would throw
				// on size() without this check.
				if (eventFull.getTo() != null){
					System.out.println(" number of attendees: " + eventFull.getTo().size());
					for(int j = 0; j < eventFull.getTo().size(); j++){
						System.out.println("attendee " + j + ":" + 
		  	    						eventFull.getTo().get(j).getDisplayName() + " " + 
		  	    						eventFull.getTo().get(j).getEmailAddr());
		  	    
		  	    						// Types other than the required and optional constants
		  	    						// print neither label, only the separator line.
		  	    						if (eventFull.getTo().get(j).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED)
		  	    						{
		  	    							System.out.println("REQUIRED");
		  	    						}
		  	    						else if (eventFull.getTo().get(j).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL)
		  	    						{
		  	    							System.out.println("OPTIONAL");
		  	    						}
		  	    	

		  	    						System.out.println("");
					}
				}
				System.out.println("==================================================================================");
			}
		}
	}	
	
	
	/*
	===============================================================================
	=== getContactsExample: ========================================================
	===============================================================================
		An example for get contacts
*/
	public static void getContactsExample()  throws ExchangeGeneralException{
		ArrayList contacts = null;
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();			
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);		
		// Reads the contacts of the connector's mailbox. The public list is read separately,
		// through getPublicContacts below.
		contacts = eci.getContacts();
		
		// Prints six fields per contact; a missing value prints as "null".
		for (int i = 0; i < contacts.size(); i++) {
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getFirstName());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getLastName());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getEmail());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getTelBusiness());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getTelHome());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getTelMobile());
			System.out.println("");
		}		
	}	
	
	
	/*
	===============================================================================
	=== getPublicContactsExample: ========================================================
	===============================================================================
		gets the public contact list

*/
	public static void getPublicContactsExample()  throws ExchangeGeneralException{
		ArrayList contacts = null;
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();			
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);		
		// Same printing as getContactsExample, but the source is the public contact list instead
		// of the mailbox's own contacts.
		contacts = eci.getPublicContacts();
		
		for (int i = 0; i < contacts.size(); i++) {
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getFirstName());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getLastName());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getEmail());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getTelBusiness());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getTelHome());
			System.out.println (((ExchangeContactDTO)contacts.get(i)).getTelMobile());
			System.out.println("");
		}		
	}
	
	/*
	===============================================================================
	=== getEmailsHeadersExample: ===================================================
	===============================================================================
		An example for get emails headets
*/
	public static void getEmailsHeadersExample()  throws ExchangeGeneralException{
		ArrayList emailsShalow = null;
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();			
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);		
		// Fetches shallow email entries, from which only subject, recipients, copies and received
		// date are printed below.
		emailsShalow = eci.getEmailsShalow();
		
		for (int i = 0; i < emailsShalow.size(); i++) {
			System.out.println (((ExchangeEmailShallowDTO)emailsShalow.get(i)).getSubject());
			System.out.println (((ExchangeEmailShallowDTO)emailsShalow.get(i)).getTo());
			System.out.println (((ExchangeEmailShallowDTO)emailsShalow.get(i)).getCc());
			System.out.println (((ExchangeEmailShallowDTO)emailsShalow.get(i)).getDateReceived());			
			System.out.println("");

		}		
	}
	
	/*
	===============================================================================
	=== addEventExample: ===========================================================
	===============================================================================
		An example for adding an event 
*/
	public static void addEventExample()  throws ExchangeGeneralException{		
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();		
				
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);
		
		java.text.SimpleDateFormat simpleDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date startDate = null;
		java.util.Date endDate = null;

		try {
			startDate = simpleDate.parse("2008-06-13 11:00:00");
			endDate = simpleDate.parse("2008-06-13 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Only subject, description, times and location are set, so the event is created with no
		// attendees.
		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setSubject("test event");
		event.setDescription("my test event");						
		event.setStartDate(startDate);
		event.setEndDate(endDate);
		event.setLocation("test location");					
		
		String[] updatedValues = null;
		try{			
			// createEvent returns a string array: index 0 holds the new item's id and index 1 its
			// change key, as printed below.
			updatedValues = eci.createEvent(event);			
			System.out.println("id: " + updatedValues[0]);
			System.out.println("changeKey: " + updatedValues[1]);
		} catch (ExchangeGeneralException e){
			e.printStackTrace();
		}
	}

	
	/*
	===============================================================================
	=== addEventWithAttendeesExample: ==============================================
	===============================================================================    
		An example for adding an event with attendees
*/
	public static void addEventWithAttendeesExample()  throws ExchangeGeneralException{	
		
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();		
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);		
		
		java.text.SimpleDateFormat simpleDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date startDate = null;
		java.util.Date endDate = null;
		
		try {
			startDate = simpleDate.parse("2008-06-14 11:00:00");
			endDate = simpleDate.parse("2008-06-14 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		ExchangeEventDTO event = new ExchangeEventDTO();
		event.setSubject("test event");
		event.setDescription("my test event");						
		event.setStartDate(startDate);
		event.setEndDate(endDate);
		event.setLocation("test location");				
				
		// attendee type 1 is required, 3 is optional
		ExchangeEventAttendeeDTO attendee1 = new ExchangeEventAttendeeDTO();
		// addTo appends to the event's attendee list. Three attendees are added, two required and
		// one optional.
		attendee1.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
		attendee1.setEmailAddr("test1@domain1.example");
		event.addTo(attendee1);
		
		ExchangeEventAttendeeDTO attendee2 = new ExchangeEventAttendeeDTO();
		attendee2.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
		attendee2.setEmailAddr("test2@domain1.example");
		event.addTo(attendee2);
		
		ExchangeEventAttendeeDTO attendee3 = new ExchangeEventAttendeeDTO();
		attendee3.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);
		attendee3.setEmailAddr("test3@domain1.example");
		event.addTo(attendee3);
		
		// Unlike addEventExample, this call is not wrapped in a try, so a failure propagates to
		// main and skips the delete, update and full-event examples.
		String[] updatedValues = eci.createEvent(event);
		System.out.println("id: " + updatedValues[0]);
		System.out.println("changeKey: " + updatedValues[1]);
	}

	
	/*
	===============================================================================
	=== deleteItemExample: =========================================================
	===============================================================================
		Delete an item by its ID. 
		Note: in the example we use the option to move the item to the Deleted Items
		folder instead of deleting it directly.
*/
	public static void deleteItemExample()  throws ExchangeGeneralException{			
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();		
		
		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName, _applicationUserPassword, _prefix, _useSSL, _mailboxName);
		
		// Takes an item id, its change key and a disposal mode. The id and change key are fixed
		// literals, not values returned by the create examples above. Any exception propagates to
		// main.
		eci.deleteItem("AQARAHRlc3QxQGRvbWFpbjEuY29tAEYAAAOI5eHkowVVRqyfb+K/CgeHBwDQuh5ItVuRToEG63n1XN3xAAADRgAAANC6Hki1W5FOgQbrefVc3fEAAAAnVRKqAAAA", "DwAAABYAAADQuh5ItVuRToEG63n1XN3xAAAnVTC+", "MoveToDeletedItems");
	}
	
	/*
	===============================================================================
	=== updateEventExample: ========================================================
	===============================================================================
		An example for update event.
		Note: the IDs used in the example may not be valid anymore
		when you run the example by yourself.
*/
	public static void updateEventExample()  throws ExchangeGeneralException{		
		EWSConnectorInterface eci = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();		
				

		eci = factory.createEWSConnector(_exchangeHost, _applicationUserAccountName,	_applicationUserPassword, _prefix, _useSSL, _mailboxName);
		
		// Only the fields set on this DTO, plus the start and end times below, are supplied to
		// updateEvent.
		ExchangeEventDTO updatedEvent = new ExchangeEventDTO();
		// The id and change key identify the item and the version of it being updated; both are
		// fixed literals here.
		updatedEvent.setId("AQARAHRlc3QxQGRvbWFpbjEuY29tAEYAAAOI5eHkowVVRqyfb+K/CgeHBwDQuh5ItVuRToEG63n1XN3xAAADRgAAANC6Hki1W5FOgQbrefVc3fEAAAAnVRKGAAAA");
		updatedEvent.setChangeKey("DwAAABYAAADQuh5ItVuRToEG63n1XN3xAAAnVTE7");		
		updatedEvent.setSensitivity("Private");
		updatedEvent.setSubject("test update");
		updatedEvent.setDescription("body updated");		
		updatedEvent.setLocation("Location updated2");
		
		java.text.SimpleDateFormat simpleDate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date startDate = null;
		java.util.Date endDate = null;
		
		try {
			startDate = simpleDate.parse("2008-07-21 11:00:00");
			endDate = simpleDate.parse("2008-07-21 12:00:00");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		updatedEvent.setStartDate(startDate);
		updatedEvent.setEndDate(endDate);
		try{
			// The failure is caught locally, so main still goes on to getFullEventExample.
			eci.updateEvent(updatedEvent);
		}catch(ExchangeGeneralException e){
			e.printStackTrace();
		}
	}
	
}
