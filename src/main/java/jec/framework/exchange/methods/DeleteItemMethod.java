/*
 * Sends a WebDAV DELETE for the given path and keeps only the status-line code of the reply, never
 * reading the body. getStatusCode returns -1 until parseResponse has run.
 */
package jec.framework.exchange.methods;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;

public class DeleteItemMethod extends XMLResponseMethodBase {
	int statusCode = -1;
	public DeleteItemMethod(String item){
		super(item);
	}
	public String getName() {
		return "DELETE";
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
}
