/*
 * Reads, creates and updates calendar items on an Exchange server by posting SOAP XML to the EWS
 * endpoint under baseUrl. Each public operation gets an HttpClient from ExchangeSessionFactory
 * using the inherited connection settings plus impersonatedUser, posts one request, and treats any
 * status other than 200 as a failure. Responses are read with DOM: parseEvents turns each child of
 * the Items node into a name-to-text map, and toEventDTO copies known keys into an
 * ExchangeEventDTO; getEvent also reads attendees and the organizer. Requests are built as strings
 * with user values passed through escapeXml, and outgoing dates go through DateUtils.fromTimeZone
 * before formatting.
 */
package jec.exchange.calendar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.dto.AttendeeList;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.exchange.BaseEmailService;
import jec.exchange.EwsRequestBuilder;
import jec.framework.util.ExchangeSessionFactory;
import jec.framework.util.XmlUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;
import jec.utils.DateUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExchangeEventService extends BaseEmailService
{
	/**
	 * Taken from the constructor's loginUser and passed to every getHttpClient call, so all
	 * requests run for this user.
	 */
	private String impersonatedUser;

	public ExchangeEventService(String baseUrl, String host, String userName,
			String password, String mailbox, boolean useSsl, String domain, String loginUser)
	{
		super(baseUrl, host, userName, password, mailbox, useSsl, domain);
		this.impersonatedUser = loginUser;
	}
    
    /**
     * Looks for t:Items first and falls back to m:Items; if findNode returns null for both,
     * getChildNodes throws a NullPointerException. Each child of Items becomes one map and one
     * DTO, in document order. Within an item, every child's node name maps to its text content, so
     * a repeated name keeps only the last value.
     */
    private ArrayList parseEvents(String respXML) {
    	
    	ArrayList msgList = new ArrayList();
		Element root = XmlUtils.parseXml(respXML);
			
		Node itemNode = XmlUtils.findNode(root, "t:Items");
		if(itemNode == null)
			itemNode = XmlUtils.findNode(root, "m:Items");
			
		
		NodeList calItems = itemNode.getChildNodes();
		
		AppLogger.getLogger().debug("number of events: " + calItems.getLength());
		
		for(int m = 0; m < calItems.getLength(); m++) {
			Node item = calItems.item(m);
			NodeList sub = item.getChildNodes();
			
			HashMap map = new HashMap();
			for (int i = 0; i < sub.getLength(); i++) {
				Node propertyNode = sub.item(i);
				// extract the ends of the attribute
				if (propertyNode.getNodeName().equals("t:ItemId")){
					
					// Attribute 1 is read as Id and attribute 0 as ChangeKey, so this depends on
					// the order the parser gives the attributes.
					String sid = propertyNode.getAttributes().item(1).toString();
					String cKey = propertyNode.getAttributes().item(0).toString();//t:ChangeKey="DwAAABYAAAC38xxxx" 
					AppLogger.getLogger().debug(sid);	
					AppLogger.getLogger().debug(cKey);	
					// The slicing assumes each attribute prints as name="value". For Id="AB" the
					// text is 7 characters, and substring(4, 6) gives AB. For ChangeKey="CK", 11
					// characters for ChangeKey=" are dropped, plus the closing quote.
					sid = sid.substring(4, sid.length() - 1); 
					cKey = cKey.substring(11, cKey.length() - 1);
					map.put("Id", sid);
					map.put("ChangeKey", cKey);
				}

				if(propertyNode.getNodeName().equals("t:Body")) {
					map.put("t:Body", propertyNode.getTextContent());
				} 
				map.put(propertyNode.getNodeName(), propertyNode.getTextContent());
			}
			ExchangeEventDTO message = toEventDTO(map);
			  
			  msgList.add(message);
		}
		
		return msgList;
    }
    
    /**
     * Only keys present in the map are copied, so fields absent from the response keep the DTO's
     * defaults. The keys are the prefixed node names from parseEvents, plus the Id and ChangeKey
     * entries it adds.
     */
    ExchangeEventDTO toEventDTO(HashMap map) {
    	ExchangeEventDTO eventDTO = new ExchangeEventDTO();
    	
    	java.util.Date startTime = null;
    	java.util.Date endTime   = null;
    	
		if (map.get("Id") != null)
			eventDTO.setId(map.get("Id").toString());
		
		if (map.get("ChangeKey") != null)
			eventDTO.setChangeKey(map.get("ChangeKey").toString());

		//sensitivity
		if(map.get("t:Sensitivity") != null)
			eventDTO.setSensitivity(map.get("t:Sensitivity").toString());
		
		
		if (map.get("t:End") != null)
			eventDTO.setEndDate(ExchangeSessionFactory.parseDate(map.get("t:End").toString()));

		if (map.get("t:Start") != null)
			eventDTO.setStartDate(ExchangeSessionFactory.parseDate(map.get("t:Start").toString()));

		if (map.get("t:Subject") != null)
			eventDTO.setSubject(map.get("t:Subject").toString());
				
		if (map.get("t:Location") != null)
			eventDTO.setLocation(map.get("t:Location").toString());

		// Any value other than the exact text false, including True, counts as recurring.
		// IsAllDayEvent below follows the same rule.
		if (map.get("t:IsRecurring") != null) 
			if (map.get("t:IsRecurring").toString().equals("false"))
				eventDTO.setIsRecurrent(false);
			else
				eventDTO.setIsRecurrent(true);

		if (map.get("t:IsAllDayEvent") != null) 
			if (map.get("t:IsAllDayEvent").toString().equals("false"))
				eventDTO.setIsAllDayEvent(false);
			else
				eventDTO.setIsAllDayEvent(true);

			//importance
			if(map.get("t:Importance") != null){
				// Normal maps to 1 and High to 2. Every other value, Low for example, maps to 0.
				String importance = map.get("t:Importance").toString();
				if(importance.equals("Normal")){
					eventDTO.setImportance(1);
				}
				else if(importance.equals("High")){
					eventDTO.setImportance(2);
				}
				else{
					eventDTO.setImportance(0);
				}
			}
			if(map.get("t:LegacyFreeBusyStatus")!= null)
				eventDTO.setBusyStatus(map.get("t:LegacyFreeBusyStatus").toString());

			//set body text
			if(map.get("t:Body")!= null)
				eventDTO.setDescription(map.get("t:Body").toString());
			
    	return eventDTO;
    }

    /**
     * Delegates with numEvents -1 and no date bounds; EwsRequestBuilder.getCalendarView decides
     * how these values shape the request.
     */
    public ArrayList findAllEvents() throws ExchangeGeneralException{
    	return listEvents(-1, null, null);
    }
   
	/**
	 * A null start or end date is passed on as null. A non-200 status throws inside the try, so
	 * the catch below wraps it again as an ExchangeGeneralException. An IOException becomes an
	 * ExchangeConnectionException that names only the host.
	 */
	public ArrayList listEvents(int numEvents, java.util.Date startDate, java.util.Date endDate) throws ExchangeGeneralException {
		ArrayList eventList = null;
		String body = null;
		try {
			
			// The path is joined straight onto baseUrl, so baseUrl has to end with a slash for
			// this URL to be well formed.
			String ewsUrlStr = baseUrl + "ews/Exchange.asmx";
			
			HttpClient connection = ExchangeSessionFactory.getHttpClient(ewsUrlStr,host,mailbox,domain,
					impersonatedUser,userName,password,useSsl,proxyEnabled,ntlmAuth,proxyHost, proxyCredentials);
			

			PostMethod method = new PostMethod(ewsUrlStr);
			method.addRequestHeader("Content-Type","text/xml; charset=utf-8");

			//date - t:start till t:end
			String sDate = startDate == null ? null : ExchangeSessionFactory.formatDate(DateUtils.fromTimeZone(startDate, null));
			String eDate = endDate == null ? null : ExchangeSessionFactory.formatDate(DateUtils.fromTimeZone(endDate, null));
			
			EwsRequestBuilder reqBuilder = EwsRequestBuilder.getInstance();

			String calReq = reqBuilder.getCalendarView(numEvents, sDate, eDate);
			method.setRequestBody(calReq);
			connection.executeMethod(method);
			int sc = method.getStatusCode();
			if(sc != 200){
				AppLogger.getLogger().error("status: " + sc);
				throw new ExchangeGeneralException("status: " + sc);
			}
			else{
				body = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);
				eventList = parseEvents(body);
			}
		}
		catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + host);
		}
		catch (Exception e) {
			AppLogger.getLogger().error(e);
			throw new ExchangeGeneralException(e.getMessage(), e);
		}
		return eventList;
	}
	
	/**
	 * Returns {Id, ChangeKey} of the new item, taken from parseItemId. Only an IOException is
	 * converted here. Parse errors and other runtime exceptions pass to the caller unwrapped. On a
	 * non-200 status the response body is logged at error level before the throw.
	 */
	public String[] createEvent(ExchangeEventDTO eventDTO) throws ExchangeGeneralException {

		String body = null;
		try {
			String ewsUrlStr = baseUrl + "ews/Exchange.asmx";
			
			HttpClient connection = ExchangeSessionFactory.getHttpClient(ewsUrlStr,host,mailbox,domain,
					impersonatedUser,userName,password,useSsl,proxyEnabled,ntlmAuth,proxyHost, proxyCredentials);
			

			PostMethod method = new PostMethod(ewsUrlStr);
			method.addRequestHeader("Content-Type","text/xml; charset=utf-8");

			EwsRequestBuilder reqBuilder = EwsRequestBuilder.getInstance();
			String postStart = reqBuilder.createItemStart();
			// Start and end are read without a null check, unlike updateEvent, so both must be set
			// on the DTO.
			Date startDate = DateUtils.fromTimeZone(eventDTO.getStartDate(),null);
			Date endDate   = DateUtils.fromTimeZone(eventDTO.getEndDate(),null);
			String sDate = ExchangeSessionFactory.formatDate(startDate);
			String eDate = ExchangeSessionFactory.formatDate(endDate);
			
			String itemsStr = buildItemXml(eventDTO, sDate, eDate);
			
			// These closing tags must match the elements that createItemStart leaves open, because
			// the request is plain string concatenation.
			String postEnd = "</CreateItem></soap:Body></soap:Envelope>";
			method.setRequestBody(postStart + itemsStr + postEnd);
			connection.executeMethod(method);
			
			
			int sc = method.getStatusCode();
			if(sc != 200){
				AppLogger.getLogger().error("status: " + sc);
				body = method.getResponseBodyAsString();
				AppLogger.getLogger().error(body);
				throw new ExchangeGeneralException("status: " + sc);
			}
			else{
				body = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);
				return parseItemId(body);
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + host);
		}
		
	}

	

	/**
	 * Sends only the fields that are set on the DTO and discards the response after logging it. An
	 * Id and a ChangeKey from an earlier listEvents, getEvent or createEvent are required to
	 * address the item.
	 */
	public void updateEvent(ExchangeEventDTO eventDTO) throws ExchangeGeneralException {
		String body = null;
		try {
			String ewsUrlStr = baseUrl + "ews/Exchange.asmx";
			
			HttpClient connection = ExchangeSessionFactory.getHttpClient(ewsUrlStr,host,mailbox,domain,
					impersonatedUser,userName,password,useSsl,proxyEnabled,ntlmAuth,proxyHost, proxyCredentials);
			

			PostMethod method = new PostMethod(ewsUrlStr);
			method.addRequestHeader("Content-Type","text/xml; charset=utf-8");

			EwsRequestBuilder reqBuilder = EwsRequestBuilder.getInstance();
			String postStart = reqBuilder.updateItemStart();
			
			String sDate = null;
			if(eventDTO.getStartDate() != null)
				sDate = ExchangeSessionFactory.formatDate(DateUtils.fromTimeZone(eventDTO.getStartDate(),null));
			
			String eDate = null;
			if(eventDTO.getEndDate() != null)
				eDate = ExchangeSessionFactory.formatDate(DateUtils.fromTimeZone(eventDTO.getEndDate(),null));
			
			String itemsStr = buildUpdateXml(eventDTO, sDate, eDate);
			
			// buildUpdateXml closes t:ItemChange without opening it, so updateItemStart must open
			// everything up to and including that element. This string closes the remaining outer
			// elements.
			String postEnd = "</ItemChanges></UpdateItem></soap:Body></soap:Envelope>";
			method.setRequestBody(postStart + itemsStr + postEnd);
			connection.executeMethod(method);
			
			int sc = method.getStatusCode();
			if(sc != 200){
				AppLogger.getLogger().error("status: " + sc);
				body = method.getResponseBodyAsString();
				AppLogger.getLogger().error(body);
				throw new ExchangeGeneralException("status: " + sc);
			}
			else{
				body = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + host);
		}
	}
	
	/**
	 * A default namespace on CalendarItem puts the unprefixed children in the EWS types namespace.
	 * EWS checks CalendarItem children against a fixed sequence, so a new element has to go in its
	 * schema position rather than at the end. Start, End and IsAllDayEvent are always written, and
	 * the other fields only when they are non-null.
	 */
	private String buildItemXml(ExchangeEventDTO eventDTO,String sDate, String eDate) {
		StringBuffer req = new StringBuffer();
		req.append("<Items>");
		req.append("<t:CalendarItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		
		if(eventDTO.getSubject() != null){
			req.append("<Subject>");
			req.append(escapeXml(eventDTO.getSubject()));
			req.append("</Subject>");
		}
		
		if(eventDTO.getSensitivity() != null){
			req.append("<t:Sensitivity>");
			req.append(escapeXml(eventDTO.getSensitivity()));
			req.append("</t:Sensitivity>");
		}

		//body text
		if(eventDTO.getDescription() != null){
			req.append("<Body BodyType=\"Text\">");
			req.append(escapeXml(eventDTO.getDescription()));
			req.append("</Body>");
		}
		
		// Both reminder elements are sent only when the flag is set. The minutes value goes in as
		// the getter returns it.
		if(eventDTO.isReminderIsSet()){
			req.append("<ReminderIsSet>");
			req.append("true");
			req.append("</ReminderIsSet>");
			
			req.append("<ReminderMinutesBeforeStart>");
			req.append(eventDTO.getReminderMinutesBeforeStart());
			req.append("</ReminderMinutesBeforeStart>");
		}
		
		
		req.append("<Start>");
		req.append(sDate);
		req.append("</Start>");
		
		req.append("<End>");
		req.append(eDate);
		req.append("</End>");
		
		req.append("<IsAllDayEvent>");
		if(eventDTO.getIsAllDayEvent())
			req.append("true");
		else
			req.append("false");
		req.append("</IsAllDayEvent>");
				
		if(eventDTO.getBusyStatus() != null){
			req.append("<LegacyFreeBusyStatus>");
			req.append(escapeXml(eventDTO.getBusyStatus()));
			req.append("</LegacyFreeBusyStatus>");
		}
		
		if(eventDTO.getLocation() != null){
			req.append("<Location>");
			req.append(escapeXml(eventDTO.getLocation()));
			req.append("</Location>");
		}	

		// event attendees
		if(eventDTO.getTo() != null){
			appendAttendees(req,eventDTO.getTo());
		}
		
		req.append("</t:CalendarItem></Items>");
		
		return req.toString();
	}
	
	/**
	 * Walks the whole list once per attendee type. The hasRequired and hasOptional checks stop an
	 * empty wrapper element from being written. Attendees whose type is neither required nor
	 * optional are left out of the request.
	 */
	private void appendAttendees(StringBuffer req, AttendeeList ats){
		//Required attendees
		if(ats.hasRequired()){
			req.append("<RequiredAttendees>");
			for(int m = 0; m < ats.size();m++){
				ExchangeEventAttendeeDTO at = ats.get(m);
				if(at.getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED){
					req.append("<Attendee><Mailbox><EmailAddress>");
					req.append(escapeXml(at.getEmailAddr()));
					req.append("</EmailAddress></Mailbox></Attendee>");
				}
			}
			req.append("</RequiredAttendees>");
		}
		//Optional attendees
		if(ats.hasOptional()){
			req.append("<OptionalAttendees>");
			for(int m = 0; m < ats.size();m++){
				ExchangeEventAttendeeDTO at = ats.get(m);
				if(at.getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL){
					req.append("<Attendee><Mailbox><EmailAddress>");
					req.append(escapeXml(at.getEmailAddr()));
					req.append("</EmailAddress></Mailbox></Attendee>");
				}
			}
			req.append("</OptionalAttendees>");
		}
		
	}
	
	/**
	 * Takes the t:ItemId node that findNode returns from a CreateItem response. If none is found,
	 * items is null and the attribute access throws. It uses the same attribute-order and slicing
	 * assumptions as parseEvents.
	 */
	private String[] parseItemId(String body) {
		
		Element root = XmlUtils.parseXml(body);
		Node items = XmlUtils.findNode(root, "t:ItemId");
		
		String sid = items.getAttributes().item(1).toString();
		String cKey = items.getAttributes().item(0).toString();//t:ChangeKey="DwAAABYAAAC38WNxxxx" 
		AppLogger.getLogger().debug(sid);	
		AppLogger.getLogger().debug(cKey);	
		sid = sid.substring(4, sid.length() - 1); 
		cKey = cKey.substring(11, cKey.length() - 1);
		AppLogger.getLogger().debug(sid);
		AppLogger.getLogger().debug(cKey);	
		return new String[]{sid, cKey};
	}
    
	/**
	 * Returns the literal text missingID, not XML, when the Id or ChangeKey is null. Otherwise it
	 * writes the ItemId and then one SetItemField for each non-null value. Only sensitivity,
	 * subject, location, body and the two dates can be updated here; attendees, busy status and
	 * the all-day flag are not sent.
	 */
	public String buildUpdateXml(ExchangeEventDTO eventDTO, String sDate, String eDate) {
		StringBuffer req = new StringBuffer();
		if(eventDTO.getId() == null || eventDTO.getChangeKey() == null)
			return "missingID";
		req.append("<t:ItemId Id=\"" + escapeXml(eventDTO.getId()) + 
				   "\" ChangeKey=\"" + escapeXml(eventDTO.getChangeKey()) + "\"/>");
		req.append("<t:Updates>");
		
		if(eventDTO.getSensitivity() != null){
			appendFieldUpdate(req, "item:Sensitivity", "t:Sensitivity", eventDTO.getSensitivity());
		}
		
		if(eventDTO.getSubject() != null){
			appendFieldUpdate(req, "item:Subject", "t:Subject", eventDTO.getSubject());
		}
		
		if(eventDTO.getLocation() != null){
			appendCalendarFieldUpdate(req, "calendar:Location", "t:Location",eventDTO.getLocation());
		}
		
		// The body uses the generic Message wrapper with BodyType Text, like the item-level fields
		// from appendFieldUpdate.
		if(eventDTO.getDescription() != null){
			req.append("<t:SetItemField>");
				req.append("<t:FieldURI FieldURI=\"item:Body\"/>");
				req.append("<t:Message>");
					req.append("<t:Body BodyType=\"Text\">"+escapeXml(eventDTO.getDescription()) + "</t:Body>");
				req.append("</t:Message>");
			req.append("</t:SetItemField>");
		}
		
		// sDate and eDate are already formatted by updateEvent, and a null date means that field
		// is left unchanged.
		if(sDate != null){
			appendCalendarFieldUpdate(req, "calendar:Start", "t:Start",sDate);
		}
		
		if(eDate != null){
			appendCalendarFieldUpdate(req, "calendar:End", "t:End",eDate);
		}
		
		req.append("</t:Updates>");
		req.append("</t:ItemChange>");
		return req.toString();
	}
	
	/**
	 * Wraps the new value in t:Message, which is used for fields defined on every item. fieldName
	 * goes into the attribute unescaped, so callers pass fixed field URIs only.
	 */
	private void appendFieldUpdate(StringBuffer req,String fieldName,String nodeName, String fieldVal){
		req.append("<t:SetItemField>");
			req.append("<t:FieldURI FieldURI=\""+fieldName+"\"/>");
			req.append("<t:Message>");
				req.append("<"+nodeName+">"+escapeXml(fieldVal)+"</"+nodeName+">");
			req.append("</t:Message>");
		req.append("</t:SetItemField>");
	}

	/**
	 * Same shape as appendFieldUpdate but wrapped in t:CalendarItem, which calendar-only fields
	 * such as Start, End and Location need.
	 */
	private void appendCalendarFieldUpdate(StringBuffer req,String fieldName, 
									       String nodeName, String value){
		req.append("<t:SetItemField>");
			req.append("<t:FieldURI FieldURI=\""+fieldName+"\"/>");
			req.append("<t:CalendarItem>");
				req.append("<"+nodeName+">"+escapeXml(value)+"</"+nodeName+">");
			req.append("</t:CalendarItem>");
		req.append("</t:SetItemField>");
	}

	// escapes the XML special characters of a value placed into a request
	private static String escapeXml(String value) {
		// A null value gives null, so callers check for null before appending; StringBuffer would
		// otherwise write the text null. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
		if(value == null)
			return null;
		// The capacity fits the plain text, and the buffer grows when entities make the output
		// longer.
		StringBuffer out = new StringBuffer(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Fetches one item with GetItem, uses the first DTO from parseEvents, and then parses the same
	 * body again for attendees. Unlike listEvents, the wrapped exception here keeps only the
	 * message and drops the cause.
	 */
	public ExchangeEventDTO getEvent(String id) throws ExchangeGeneralException {
		ArrayList eeDTO = null;
		String body = null;
		try {
			AppLogger.getLogger().debug("getting full event: " + id);
			String ewsUrlStr = baseUrl + "ews/Exchange.asmx";
			
			HttpClient connection = ExchangeSessionFactory.getHttpClient(ewsUrlStr,host,mailbox,domain,
					impersonatedUser,userName,password,useSsl,proxyEnabled,ntlmAuth,proxyHost, proxyCredentials);
			

			PostMethod method = new PostMethod(ewsUrlStr);
			method.addRequestHeader("Content-Type","text/xml; charset=utf-8");

			EwsRequestBuilder reqBuilder = EwsRequestBuilder.getInstance();

			String calReq = reqBuilder.getItem(id);
			method.setRequestBody(calReq);
			connection.executeMethod(method);
			int sc = method.getStatusCode();
			
			if(sc != 200){
				AppLogger.getLogger().error("status: " + sc);
				throw new ExchangeGeneralException("status: " + sc);
			}
			else{
				body = method.getResponseBodyAsString();
				AppLogger.getLogger().debug(body);
				eeDTO = parseEvents(body);
			}
		}
		catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + host);
		}
		catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(),e);
			throw new ExchangeGeneralException(e.getMessage());
		}
		
		// This runs outside the try, so an empty result throws IndexOutOfBoundsException directly
		// rather than an ExchangeGeneralException.
		ExchangeEventDTO edto = (ExchangeEventDTO)eeDTO.get(0);
		parseAttendees(body, edto);
		return edto;
	}
	
	/**
	 * Reads nodes by position, not by name. Each attendee's first child is taken as the mailbox,
	 * and that mailbox's children 0 and 1 as name and email. Whitespace text nodes between
	 * elements would shift these positions. Required and optional attendees both go through addTo
	 * and differ only in their type.
	 */
	private void parseAttendees(String body, ExchangeEventDTO edto) {
		
    	Element root = XmlUtils.parseXml(body);

	/*
			Required Attendees
	*/

  		Node requiredNode = XmlUtils.findNode(root, "t:RequiredAttendees");
  		if(requiredNode != null){
			NodeList node = requiredNode.getChildNodes();
			AppLogger.getLogger().debug("number of req attendees: " + node.getLength());
								
			for(int m = 0; m < node.getLength(); m++) {
		
				Node attendee = node.item(m);
				// The first child of an Attendee is expected to be its Mailbox element.
				NodeList aNode = attendee.getFirstChild().getChildNodes();

				Node name = aNode.item(0);
				Node email = aNode.item(1);
				ExchangeEventAttendeeDTO aDTO = new ExchangeEventAttendeeDTO(); 
				aDTO.setDisplayName(name.getTextContent());
				aDTO.setEmailAddr(email.getTextContent());	
				aDTO.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
				// add to the dto 
				edto.addTo(aDTO);
			}
  		}
	/*
		optional Attendees
	*/

  		Node optionalNode = XmlUtils.findNode(root, "t:OptionalAttendees");
  		if(optionalNode != null){
			NodeList node = optionalNode.getChildNodes();
			AppLogger.getLogger().debug("number of req attendees: " + node.getLength());
								
			for(int m = 0; m < node.getLength(); m++) {
		
				Node attendee = node.item(m);
				NodeList aNode = attendee.getFirstChild().getChildNodes();

				Node name = aNode.item(0);
				Node email = aNode.item(1);
				ExchangeEventAttendeeDTO aDTO = new ExchangeEventAttendeeDTO(); 
				aDTO.setDisplayName(name.getTextContent());
				aDTO.setEmailAddr(email.getTextContent());	
				aDTO.setType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);
				// add to the dto 
				edto.addTo(aDTO);
			}
  		}
	/*
			Organizer
	*/

  		Node orgNode = XmlUtils.findNode(root, "t:Organizer");
  		
  		// Only the organizer's email address is stored on the DTO.
  		if(orgNode != null){
  			
  			NodeList node = orgNode.getFirstChild().getChildNodes();
  			Node name  = node.item(0);
  			Node email = node.item(1);
			edto.setOrganizer(email.getTextContent());  			
  		}	
  		return;
    }
}
