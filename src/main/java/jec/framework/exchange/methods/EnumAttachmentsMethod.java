package jec.framework.exchange.methods;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

/**
 * Only the method name differs from the base; the request and the XML response handling are
 * inherited.
 */
public class EnumAttachmentsMethod extends XMLResponseMethodBase {
	
	// make sure to pass in the path to the item's attachments
	public EnumAttachmentsMethod(String itemAttachmentPath) {
		// set the path property
		super(itemAttachmentPath);
	}
	
	// need to override getName
	public String getName() {
		// return the name of the method or the string that appears
		// at the top of the HTTP request
		return "X-MS-ENUMATTS";
	}
}
