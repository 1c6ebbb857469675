package jec.exchange;

/**
 * Builds EWS SOAP request bodies as strings from one shared instance. Every request begins with
 * the same envelope header: the XML declaration and an open soap:Envelope declaring the t: types
 * namespace.
 */
public class EwsRequestBuilder {

	private StringBuffer envelopeHeader 	= null;
	private StringBuffer calendarViewBuffer 	= null;
	private StringBuffer getItemBuffer 			= null;
	private StringBuffer findItemBuffer			= null;
	private StringBuffer findPropsBuffer		= null;
	private StringBuffer createItemBuffer		= null;
	private StringBuffer deleteItemBuffer		= null;
	private StringBuffer updateItemBuffer		= null;
	private StringBuffer folderRequestBuffer	= null;
	private StringBuffer findByFolderBuffer 	= null;

	private static EwsRequestBuilder instance = null;
	public static EwsRequestBuilder getInstance() {
		
		if (instance == null ) {
			instance = new EwsRequestBuilder();
		}
		return instance;
	}

	/**
	 * envelopeHeader is never modified after this point. Builders append its contents, so it must
	 * remain an unclosed envelope opening with no body.
	 */
	private EwsRequestBuilder() {
		
		//	lets get the header in place
		if ( envelopeHeader == null ) {
			envelopeHeader = new StringBuffer();
			envelopeHeader.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			envelopeHeader.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" ");
			envelopeHeader.append("xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\">");
		}

	}

	/**
	 * Gets a CalendarView SOAP request message
	 * @param _maxEntries maximum number of entries, -1 for a limit of 10,000
	 * @param _start start date, no CalendarView element if null
	 * @param _end end date
	 * @return the SOAP request
	 */
	public String getCalendarView(int _maxEntries, String _start, String _end) {

		// If _start is null this stays empty, and the request becomes a plain shallow FindItem
		// over the whole calendar folder.
		String calendarView = "";

		if ( _start != null ) {

			// _end is escaped only when _start is set. A null _end becomes the literal text "null"
			// through escapeXml.
			_start = escapeXml(_start);
			_end = escapeXml(_end);

			// -1 maps to 10000. Every other value, including 0 or other negatives, is written
			// unchanged.
			if ( _maxEntries == -1 ) {
				//	set the date range to have a limit of 10,000
				calendarView = "<CalendarView MaxEntriesReturned=\"10000\" " +
				"StartDate=\"" + _start 	+ "\" " +
				"EndDate=\"" + _end 		+ "\"/>";	
			} else {
				calendarView = "<CalendarView MaxEntriesReturned=\"" + _maxEntries 	+ "\" " +
				"StartDate=\"" + _start 				+ "\" " +
				"EndDate=\"" + _end 					+ "\"/>";	
			}
			
		}

		// A new buffer is made on each call, so the field only ever holds the most recent request.
		calendarViewBuffer = new StringBuffer( );
		calendarViewBuffer.append(envelopeHeader);
		calendarViewBuffer.append("<soap:Body>");

		calendarViewBuffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"Traversal=\"Shallow\">");
		calendarViewBuffer.append("<ItemShape>");
		calendarViewBuffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
		calendarViewBuffer.append("</ItemShape>");

		//	this is the date based search for the CalendarView
		calendarViewBuffer.append(calendarView);

		// Order matters here: the schema puts the view element after ItemShape and before
		// ParentFolderIds.
		calendarViewBuffer.append("<ParentFolderIds>");
		calendarViewBuffer.append("<t:DistinguishedFolderId Id=\"calendar\"/>");
		calendarViewBuffer.append("</ParentFolderIds>");
		calendarViewBuffer.append(" </FindItem> ");

		calendarViewBuffer.append("</soap:Body>");
		calendarViewBuffer.append("</soap:Envelope>");

		return calendarViewBuffer.toString();

	}

	
	/**
	 * Finds all items with all properties in a distinguished folder
	 * 
	 * @param _folder the distinguished folder id
	 * @return the SOAP request
	 */
	public String findItemsInFolder(String _folder) {
		
		findItemBuffer = new StringBuffer();
		
		findItemBuffer.append(envelopeHeader);
		
		findItemBuffer.append("<soap:Body>");

		findItemBuffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"Traversal=\"Shallow\">");
		findItemBuffer.append("<ItemShape>");
		findItemBuffer.append("<t:BaseShape>AllProperties</t:BaseShape>");
		findItemBuffer.append("</ItemShape>");

		findItemBuffer.append("<ParentFolderIds>");
		// The folder name is escaped but not checked against the distinguished folder names EWS
		// accepts.
		findItemBuffer.append("<t:DistinguishedFolderId Id=\"" + escapeXml(_folder) + "\"/>");
		findItemBuffer.append("</ParentFolderIds>");
		findItemBuffer.append(" </FindItem> ");

		findItemBuffer.append("</soap:Body>");
		findItemBuffer.append("</soap:Envelope>");

		return findItemBuffer.toString();
		
	}

	/**
	 * Returns ONLY the properties stated instead of ALLProerties 
	 * @param _folder the distinguished folder id
	 * @return the SOAP request
	 */
	public String findItemsWithProperties(String _folder) {

		findPropsBuffer = new StringBuffer();

		findPropsBuffer.append(envelopeHeader);

		findPropsBuffer.append("<soap:Body>");

		findPropsBuffer.append("<FindItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" " +
		"xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" " +
		"Traversal=\"Shallow\">");
		findPropsBuffer.append("<ItemShape>");
		// IdOnly plus the four listed fields gives smaller responses than AllProperties.
		findPropsBuffer.append("<t:BaseShape>IdOnly</t:BaseShape>");
		findPropsBuffer.append("<t:AdditionalProperties>");
		findPropsBuffer.append("<t:FieldURI FieldURI=\"item:Subject\"/>");
		findPropsBuffer.append("<t:FieldURI FieldURI=\"item:DateTimeReceived\"/>");
		findPropsBuffer.append("<t:FieldURI FieldURI=\"item:DisplayTo\"/>");
		findPropsBuffer.append("<t:FieldURI FieldURI=\"item:DisplayCc\"/>");
		findPropsBuffer.append("</t:AdditionalProperties>");
		findPropsBuffer.append("</ItemShape>");

		findPropsBuffer.append("<ParentFolderIds>");
		findPropsBuffer.append("<t:DistinguishedFolderId Id=\"" + escapeXml(_folder) + "\"/>");
		findPropsBuffer.append("</ParentFolderIds>");
		findPropsBuffer.append(" </FindItem> ");

		findPropsBuffer.append("</soap:Body>");
		findPropsBuffer.append("</soap:Envelope>");

		return findPropsBuffer.toString();

	}

	
	/**
	 * Gets the initial XML needed for creating new appointments
	 * @return the start of the SOAP request
	 */
	public  String createItemStart() {
		
		// Built once and cached, so every call returns the same prefix. It is left open after
		// SavedItemFolderId. The caller must append the items and then close CreateItem, soap:Body
		// and soap:Envelope.
		if ( createItemBuffer == null ) {
			
			createItemBuffer = new StringBuffer();
			
			createItemBuffer.append(envelopeHeader);
			createItemBuffer.append("<soap:Body>");
			createItemBuffer.append("<CreateItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" SendMeetingInvitations=\"SendToAllAndSaveCopy\" >");
			
			createItemBuffer.append("<SavedItemFolderId>");
			createItemBuffer.append("<t:DistinguishedFolderId Id=\"calendar\"/>");
			createItemBuffer.append("</SavedItemFolderId>");

		
		}
		
		return createItemBuffer.toString();
		
	}
	
	/**
	 * Gets the SOAP XML to delete Items (Appointments) based on its ItemId and ChangeKey
	 * @param _id
	 * @param _changeKey
	 * @return the SOAP request
	 */
	public String deleteItem(String _id, String _changeKey, String _deleteType, String _sendMeetingCancellations, String _affectedTaskOccurrences ) {
		
		deleteItemBuffer = new StringBuffer();
		
		deleteItemBuffer.append(envelopeHeader);
		
		deleteItemBuffer.append("<soap:Body>");

		// A null argument is written as "null". DeleteType, SendMeetingCancellations and
		// AffectedTaskOccurrences must hold values EWS accepts for these attributes.
		deleteItemBuffer.append("<DeleteItem DeleteType=\"" + escapeXml(_deleteType) + "\" SendMeetingCancellations=\"" + escapeXml(_sendMeetingCancellations) + 
				"\" AffectedTaskOccurrences=\"" + escapeXml(_affectedTaskOccurrences) 
				+ "\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		deleteItemBuffer.append("<ItemIds>");
		deleteItemBuffer.append("<t:ItemId Id=\"" + escapeXml(_id) + "\" ChangeKey=\"" + escapeXml(_changeKey) + "\"/>");
		deleteItemBuffer.append("</ItemIds></DeleteItem>");

		deleteItemBuffer.append("</soap:Body>");
		deleteItemBuffer.append("</soap:Envelope>");
		
		return deleteItemBuffer.toString();
		
	}
	
	public String updateItemStart() {
		
		// Cached like createItemStart and left open after t:ItemChange. The caller must close
		// t:ItemChange, ItemChanges, UpdateItem, soap:Body and soap:Envelope.
		if ( updateItemBuffer == null ) {
			
			updateItemBuffer = new StringBuffer();
			
			updateItemBuffer.append(envelopeHeader);
			updateItemBuffer.append("<soap:Body>");
			updateItemBuffer.append("<UpdateItem MessageDisposition=\"SaveOnly\" ConflictResolution=\"AutoResolve\" SendMeetingInvitationsOrCancellations=\"SendToChangedAndSaveCopy\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");

			updateItemBuffer.append("<ItemChanges><t:ItemChange>");

		}

		return updateItemBuffer.toString();

	}
		
	
	/**
	 * Gets a single item with all its properties by its id
	 * @param _id
	 * @return the SOAP request
	 */
	public String getItem(String _id ) {
		
		getItemBuffer = new StringBuffer();
		
		getItemBuffer.append(envelopeHeader);
		
		getItemBuffer.append("<soap:Body>");

		getItemBuffer.append("<GetItem xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		getItemBuffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
				
		//	get the itemId
		getItemBuffer.append("<ItemIds>");
		getItemBuffer.append("<t:ItemId Id=\"" + escapeXml(_id) + "\"/>");
		getItemBuffer.append("</ItemIds></GetItem>");

		getItemBuffer.append("</soap:Body>");
		getItemBuffer.append("</soap:Envelope>");
		
		return getItemBuffer.toString();
		
	}

	/**
	 * Root request for a Public Folders search
	 * @return the SOAP request
	 */
	public String findPublicFolders() {
		
		// The request takes no arguments, so it is built once and the same string is returned on
		// every call.
		if ( folderRequestBuffer == null  ) {
			
			folderRequestBuffer = new StringBuffer();
			
			folderRequestBuffer.append(envelopeHeader);
			folderRequestBuffer.append("<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/></soap:Header>");
			folderRequestBuffer.append("<soap:Body>");
			folderRequestBuffer.append("<FindFolder Traversal=\"Shallow\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
			folderRequestBuffer.append("<FolderShape><t:BaseShape>Default</t:BaseShape></FolderShape>");
			folderRequestBuffer.append("<ParentFolderIds><t:DistinguishedFolderId Id=\"publicfoldersroot\"/></ParentFolderIds>");
			folderRequestBuffer.append("</FindFolder></soap:Body></soap:Envelope>");
			
		}

		return folderRequestBuffer.toString();
		
	}

	/**
	 * Find returns individual items and not the shell folders 
	 * @param _folderId
	 * @return the SOAP request
	 */
	public String findItemsByFolderId(String _folderId) {

		findByFolderBuffer = new StringBuffer( );
		
		findByFolderBuffer.append(envelopeHeader);
		findByFolderBuffer.append("<soap:Header><t:RequestServerVersion Version=\"Exchange2007_SP1\"/></soap:Header>");
		findByFolderBuffer.append("<soap:Body>");
		findByFolderBuffer.append("<FindItem Traversal=\"Shallow\" xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\" xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\">");
		findByFolderBuffer.append("<ItemShape><t:BaseShape>AllProperties</t:BaseShape></ItemShape>");
		// Takes an opaque FolderId rather than a distinguished name, so public folders found by
		// findPublicFolders can be listed.
		findByFolderBuffer.append("<ParentFolderIds><t:FolderId Id=\"" + escapeXml(_folderId) + "\"/></ParentFolderIds>");
		findByFolderBuffer.append("</FindItem></soap:Body></soap:Envelope>");
		
		return findByFolderBuffer.toString();
		
	
	}



	/**
	 * Encodes a value for use as XML attribute text
	 * @param _value the value to encode
	 * @return the encoded value
	 */
	private static String escapeXml(String _value) {
		// A null value becomes "null". All five predefined entities are encoded, so the result
		// fits single- or double-quoted attributes and element text. For example, a&"b becomes
		// a&amp;&quot;b. Every other character, including control characters, is passed through
		// unchanged.
		String text = String.valueOf(_value);
		// The capacity is only a starting size; the buffer grows when entities lengthen the text.
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':  out.append("&amp;");  break;
				case '<':  out.append("&lt;");   break;
				case '>':  out.append("&gt;");   break;
				case '"':  out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default:   out.append(c);
			}
		}
		return out.toString();
	}

}	//	EOF class EwsRequestBuilder
