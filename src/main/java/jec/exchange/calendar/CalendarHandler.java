/*
 * Reads, updates, deletes and accepts calendar items in one mailbox over WebDAV, and fetches
 * free/busy data for one attendee. Each public operation opens its own WebdavResource from the
 * stored connection settings, builds a folder or item URL from base URL, optional prefix, mailbox
 * and folder name, runs HTTP methods on that resource's session client, and closes the resource in
 * a finally block. getEvents runs a SQL SEARCH over the calendar folder, then fetches each hit's
 * properties and turns them into ExchangeEventDTO objects through mapToEvent, extractUniqueId and
 * isRecurrent. searchEvents filters that list in memory, and acceptMeeting uses searchEvents to
 * find events that it rewrites through updateEvent. Timed dates pass through DateUtils with
 * _timezone when they are written or queried, and back when they are read.
 */
package jec.exchange.calendar;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jec.EventSearchCriteria;
import jec.ExchangeGeneralException;
import jec.InvalidSearchCriteriaException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.dto.UserAvailabilityData;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.TextUtils;
import jec.framework.util.XmlUtils;
import jec.framework.exchange.methods.DeleteItemMethod;
import jec.framework.exchange.methods.MoveItemMethod;
import jec.framework.exchange.methods.PropPatchMethod;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;

/**
 * Holds one mailbox's connection and folder settings; every operation reads these fields, so
 * setters must be called before the operations that depend on them.
 */
public class CalendarHandler {

	private String _url;
	/**
	 * May be null or empty; most URL builders then leave it out, but deleteEvent and acceptMeeting
	 * concatenate it unconditionally.
	 */
	private String _prefix;
	private String _mailbox;
	private String _calendarFolderName;
	private String _inboxFolderName;
	private String _deletedFolderName;
	private String _username;
	private String _password;
    private String _timezone;
	private boolean _useSSL;
	/**
	 * Prefixes the messages of ExchangeGeneralException thrown by the operations, followed by the
	 * method name.
	 */
	private String _handlerName = "CalendarHandler";
	/**
	 * When set, updateEvent copies it onto each event before patching; null leaves the event's own
	 * shift untouched.
	 */
	private String _allDayEventTimeShift = null; 
	/**
	 * Passed by deleteEvent to the move method's wait-seconds setting.
	 */
	private int _batchRetryCount = 2;
    /**
     * Passed by deleteEvent to the move method's poll-interval setting; getEvents takes its batch
     * size as a parameter instead.
     */
    private int _batchSize = 50;
    /**
     * Only the value 1 makes updateEvent write the to and cc headers; any other value leaves the
     * addresses on the server as they are.
     */
    private int _addressMode;
    /**
     * When true, acceptMeeting mails an accept reply through MeetingMailer after a successful
     * accept.
     */
    private boolean _resyncOnAccept = true; 
    /**
     * Overwritten by forwardEvent with the subject prefix it is given.
     */
    private String _meetingCategory = null;
    /**
     * These four authentication settings are handed unchanged to every
     * ExchangeUtils.getWebdavResource call in the class.
     */
    private String _authCookie = null;
    private String _owaAuthString = "/exchweb/bin/auth/owaauth.dll";
    private boolean _formBasedAuth = false;
    private boolean _blindTrustEnabled = false;
    /**
     * Static, so it applies to every handler; acceptMeeting re-saves matching calendar events only
     * while it is true.
     */
    private static boolean patchingEnabled = false;
    
	/**
	 * Leaves every connection field null, so only methods that touch no server, such as
	 * addAttendees from main, work on an instance built this way.
	 */
	public CalendarHandler(){
        AppLogger.getLogger().warn("CalendarHandler empty constructor, use for testings only");
    }
    
	/**
	 * Stores the settings as given without checking them, then logs them at debug level with the
	 * password masked.
	 */
	public CalendarHandler(String url, String prefix, String mailbox, String calendarFolderName, String inboxFolderName, String deletedFolderName,
			String username, String password, String timezone, boolean useSSL, int addressMode) {
		
		_url = url;
		_prefix = prefix;
		_mailbox = mailbox;
		_calendarFolderName = calendarFolderName;
		_inboxFolderName = inboxFolderName;
		_deletedFolderName = deletedFolderName;
		_username = username;
		_password = password;
        _timezone = timezone;
		_useSSL = useSSL;
        _addressMode = addressMode;

    	AppLogger.getLogger().debug("============== Connector information ======================");
        AppLogger.getLogger().debug("base URL: " + _url);  
        AppLogger.getLogger().debug("userName: " + _username);    
        AppLogger.getLogger().debug("password: " + "XXXXXXXX");
        AppLogger.getLogger().debug("prefix: " + _prefix);
        AppLogger.getLogger().debug("mailbox: " + _mailbox);
        AppLogger.getLogger().debug("calendarFolderName: " + _calendarFolderName);
        AppLogger.getLogger().debug("inboxFolderName: " + _inboxFolderName);
        AppLogger.getLogger().debug("deletedFolderName: " + _deletedFolderName);
        AppLogger.getLogger().debug("timezone: " + _timezone);
        AppLogger.getLogger().debug("useSSL: " + useSSL);
        AppLogger.getLogger().debug("===========================================================");
	}
    
    /**
     * Loads every event in the range with a batch size of 999999, so the Range header asks for
     * rows 0 through 999998, then keeps the events that satisfy the criteria. Text fields are
     * compared with String.matches, a whole-string regular expression, so ".*" accepts any value
     * and "abc" accepts only exactly "abc".
     */
    public ArrayList searchEvents(Date startDate, Date endDate, EventSearchCriteria searchCriteria) throws  ExchangeGeneralException{
        ArrayList eventList = getEvents( startDate, endDate, 999999);
        ArrayList returnList = new ArrayList();
        
        for (int i = 0 ; i < eventList.size() ; i++){
            ExchangeEventDTO event = (ExchangeEventDTO)eventList.get(i);
            // Any operator string other than "AND" is treated as OR.
            if (searchCriteria.getOperator().equals("AND")){
                // In AND mode a null subject, location or description counts as a match, and a
                // flag value of -1 means that flag is not tested. The flags go through
                // intToBoolean, so 0 asks for false and any other value but -1 asks for true.
                if ((event.getSubject() == null || ( event.getSubject() != null && event.getSubject().matches(searchCriteria.getSubjectSearchStr()))) &&
                    (event.getLocation() == null|| ( event.getLocation() != null && event.getLocation().matches(searchCriteria.getLocationSearchStr()))) &&
                    (event.getDescription() == null || ( event.getDescription() != null && event.getDescription().matches(searchCriteria.getDescriptionSearchStr()))) &&
                    (searchCriteria.getIsAllDayEventSearch() == -1 || ( event.getIsAllDayEvent() == intToBoolean(searchCriteria.getIsAllDayEventSearch()))) &&
                    (searchCriteria.getIsRecurrentSearch() == -1 || ( event.getIsRecurrent() == intToBoolean(searchCriteria.getIsRecurrentSearch())))){
                    returnList.add(event);
                }
            }else{ //OR Case
                // In OR mode a null text field never matches and a flag of -1 never matches, so an
                // event is kept only if at least one non-null field or one tested flag agrees with
                // the criteria.
                if ((event.getSubject() != null &&  event.getSubject().matches(searchCriteria.getSubjectSearchStr())) ||
                    (event.getLocation() != null && event.getLocation().matches(searchCriteria.getLocationSearchStr())) ||
                    (event.getDescription() != null &&  event.getDescription().matches(searchCriteria.getDescriptionSearchStr())) ||
                    (searchCriteria.getIsAllDayEventSearch() != -1 && ( event.getIsAllDayEvent() == intToBoolean(searchCriteria.getIsAllDayEventSearch()))) ||
                    (searchCriteria.getIsRecurrentSearch() != -1 && ( event.getIsRecurrent() == intToBoolean(searchCriteria.getIsRecurrentSearch())))){
                    returnList.add(event);
                }                
            }
        }
        // Events are returned in the order getEvents produced them; an empty range gives an empty
        // list.
        return returnList;        
    }     

    /**
     * Accepts a meeting request in the inbox by issuing a GET with Cmd=accept on the item's .EML
     * URL. resyncFrom is only passed on to the reply mail. Success requires a 302 status; any
     * other status throws ExchangeGeneralException.
     */
    public void acceptMeeting(ExchangeEmailDTO email, String resyncFrom) throws ExchangeGeneralException {
    	String sMethodName = "accept";
    	WebdavResource webDavResource = null;
    
    	try {
    		// The resource is opened on the inbox folder, whose session client carries the
    		// authentication for both accept attempts.
    		webDavResource = ExchangeUtils.getWebdavResource(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL, _formBasedAuth, _blindTrustEnabled, _owaAuthString, _authCookie);
    		HttpClient client = webDavResource.retrieveSessionInstance();
    		// Built with "/" after the prefix, unlike getEvents, so an empty prefix gives a double
    		// slash after the base URL.
    		String inboxUrl = _url + _prefix + "/" + _mailbox + "/" + _inboxFolderName;
    		
    		GetMethod getMethod = new GetMethod();
    		String sReqUri = inboxUrl + "/" + email.getUniqueIdForUrl() + ".EML?Cmd=accept";
            // Only whitespace is percent-encoded; other characters in the id are sent as they are.
            sReqUri = sReqUri.replaceAll("\\s","%20");
    		getMethod.setPath(sReqUri);   
    		int status = client.executeMethod(getMethod);
    		
    		//accept by unique id not found, retry using the subject as item name
    		if (status == 404){
                AppLogger.getLogger().warn("failed get accepting the event using URL: " + sReqUri);
                // The first connection is released before a new GetMethod is built for the second
                // try.
                getMethod.releaseConnection();
                // The fallback item name is the email's subject, with the same whitespace encoding
                // as the first URL.
                sReqUri = inboxUrl + "/" + email.getSubject() + ".EML?Cmd=accept";
                sReqUri = sReqUri.replaceAll("\\s","%20");
                getMethod = new GetMethod(sReqUri);
                AppLogger.getLogger().warn("Trying accepting the event using URL: " + sReqUri);
                status = client.executeMethod(getMethod);    
            }
    		
    		// A successful accept is signalled by a 302 redirect. Any other status fails the accept,
    		// and no reply is mailed.
    		if (status != 302){
    			// Thrown before the mail reply and before releaseConnection, so a failed accept
    			// sends no reply.
    			throw new ExchangeGeneralException(_handlerName + "." + sMethodName + " failed to accept meeting status: " + status);
    		}else{
    			AppLogger.getLogger().info("accept meeting done.");
    		}
    		
    		//Sending accept reply, in case of resync enabled
            if (_resyncOnAccept){
                MeetingMailer mailer = MeetingMailer.getInstance();
                // The reply is sent from _username; a mailer failure propagates out of
                // acceptMeeting.
                mailer.sendAcceptReply(email, resyncFrom, _username);
            }
			getMethod.releaseConnection();
    		
			//After accepting, patch the matching calendar events
			if (patchingEnabled){
                AppLogger.getLogger().info("statring event patching");
                // Matches the compact iCalendar form of dtstart, for example the pattern yyyyMMdd
                // followed by T and HHmmss.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                Date today = new Date();
                Date startDate = null;
                Date endDate = null;    			
                String dtsStart = email.getDtstart();
                
                AppLogger.getLogger().info("accept event patch: dtsStart:" + dtsStart);
                try{
                    // With no dtstart, the window is today plus or minus 2592000000 ms, which is
                    // 30 days of 86400000 ms; the thrown ParseException only jumps to the shared
                    // catch, which keeps these bounds.
                    if (dtsStart == null){
                        AppLogger.getLogger().warn("dtsStart is null");
                        startDate = new Date (today.getTime() - 2592000000L);
                        endDate = new Date (today.getTime() + 2592000000L);
                        throw new ParseException("dtsStart is null", 1);
                    }                     
                    
                    Date meetingStart = sdf.parse(email.getDtstart());
                    // A parsed start gives a window of one day, 86400000 ms, on each side of the
                    // meeting start.
                    startDate = new Date(meetingStart.getTime() -  86400000);
                    endDate = new Date(meetingStart.getTime() +  86400000);    
                    
                }catch (ParseException e){
                    // If a non-null dtstart fails to parse, both bounds stay null, and getEvents
                    // then searches the whole folder without a WHERE clause.
                    AppLogger.getLogger().warn("failed to parse dtsStart:" + dtsStart + " using today date and trying to find events to patch", e);
                }
                AppLogger.getLogger().info("getting events for patch from startDate: " +startDate + " to endDate: " + endDate);
                
                EventSearchCriteria searchCriteria = null;
                try{
                    // Selects events whose subject matches the meeting summary as a whole-string
                    // regex, with any location and description and both flags left untested.
                    searchCriteria = new EventSearchCriteria(email.getMeetingReqSummary() ,".*", ".*" ,-1 ,-1);
                }catch (InvalidSearchCriteriaException e1){
                    AppLogger.getLogger().error(e1);
                }
                ArrayList calendarEvents = null; 
                boolean doPatch = true;
                try {
                    // A search failure is logged and clears doPatch; calendarEvents then stays
                    // null and the loop below is skipped.
                    calendarEvents = searchEvents(startDate , endDate, searchCriteria);
                } catch (ExchangeGeneralException e) {
                    AppLogger.getLogger().warn("failed to get events to patch");
                    doPatch = false;
                }
                
                if (calendarEvents != null){
                    for (int i = 0 ; i < calendarEvents.size() ; i++){
                        ExchangeEventDTO event = (ExchangeEventDTO)calendarEvents.get(i);
                        AppLogger.getLogger().info("patching event: " + event.getUniqueIdForUrl() );
                        // The location is replaced by its string concatenation form, then the
                        // whole event is written back through updateEvent; an update failure
                        // propagates and stops the loop.
                        event.setLocation(event.getLocation() + "");
                        updateEvent(event);
                    }    	                
                }
                if (doPatch){
                    AppLogger.getLogger().info("event patching ended successfully.");
                }else{
                    AppLogger.getLogger().warn("event patching failed.");
                }
			}
    	}catch(URIException e){
            // URI errors go to the shared ExchangeUtils handler instead of being wrapped here.
            ExchangeUtils.handleUriException(e, null);
        } catch (IOException e) {
    		// Other I/O errors are wrapped with the handler and method name; the resource is
    		// closed in every case by the finally block.
    		throw new ExchangeGeneralException( _handlerName + "." + sMethodName + e.getMessage());	
    	} finally {
    		ExchangeUtils.close(webDavResource);
    	}
	}        
    
	
    /*
     * Retrieves events from a calendar folder starting from startDate to endDate.
     * Returns  a collection of ExchangeEventDTO objects. Returns at most batchSize 
     * events.
     */ 
    public ArrayList getEvents(Date startDate, Date endDate, int batchSize) throws ExchangeGeneralException {
        // Closed in the finally block whatever happens.
        WebdavResource wdrCalendar = null;
        String sMethodName = "getEvents";

        HttpClient client = null;	

        int status = 0;
      
        ArrayList returnList = new ArrayList();
        try {
        	
        	AppLogger.getLogger().info("======== get events info start =========");
        	AppLogger.getLogger().info("_url: " + _url);
        	AppLogger.getLogger().info("_prefix: " + _prefix);
        	AppLogger.getLogger().info("_mailbox: " + _mailbox);
        	AppLogger.getLogger().info("_calendarFolderName: " + _calendarFolderName);
        	AppLogger.getLogger().info("_username: " + _username);
        	AppLogger.getLogger().info("_useSSL: " + _useSSL);        	
        	AppLogger.getLogger().info("======== get events info end   =========");

        	wdrCalendar = ExchangeUtils.getWebdavResource(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _formBasedAuth, _blindTrustEnabled, _owaAuthString, _authCookie);        	
            AppLogger.getLogger().info("got wrFolder" );
            client = wdrCalendar.retrieveSessionInstance();
            String prefixStr = "";
            
            // An empty or null prefix adds nothing, so the folder URL becomes base URL, mailbox
            // and folder.
            if ((_prefix != null) && (_prefix.length() > 0)){
        		prefixStr = _prefix +  "/";
    		}
            
            String sFolderUrl = _url +  prefixStr + _mailbox + "/" + _calendarFolderName;
            // Only whitespace is encoded, so a folder name with spaces still forms a valid URL for
            // the SEARCH and the FROM clause.
            sFolderUrl = sFolderUrl.replaceAll("\\s","%20");
            String sQuery  = "";

            // The range bounds are converted with the handler's timezone, as updateEvent converts
            // the event dates, before they are formatted into the query.
            if (startDate != null)
            	startDate = DateUtils.fromTimeZone(startDate, _timezone);
            if (endDate != null)
            	endDate = DateUtils.fromTimeZone(endDate, _timezone);
            
            // The SQL is embedded in XML, so the comparison signs below are written as &gt; and
            // &lt; entities.
            sQuery   =  "<?xml version=\"1.0\"?>" +
			            "<D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\">" +
			            "<D:sql>SELECT " +
			            "\"DAV:uid\" " +
			            "FROM " + "\"" + sFolderUrl + "\"";
            // select events overlapping the range: ending after its start and starting before its end
            if((startDate != null) || (endDate != null) ){
                // With both bounds the clause reads dtend at or after the start AND dtstart at or
                // before the end; with one bound only that half is written, and with none there is
                // no WHERE.
                sQuery = sQuery + " WHERE";

                if (startDate != null)
                   sQuery = sQuery + " \"urn:schemas:calendar:dtend\"&gt;=" + "'" + ExchangeUtils.formatQueryDate(startDate) + "'";
                if (endDate != null){
                    if(startDate != null)
                        sQuery = sQuery + " AND";
                    sQuery = sQuery + " \"urn:schemas:calendar:dtstart\"&lt;=" + "'" + ExchangeUtils.formatQueryDate(endDate) + "'";
                }
            }
            
            sQuery += "</D:sql></D:searchrequest>";
            
            AppLogger.getLogger().debug("sQuery: " + sQuery);	
            AppLogger.getLogger().info("sFolderUrl: " + sFolderUrl);

            // The request goes to the folder URL, the same URL quoted in the FROM clause.
            SearchMethod searchMethod = new SearchMethod(sFolderUrl, sQuery);    
			// Range rows are zero-based and inclusive, so batchSize-1 limits the result to batchSize
			// rows. For example, 50 gives "rows=0-49".
			searchMethod.addRequestHeader("Range","rows=0-" + (batchSize-1));			
            status = client.executeMethod(searchMethod);
            // A failing SEARCH status is handled by ExchangeUtils.checkStatus before any result is
            // read.
            ExchangeUtils.checkStatus(status, null);        	

            Enumeration resultsEnumer = searchMethod.getAllResponseURLs();
            int i = 0;
            
            String sEventUrl = null;
            // Each response URL costs one extra property request, so a batch of 50 hits makes 51
            // round trips in total.
            while(resultsEnumer!=null && resultsEnumer.hasMoreElements()){
            	sEventUrl = (String)resultsEnumer.nextElement();
            	// Counts every URL returned, including those whose properties could not be read,
            	// so the logged total can exceed the list size.
            	i++;

                // The property names fetched for each event; mapToEvent reads them back under
                // prefixed keys such as f:dtend and d:subject.
                Vector pv = new Vector();
                pv.add("urn:schemas:httpmail:subject");
                pv.add("urn:schemas:mailheader:to");
                pv.add("urn:schemas:mailheader:cc");
                pv.add("urn:schemas:mailheader:bcc");
                pv.add("urn:schemas:calendar:location");
                pv.add("urn:schemas:calendar:alldayevent");
                pv.add("urn:schemas:calendar:dtstart");
                pv.add("urn:schemas:calendar:dtend");
                pv.add("urn:schemas:calendar:busystatus");
                pv.add("urn:schemas:calendar:organizer");
                pv.add("urn:schemas:httpmail:textdescription");
                pv.add("urn:schemas:httpmail:importance");
                pv.add("urn:schemas:httpmail:priority");
            	HashMap results = null;
                    
            	AppLogger.getLogger().debug("sEventUrl: " + sEventUrl);
				try {
					// The item URL is encoded by ExchangeUtils.encodeUrl before the property
					// request.
					results = ExchangeUtils.getProperties(client, ExchangeUtils.encodeUrl(sEventUrl), pv);					
				} catch(HttpException ex) {
					// A failure on one event is logged and leaves results null, so that event is
					// skipped and the loop continues.
					AppLogger.getLogger().warn(ex.getMessage(), ex);
				} catch(IOException ex) {
					AppLogger.getLogger().warn(ex.getMessage(), ex);                         
				} catch(ExchangeGeneralException ex) {
					AppLogger.getLogger().warn(ex.getMessage(), ex); 
				}     
            	
				if (results != null){
					ExchangeEventDTO exchangeEvent = mapToEvent(results);			                
	            	AppLogger.getLogger().debug("sEventUrl: " + sEventUrl);
	            	// The id comes from the URL rather than from a property, which is why
	            	// extractUniqueId depends on _calendarFolderName.
	            	String eventUniqueID = extractUniqueId(sEventUrl);
	            	exchangeEvent.setUniqueIdForUrl(eventUniqueID);
	            	// Recurrence is inferred from the id's last dash-separated segment, not read
	            	// from the server.
	            	exchangeEvent.setIsRecurrent(isRecurrent(exchangeEvent.getUniqueIdForUrl(), exchangeEvent.getSubject()));
                    exchangeEvent.setTimezone(_timezone);
	            	AppLogger.getLogger().debug("exchangeEvent.setIsRecurrent ok.");
	            	returnList.add(exchangeEvent);
		        }                	
            }
           AppLogger.getLogger().debug("found " + i + " events ");
        }catch(URIException e){
            ExchangeUtils.handleUriException(e, null);
        } catch (IOException e) {
    		throw new ExchangeGeneralException( _handlerName + "." + sMethodName + e.getMessage());	
    	} finally {
    		ExchangeUtils.close(wdrCalendar);
    	}
      // Reached with a partial or empty list when URI errors are handled without throwing.
      return returnList;
    }
    
    
	/*
     * Update event of an existing event
     */      
    public void updateEvent(ExchangeEventDTO exchangeEvent) throws ExchangeGeneralException {
        // Writes the event's location, dates, all-day flag, subject, importance, description, busy
        // status and message class onto the existing item named by its unique id, using one
        // PROPPATCH. In address mode 1 it also writes to and cc.
        WebdavResource wdrCalendar = null;
        String sMethodName = "updateEvent";
        Date fgmtStartDate = null;
        Date fgmtEndDate = null;
        HttpClient client;
        
        
        if (exchangeEvent.getStartDate() != null){
            // The unshifted start is stored on the event before any conversion, so callers can
            // still read the value they supplied.
            exchangeEvent.setStartDateNoTzShift(new Date(exchangeEvent.getStartDate().getTime()));
            if (!exchangeEvent.getIsAllDayEvent()){
                // Timed events are converted with _timezone; all-day events keep their dates and
                // are formatted with the timezone further down.
                fgmtStartDate = DateUtils.fromTimeZone( exchangeEvent.getStartDate() , _timezone);
            }else{
                fgmtStartDate = exchangeEvent.getStartDate();
            }
        }        
        //set End Date
        if (exchangeEvent.getEndDate() != null) {
        	exchangeEvent.setEndDateNoTzShift(new Date(exchangeEvent.getEndDate().getTime()));
            if (!exchangeEvent.getIsAllDayEvent()){
                fgmtEndDate = DateUtils.fromTimeZone(exchangeEvent.getEndDate(),_timezone);                
            }else{
                fgmtEndDate = exchangeEvent.getEndDate();
            }
        }

		// Applied before the formatted values are read, so the shift can affect
		// getFormattedStartDate and the others.
		if (_allDayEventTimeShift != null){
			exchangeEvent.setAllDayEventTimeShiftGMTString(_allDayEventTimeShift);
		}
        
        int status = 0;
        
        try {
            wdrCalendar = ExchangeUtils.getWebdavResource(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _formBasedAuth, _blindTrustEnabled, _owaAuthString, _authCookie);
            client = wdrCalendar.retrieveSessionInstance();
            String prefixStr = "" ;
            
            
            if ((_prefix != null) && (_prefix.length() > 0)){
                prefixStr = _prefix + "/";
            }
            
            String sFolderUrl = _url + prefixStr + _mailbox + "/" + _calendarFolderName;
            sFolderUrl = sFolderUrl.replaceAll("\\s","%20");
            
            
            // The id is appended as it stands; only the folder part had its spaces encoded.
            String sEventUrl = sFolderUrl + "/" + exchangeEvent.getUniqueIdForUrl() + ".EML";
            
            // Curly braces in ids are percent-encoded as %7B and %7D, since the id is placed
            // directly in the path.
            sEventUrl = sEventUrl.replaceAll("\\Q{\\E","%7B");
            sEventUrl = sEventUrl.replaceAll("\\Q}\\E","%7D");
            
            
            AppLogger.getLogger().debug("eventUrl: " + sEventUrl);
            PropPatchMethod patchMethod = new PropPatchMethod(sEventUrl);
            
            //set timezone
            if (_timezone != null){
                // A null _timezone leaves the event's own timezone unchanged.
                exchangeEvent.setTimezone(_timezone);
            }
            
            // Text values are escaped with TextUtils.escapeValue before being placed in the
            // request XML.
            patchMethod.addProperty( "location", TextUtils.escapeValue(exchangeEvent.getLocation()), "c","urn:schemas:calendar:");
	        
            String sStartDateToUpdate = null;
            
            //Set start date
            if (exchangeEvent.getIsAllDayEvent()){
            	sStartDateToUpdate = ExchangeUtils.formatAllDayStartDate(fgmtStartDate, _timezone);
            }else{
            	sStartDateToUpdate = ExchangeUtils.formatEventDate(fgmtStartDate);
            }     
            
            // dtstart is written only when the event's formatted start is non-empty, so an event
            // without a start keeps the server's value.
            if (!exchangeEvent.getFormattedStartDate().equals("")){
                patchMethod.addRawProperty("<c:dtstart xmlns:c=\"urn:schemas:calendar:\" dt:dt=\"dateTime.tz\" xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">"
                        + sStartDateToUpdate + "</c:dtstart>");
            }
            
            //Set end date
            String sEndDateToUpdate = null;
	        
            if (exchangeEvent.getIsAllDayEvent()){
				
	        	// For all-day events the stored end is derived from the span between the unshifted
	        	// start and end.
	        	long eventSpan = fgmtEndDate.getTime() - fgmtStartDate.getTime();
				long m24Hours  = 86400000L;

				// A span of up to 24 hours is a single-day event, so the end is formatted from the
				// start date. Longer spans take the end minus one hour; an event running from
				// midnight to midnight two days later becomes a day-two 23:00 value before
				// formatting, which keeps it on the last day.
				if (eventSpan <= m24Hours){
	        		sEndDateToUpdate = ExchangeUtils.formatAllDayEndDate(fgmtStartDate, _timezone);	        		            		   	
	            }else{
					Date fgmtRemove1Hour = new Date(fgmtEndDate.getTime() - 3600 * 1000);                   
	            	sEndDateToUpdate = ExchangeUtils.formatAllDayEndDate(fgmtRemove1Hour, _timezone);
	            }
        	}else{
        		sEndDateToUpdate = ExchangeUtils.formatEventDate(fgmtEndDate);
        	}        

            // As with dtstart, dtend is written only when the formatted end is non-empty.
            if (!exchangeEvent.getFormattedEndDate().equals("")){
                patchMethod.addRawProperty("<c:dtend xmlns:c=\"urn:schemas:calendar:\" dt:dt=\"dateTime.tz\" xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">"
                        + sEndDateToUpdate + "</c:dtend>");
            }
	        
            // The all-day flag is always written, taking its value from getFormattedAllDayEvent.
            patchMethod.addRawProperty("<c:alldayevent xmlns:c=\"urn:schemas:calendar:\" dt:dt=\"boolean\" xmlns:dt=\"urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/\">"
                    + exchangeEvent.getFormattedAllDayEvent() + "</c:alldayevent>");
            patchMethod.addProperty( "subject", TextUtils.escapeValue(exchangeEvent.getSubject()), "m", "urn:schemas:httpmail:");
            patchMethod.addProperty( "importance", Integer.toString(exchangeEvent.getImportance()), "m", "urn:schemas:httpmail:");
            
            if (_addressMode == 1){
                String sTo = exchangeEvent.getToEmailAsStr();
                String sCc = exchangeEvent.getCcEmailAsStr();
                
                if(sTo != null && !sTo.equals("")){
                    // setProperty is used here, while the other fields use addProperty; both add
                    // to the same PROPPATCH.
                    patchMethod.setProperty( "to", sTo,"e","urn:schemas:mailheader:");
                }
                if(sCc != null && !sCc.equals("")){
                    patchMethod.setProperty( "cc", sCc, "e","urn:schemas:mailheader:");
                }
            }   	        
            patchMethod.addProperty( "textdescription", TextUtils.escapeValue(exchangeEvent.getDescription()), "m", "urn:schemas:httpmail:");
            patchMethod.addProperty( "busystatus", TextUtils.escapeValue(exchangeEvent.getBusyStatus()), "c","urn:schemas:calendar:");
            // Forces the item class to an appointment on every update.
            patchMethod.addProperty( "outlookmessageclass", "IPM.Appointment", "e", "http://schemas.microsoft.com/exchange/");
                    
	        status = client.executeMethod(patchMethod);
	        // Any failing status is reported through ExchangeUtils.checkStatus.
	        ExchangeUtils.checkStatus(status, null);
        }catch(URIException e){
            ExchangeUtils.handleUriException(e, null);
        } catch (IOException e) {
            throw new ExchangeGeneralException( _handlerName + "." + sMethodName + e.getMessage());	
        } finally {
            ExchangeUtils.close(wdrCalendar);
        }
    } 
    
    
    /*
     * Extracts the unique id.
     */     
    private String extractUniqueId(String eventUrl){
    	//split on the calendar folder name, the id follows it
    	String[] splitted = eventUrl.split(_calendarFolderName.replaceAll("\\s","%20"));
    	String eventUniqueID = null;
        
    	if( splitted.length > 1 ){
    		// Takes the piece after the folder name, lowercases it, cuts it at .eml and drops the
    		// leading slash. For a URL ending in /Calendar/Ab-12.EML with folder Calendar this
    		// gives "ab-12". The id is returned lowercased.
    		eventUniqueID = splitted[1].toLowerCase().split("\\.eml")[0].substring(1);
    		AppLogger.getLogger().debug("uniqueID: " + eventUniqueID);	
    	} else {
    		// When the folder name is not in the URL, null is returned and the event gets a null
    		// id.
    		AppLogger.getLogger().error("eventUniqueID is null");
    	}
        
        return eventUniqueID;
    }
    

    /*
     * Is reccurent event.
     */     
    private boolean isRecurrent(String uniqueId, String subject){
    	String tempUniqueID;
        
    	// Only the part after the last dash is tested; an id with no dash is tested whole.
    	String[] splitted = uniqueId.split("-");        
        boolean _isRecEvent = false;
        
        if (splitted.length > 0){
		tempUniqueID = splitted[splitted.length - 1];
		if ( tempUniqueID != null){
			try { 
				// An id ending in an int-sized integer such as "ab-12" counts as recurrent;
				// "ab-cd", or digits too large for an int, do not.
				Integer.parseInt(tempUniqueID);
			    _isRecEvent = true;
			} catch (NumberFormatException nfe) {           
			}               
		}
        }
		AppLogger.getLogger().debug("isRecurrentEvent: " + _isRecEvent + " ok");
        return _isRecEvent;        
    }
    
    
    /*
     * Converts int to boolean.
     */ 
    private boolean intToBoolean(int value){
        // Only 0 gives false; 1 and every other value, -1 included, give true.
        if(value == 0 ){
            return false;	
        }else if(value == 1){
            return true;	
        }
        return true;	
    }    
       

    /*
     * Deletes an event given its unique ID. When _username and _mailbox 
     * properties are different the user ,who is executing this method, has no 
     * moving to deleted items removal type but a regular delete method. When 
     * _username and _mailbox are the same we try to move the item to deleted 
     * items and if it fails code ( 401 Unathorized ) we try deletion.
     */     
    public void deleteEvent(String uniqueID) throws ExchangeGeneralException {        
		// Stays -1 only if no method runs, which the paths below do not allow once the try is
		// entered.
		int status = -1;
		
		// If getting the resource fails, the delete fails with it.
		WebdavResource wdrCalendar = ExchangeUtils.getWebdavResource(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _formBasedAuth, _blindTrustEnabled, _owaAuthString, _authCookie);
		
		// Both URLs are built with "/" after _prefix regardless of whether it is empty.
		String itemLocationURL = _url + 
								 _prefix + "/" +
		                         _mailbox+ "/" +
		           			     _calendarFolderName + "/" +
		    					 uniqueID + ".EML"; 					
		   
		String itemDestinationURL = _url + 
								    _prefix + "/" +
		                            _mailbox+ "/" +
		         			        _deletedFolderName + "/";  
		
		// The base location starts with "/" and has no host, unlike the two full URLs above.
		String baseLocation = "/" + _prefix + "/" +
	                               _mailbox + "/" +
	    			               _calendarFolderName;

		try {     
		   // A user working in their own mailbox moves the item into the deleted-items folder; for
		   // any other mailbox the item is deleted outright.
		   if (_username.equals(_mailbox)){
			  
			   AppLogger.getLogger().debug("baseLocation: " + baseLocation);   
			   AppLogger.getLogger().debug("itemDestinationURL: " + itemDestinationURL);	
			   AppLogger.getLogger().debug("itemLocationURL: " + itemLocationURL);	
			   
			   MoveItemMethod moveMethod = new MoveItemMethod( baseLocation, itemLocationURL, itemDestinationURL);
			   moveMethod.setPollInterval(_batchSize);
			   moveMethod.setWaitSeconds(_batchRetryCount);
			   AppLogger.getLogger().debug("BMoveMethod constructor finished");        	
	
			   HttpClient client = wdrCalendar.retrieveSessionInstance();
			   
			   client.executeMethod(moveMethod);
			   AppLogger.getLogger().debug("BMoveMethod execute finished");        	
			   
			   status  = moveMethod.getStatusCode();
			   // Only a 401 on the move falls back to a plain delete; other move statuses go
			   // straight to checkStatus.
			   if (status == 401){
					AppLogger.getLogger().warn("failed move trying delete");
					//delete item using normal method
					AppLogger.getLogger().warn("trying delete");    	
					DeleteItemMethod deleteMethod = new DeleteItemMethod(itemLocationURL);
					client.executeMethod(deleteMethod);
					
					status = deleteMethod.getStatusCode();
			   } 
		   } else{
			   
			   AppLogger.getLogger().info("_username and MailboxName are diffrent, using delete method not moving to deleted items.");    	
			   DeleteItemMethod deleteMethod = new DeleteItemMethod(itemLocationURL);
			   wdrCalendar.retrieveSessionInstance().executeMethod(deleteMethod);
			   
			   status = deleteMethod.getStatusCode();
		   }
		   
		   AppLogger.getLogger().debug("getStatusCode finished");   		
		   AppLogger.getLogger().debug("Delete Status code: " + status);   		

		   // The status of whichever method ran last decides success or failure.
		   ExchangeUtils.checkStatus(status, null);
		} catch(HttpRecoverableException ex) {
			throw new ExchangeGeneralException( _handlerName + ".deleteEvent " + ex.getMessage(), ex);
		} catch(HttpException ex) {
			throw new ExchangeGeneralException( _handlerName + ".deleteEvent " + ex.getMessage(), ex);
		} catch(IOException ex) {
			// This timeout message means no response was received. It is logged as a warning;
			// any other failure fails the delete.
			if ("ParseResponseTimeOut".equals(ex.getMessage())){
				AppLogger.getLogger().warn("No Exchange response for delete action.");
			}else{
				throw new ExchangeGeneralException( _handlerName + ".deleteEvent " + ex.getMessage(), ex);
			}
		} finally {
			ExchangeUtils.close(wdrCalendar);
		}
    }

	public void setBatchRetryCount( int batchRetryCount ){
		_batchRetryCount  = batchRetryCount;   	
    }
   
    /**
     * Changing the folder also changes how extractUniqueId cuts ids out of later result URLs.
     */
    public void setCalendarFolderName( String calendarFolderName ){
    	_calendarFolderName  = calendarFolderName;   	
    }
   
	public void setBatchSize( int batchSize ){
		_batchSize  = batchSize;   	
	}

	public void setAllDayEventTimeShift( String allDayEventTimeShift ){
		_allDayEventTimeShift  = allDayEventTimeShift;   	
	}        	

	/*
     * Map results returned from a getEvents call to a ExchangeEventDTO.
     */    
	ExchangeEventDTO mapToEvent(HashMap result) {
		
		ExchangeEventDTO exchangeEvent = new ExchangeEventDTO(); 
	
    	//set end date
    	Date sourceEndDate = ExchangeUtils.parseDate(result.get("f:dtend").toString());        	 

    	// With no timezone the dates are kept as parsed; otherwise the timezone offset is added,
    	// the reverse of the conversion done by getEvents and updateEvent.
    	if (_timezone == null) {
    		// no timezone: keep the date as returned
    		AppLogger.getLogger().debug("not correcting end date, setting as: " + sourceEndDate );
    		exchangeEvent.setEndDate(sourceEndDate);
    	} else{
    		Date destEndDate = DateUtils.addTimeZoneOffset(sourceEndDate, _timezone);
    		exchangeEvent.setEndDate(destEndDate);
    	}
    	
    	AppLogger.getLogger().debug("exchangeEvent.setEndDate ok");
        
        //set subject
        exchangeEvent.setSubject(result.get("d:subject").toString());
        AppLogger.getLogger().debug("exchangeEvent.setSubject ok");
        
        Object toListObj = result.get("e:to");
    	AppLogger.getLogger().debug("to list: " + toListObj);
    	
        String toList = null;
        if (toListObj != null){
        	toList = toListObj.toString();
        	// An empty to header adds no attendees; non-empty entries become required attendees.
        	if (!toList.equals(""))
        		addAttendees(exchangeEvent, toList, ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);          	
    	}
        

        Object ccListObj = result.get("e:cc");
    	AppLogger.getLogger().debug("to list: " + ccListObj);
    	
        String ccList = null;
        if (ccListObj != null){
        	ccList = ccListObj.toString();
        	// Cc entries become optional attendees, added to the same list as the to entries
        	// through addTo.
        	if (!ccList.equals(""))
        		addAttendees(exchangeEvent, ccList, ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);          	
    	}
        
        //set location
        exchangeEvent.setLocation(result.get("f:location").toString());
        AppLogger.getLogger().debug("exchangeEvent.setLocation ok");
        
        
        //set description
        exchangeEvent.setDescription(result.get("d:textdescription").toString());
        AppLogger.getLogger().debug("exchangeEvent.setDescription ok");
        
        //set all day event
        if (result.get("f:alldayevent").toString().equals("1")){
            exchangeEvent.setIsAllDayEvent(true);	
        }
        AppLogger.getLogger().debug("exchangeEvent.setIsAllDayEvent ok");
        
        // set importance
        int importance = 1;
        // Importance defaults to 1 when its value is not an integer.
        try{
            String importanceStr = result.get("d:importance").toString();
            importance = Integer.parseInt(importanceStr);
        }catch (NumberFormatException nfe){
            AppLogger.getLogger().warn("cant parse importance integer setting to 1.");
        }
        exchangeEvent.setImportance(importance);
        
        // set priority
        int priority = 5;
        try{        
            // Priority defaults to 5 when absent or not an integer.
            if (result.get("d:priority") != null){
                priority = Integer.parseInt(result.get("d:priority").toString());                
            }
        }catch (NumberFormatException nfe){
            AppLogger.getLogger().warn("cant parse priority integer setting to 5.");	
        }
        exchangeEvent.setPriority(priority);
        AppLogger.getLogger().debug("exchangeEvent.setPriority ok.");                
          
        //set start date
        Date sourceStartDate = ExchangeUtils.parseDate(result.get("f:dtstart").toString());
        
        //set busy status
        AppLogger.getLogger().debug("busystatus:" + result.get("f:busystatus"));
        exchangeEvent.setBusyStatus(result.get("f:busystatus").toString());
        
        //set organizer
        Object organizerObj = result.get("f:organizer");
        // The organizer is optional; without it the DTO's organizer is left unset.
        if (organizerObj !=  null){
        	AppLogger.getLogger().debug("organizer:" + organizerObj);
        	exchangeEvent.setOrganizer(organizerObj.toString());
        }

        // The start date gets the same timezone handling as the end date above.
        if (_timezone == null) {
        	AppLogger.getLogger().debug("not correcting start date, setting as: " + sourceStartDate );
        	exchangeEvent.setStartDate(sourceStartDate); 
        }else{
        	Date destStartDate = DateUtils.addTimeZoneOffset(sourceStartDate, _timezone);
        	exchangeEvent.setStartDate(destStartDate); 
        }
		AppLogger.getLogger().debug("exchangeEvent.setStartDate ok.");                

        return exchangeEvent;
    }
    
	/**
	 * Gets the free/busy data of an attendee between two dates.
	 * 
	 * @param startDate Start of the period
	 * @param endDate End of the period
	 * @param availbaleInterval Size in minutes of each free/busy slot
	 * @param attendee Attendee whose email address is queried
	 * 
	 * @return user availability for the calendar slots, starting from startDate
	 */
	public UserAvailabilityData getUserAvailabilityData(Date startDate, Date endDate, int availbaleInterval, ExchangeEventAttendeeDTO attendee) throws ExchangeGeneralException {
		// A null attendee or a null address throws at the end instead of sending a request.
		if (attendee != null && attendee.getEmailAddr() !=  null) {
			String sMethodName = "getUserAvailabilityData";
			String sGetResponseString = "";
			WebdavResource resource = null;
				
			try {
	    		resource = ExchangeUtils.getWebdavResource(_url, _prefix, _mailbox, _inboxFolderName, _username, _password, _useSSL, _formBasedAuth, _blindTrustEnabled, _owaAuthString, _authCookie);
	    		HttpClient client = resource.retrieveSessionInstance();
	    		GetMethod getMethod = new GetMethod();
				// Both bounds are formatted in the JVM default timezone by formatDate, with no
				// conversion to _timezone.
				String eventDateBeginStr = formatDate(startDate);
				String eventDateEndStr = formatDate(endDate);
	    		
	    		// The free/busy path is fixed at /public/ on the session's host, whatever the
	    		// configured mailbox, and the address is URL-encoded as UTF-8 behind an SMTP:
	    		// prefix.
	    		getMethod.setPath("/public/?Cmd=freebusy&start="+eventDateBeginStr+"&end="+eventDateEndStr+"&interval="+availbaleInterval+"&u=SMTP:"+(attendee!=null?URLEncoder.encode(attendee.getEmailAddr(), "UTF-8"):""));
	    		getMethod.addRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; .NET CLR 1.1.4322)");
	    		client.executeMethod(getMethod);
	    		sGetResponseString = getMethod.getResponseBodyAsString();
	    		// The response body is read before releaseConnection, which must come after it.
	    		AppLogger.getLogger().debug("getUserAvailabilityData: getMethod: response: " + sGetResponseString);    		    		
				getMethod.releaseConnection();
	    	
			} catch(URIException ex) {
				ExchangeUtils.handleUriException(ex, null);
        	} catch(IOException ex) {
        		throw new ExchangeGeneralException( _handlerName + "." + sMethodName + ex.getMessage());	
        	} finally {
        		ExchangeUtils.close(resource);
        	}
        	//parsing response string
        	UserAvailabilityData toReturn = new UserAvailabilityData();
        	toReturn.setStartDate(startDate);
        	toReturn.setEndDate(endDate);
        	toReturn.setIntervalMins(availbaleInterval);
        	
			Document responseDocument = null;
        	try {
				// Every element below is looked up in the root element's namespace, so the
				// response must use one namespace throughout.
				responseDocument = XmlUtils.toJdomDocument(XmlUtils.parseXml(sGetResponseString).getOwnerDocument());
				Namespace postCalNamespace = responseDocument.getRootElement().getNamespace();
				Element parentElement = responseDocument.getRootElement().getChild("recipients", postCalNamespace);

				// A missing recipients element makes getChildren fail here rather than returning
				// an empty list.
				List fbList = parentElement.getChildren("item",postCalNamespace);
				for(final Iterator it = fbList.iterator(); it.hasNext();) {
					final Element itemElement = (Element) it.next();
					// take the free/busy data of the item whose email matches the attendee
					if (itemElement.getChild("email",postCalNamespace) != null &&
						itemElement.getChild("email",postCalNamespace).getText().equals(attendee.getEmailAddr())) {
						toReturn.setSchedulingDataStr(itemElement.getChild( "fbdata", postCalNamespace ).getText());
					}
				}
			} catch(JDOMException ex) {
				throw new ExchangeGeneralException("Problem while parsing result for get availability: " + ex.getMessage());
			} catch(IOException ex) {
				throw new ExchangeGeneralException("Problem while parsing result for get availability: " + ex.getMessage());
			} 
			return toReturn;
		} else {
			throw new ExchangeGeneralException("Attendee or attendee email address is null, please supply attendee with a valid email address for getUserAvailabilityData to work properly");			
		}
	}
	
	/**
	 * A new SimpleDateFormat is made for each call, so no formatter is shared between callers.
	 */
	public String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return sdf.format(date);
	}	
	
	/**
	 * Fetches one event's properties by its unique id and builds the DTO the same way getEvents
	 * does; returns null when the properties cannot be read.
	 */
	public ExchangeEventDTO getEventById(String uid) throws ExchangeGeneralException{
       ExchangeEventDTO exchangeEvent = null;

       String sMethodName = "getEventById";

       HttpClient client = null;
       String sEventUrl = null;
       WebdavResource resource = null;

		try {
			resource = ExchangeUtils.getWebdavResource(_url, _prefix, _mailbox, _calendarFolderName, _username, _password, _useSSL, _formBasedAuth, _blindTrustEnabled, _owaAuthString, _authCookie);
			client = resource.retrieveSessionInstance();

			String prefixStr = "" ;
			// The URL is built as in getEvents, with spaces encoded after the id is added, so
			// spaces in the id are encoded too.
			if ((_prefix != null) && (_prefix.length() > 0)){
				prefixStr = _prefix + "/";
			}
			
			String sFolderUrl = _url + prefixStr + _mailbox + "/" + _calendarFolderName;
			sEventUrl = sFolderUrl + "/" + uid + ".EML";     
			sEventUrl = sEventUrl.replaceAll("\\s","%20");
			
		} catch(URIException ex) {
	       	ExchangeUtils.handleUriException(ex, null);
			} catch(IOException ex) {
		       throw new ExchangeGeneralException( _handlerName + "." + sMethodName + ex.getMessage());	
		   }
		
       HashMap results = null;
       Vector pv = new Vector();
       pv.add("urn:schemas:httpmail:subject");
       pv.add("urn:schemas:mailheader:to");
       pv.add("urn:schemas:mailheader:cc");
       pv.add("urn:schemas:mailheader:bcc");
       pv.add("urn:schemas:calendar:location");
       pv.add("urn:schemas:calendar:alldayevent");
       pv.add("urn:schemas:calendar:dtstart");
       pv.add("urn:schemas:calendar:dtend");
       pv.add("urn:schemas:calendar:busystatus");
       pv.add("urn:schemas:calendar:organizer");
       pv.add("urn:schemas:httpmail:textdescription");
       pv.add("urn:schemas:httpmail:importance");
       pv.add("urn:schemas:httpmail:priority");
       
		// Property-read failures are logged rather than thrown, and the resource is closed here,
		// after the only request that uses it.
		try {
			String requestUrl = ExchangeUtils.encodeUrl(sEventUrl);
			AppLogger.getLogger().debug(requestUrl);
			results = ExchangeUtils.getProperties(client, requestUrl, pv);
		} catch(HttpException ex) {
			AppLogger.getLogger().warn(ex.getMessage(), ex);
		} catch(IOException ex) {
			AppLogger.getLogger().warn(ex.getMessage(), ex);                         
		} catch(ExchangeGeneralException ex) {
			AppLogger.getLogger().warn(ex.getMessage(), ex); 
		} finally {
			ExchangeUtils.close(resource);
		}     
           
       if(results != null){
			exchangeEvent = mapToEvent(results);			                
           	AppLogger.getLogger().debug("sEventUrl: " + sEventUrl);
           	// The id is cut back out of the URL just built, so it comes back lowercased even if
           	// uid was not.
           	String eventUniqueID = extractUniqueId(sEventUrl);
           	exchangeEvent.setUniqueIdForUrl(eventUniqueID);
           	exchangeEvent.setIsRecurrent(isRecurrent(exchangeEvent.getUniqueIdForUrl(), exchangeEvent.getSubject()));
           	exchangeEvent.setTimezone(_timezone);
           	AppLogger.getLogger().debug("exchangeEvent.setIsRecurrent ok.");
			}                	
       
      return exchangeEvent;
		}
	
    /**
     * Mails the event as a meeting request to a list of addresses, sending it from the given
     * sender. The event is changed in place: its sender is replaced and its to list is cleared and
     * rebuilt.
     */
    public void forwardEvent(String emailAddresses,  int addrType,   String from, ExchangeEventDTO event, String msgText,  String subjectPrefix) throws ExchangeGeneralException{
        _meetingCategory = subjectPrefix;
        MeetingMailer mailer = MeetingMailer.getInstance();
        ExchangeEventAttendeeDTO organizer = new ExchangeEventAttendeeDTO();
        organizer.setEmailAddr(from);
        event.setFrom(organizer);
        if (event.getTo() != null)
            event.getTo().clear();
        // Addresses may be separated by commas or semicolons and are trimmed; each gets the same
        // addrType.
        String[] addresses = emailAddresses.split("[,;]");
        for (int i = 0; i < addresses.length; i++) {
            ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
            attendee.setEmailAddr(addresses[i].trim());
            attendee.setType(addrType);
            event.addTo(attendee);
        }
		mailer.sendMeetingRequest2(_url.split("/")[2].split(":")[0], Integer.parseInt(System.getProperty("mail.smtp.port", "25")), _password, event, _timezone, null, msgText, subjectPrefix);
	}
    
    private void addAttendees(ExchangeEventDTO exchangeEvent, String attendeeList, int type) {
		// Splitting on ">," removes the closing bracket from every entry but the last, so the loop
		// below restores it. A list of two bracketed addresses separated by a comma gives a first
		// entry that is trimmed and gets its bracket back, and a second that already ends with the
		// bracket and keeps its leading space.
		String[] attendeeEntries = attendeeList.split(">,");
		
		for (int i = 0 ; i < attendeeEntries.length ; i++) {
			if (!attendeeEntries[i].endsWith(">")){
				attendeeEntries[i] = attendeeEntries[i].trim().concat(">");		
			}
		}
		
		for (int i = 0 ; i < attendeeEntries.length ; i++) {
		    ExchangeEventAttendeeDTO attendee = new ExchangeEventAttendeeDTO();
		    // Each entry is handed whole to the DTO, which takes the display name and address from
		    // it.
		    attendee.setDisplayNameAndEmailStr(attendeeEntries[i]);
		    attendee.setType(type);

		    // Each attendee goes into the event's to list, whatever its type.
		    exchangeEvent.addTo(attendee);	
		}		
    }
    
    /**
     * Runs addAttendees on a sample list of two entries with the empty constructor; no server is
     * contacted.
     */
    public static void main(String[] args){
		CalendarHandler ch = new CalendarHandler();
    	String  attendeeStr = "=?utf-8?B?Um9kcsOtZ3VleiBNb3Jlbm8sIERhdmlk?= <user.one@mail.example>, <user.two@mail.example >";
    	ch.addAttendees(new ExchangeEventDTO(), attendeeStr, ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
    }
    
    public void setResyncOnAccept(boolean resyncOnAccept) {
    	_resyncOnAccept = resyncOnAccept;
    }

	/**
	 * Passed to every later resource created by this handler.
	 */
	public void setAuthCookie(String _authCookie) {
		this._authCookie = _authCookie;
	}

	public void setOwaAuthString(String owaAuthString) {
		_owaAuthString = owaAuthString;
	}
	
	public void setFormBasedAuth(boolean formBasedAuth) {
		_formBasedAuth = formBasedAuth;
	}

	public void setBlindTrustEnabled(boolean blindTrust) {
		_blindTrustEnabled = blindTrust;
	}
}
