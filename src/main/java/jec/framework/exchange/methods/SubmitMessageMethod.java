/*
 * Sends a WebDAV MOVE of the item at the constructor path to the destination header, labelled
 * message/rfc822, and keeps only the status-line code of the reply. getStatusCode returns -1 until
 * parseResponse runs.
 */
package jec.framework.exchange.methods;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

public class SubmitMessageMethod extends XMLResponseMethodBase {
	String sourcePath;
	String destinationPath;
	int statusCode = -1;
	public SubmitMessageMethod(String mailBoxUrl,String item,String dest){
		super(item);
		sourcePath = item;
		destinationPath = dest;
	}
	public String getName() {
		return "MOVE";
	}
	public void parseResponse(InputStream in, 
			HttpState state, HttpConnection conn)
		throws IOException, HttpException {
		statusCode = this.getStatusLine().getStatusCode();
	}
	/**
	 * @return Returns the statusCode.
	 */
	public int getStatusCode() {
		return statusCode;
	}
	public void addRequestHeaders(
			HttpState state, 
			HttpConnection conn)
		throws IOException, HttpException {
		// Unlike MoveItemMethod, this replaces any Content-Type set earlier.
		super.setRequestHeader("Content-Type", "message/rfc822");
		AppLogger.getLogger().debug("destination: " + destinationPath);
		super.setRequestHeader("destination", destinationPath);
		super.addRequestHeaders(state,conn);
	}
}
