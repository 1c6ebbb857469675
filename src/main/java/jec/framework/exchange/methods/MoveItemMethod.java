/*
 * Issues a BMOVE WebDAV request for the item at the constructor path and derives a result code
 * from the reply. addRequestHeaders sets the destination, a referer built from the mailbox URL and
 * the overwrite, translate and allow-rename flags before the base class adds its own headers,
 * while generateRequestBody supplies XML that names the source. parseResponse stores the
 * status-line code, and for 207, 403 or 409 readResponse replaces it with the code parsed from the
 * body's a:status element. waitSeconds and pollIntervalMs bound how long readResponse polls for
 * bytes, so set them before the request runs.
 */
package jec.framework.exchange.methods;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import jec.framework.util.XmlUtils;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import jec.utils.AppLogger;

import org.apache.webdav.lib.methods.XMLResponseMethodBase;
import org.w3c.dom.Node;

public class MoveItemMethod extends XMLResponseMethodBase {
	private String sourcePath;
	private String destinationPath;
	private String refererUrl;
	/**
	 * With the defaults the loop makes 42 sleeps of 50 ms, about 2.1 s, before reading anyway,
	 * unless bytes become available sooner.
	 */
	private int waitSeconds = 2;//DEFAULT 2 seconds
	private int pollIntervalMs = 50;//DEFAULT 50 ms
	/**
	 * Stays -1 until parseResponse runs.
	 */
	int statusCode;
	public MoveItemMethod(String mailBoxUrl,String item,String dest){
		super(item);
		sourcePath = item;
		destinationPath = dest;
		refererUrl = mailBoxUrl + "/?cmd=contents";
		statusCode = -1;
	}
	public String getName() {
		return "BMOVE";
	}
	public String generateRequestBody(){
		// The href names only the source; the target travels in the destination header.
		String xmlString = "<?xml version='1.0'?><D:move xmlns:D='DAV:'><D:target><D:href>" 
				+ sourcePath + "</D:href></D:target></D:move>";
		AppLogger.getLogger().debug("delete xmlString: " + xmlString);
		return xmlString;
	}
	public void addRequestHeaders(
			HttpState state, 
			HttpConnection conn)
		throws IOException, HttpException {
		// Fills Content-Type only when none is set, so a caller's value survives.
		if (this.getRequestHeader("Content-Type") == null) {
			super.setRequestHeader("Content-Type", "text/xml; charset=utf-8");
		}
		AppLogger.getLogger().debug("destination: " + destinationPath);
		// setRequestHeader replaces an existing destination, while the addRequestHeader calls
		// below append their headers.
		super.setRequestHeader("destination", destinationPath);
		AppLogger.getLogger().debug("Referer: " + refererUrl);
		super.addRequestHeader("Referer",refererUrl);
		super.addRequestHeader("overwrite","f");
		super.addRequestHeader("translate", "f");
		super.addRequestHeader("allow-rename", "t"); 
		// Called last so the base class adds its standard headers after these.
		super.addRequestHeaders(state,conn);
	}
	public void parseResponse(InputStream in, 
			HttpState state, HttpConnection conn)
		throws IOException, HttpException {
		try {
			statusCode = this.getStatusLine().getStatusCode();
			// Only these codes cause the body to be read; any other status-line code is the final
			// result.
			if (statusCode == 409 || statusCode == 207 || statusCode == 403 ) {
				// take the status code from the response body
				readResponse(in);

			}
		} catch (IOException e) {
			// A read failure is printed and swallowed, leaving the status-line code in statusCode.
			e.printStackTrace();
		}
	}
	
	private void readResponse(InputStream in)
		throws IOException {
		
		int availbleSize = -1;
		int i=0;
		// poll the stream little by little until the response is available
		while(in.available() == 0){
			try {
				// wait for the response
				Thread.sleep(pollIntervalMs);
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interrupt into an IOException,
				// which parseResponse catches.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
			// i counts planned sleep time, not measured time; once it exceeds waitSeconds*1000 the
			// body is read with readAllBytes, which blocks until the stream ends.
			if(i > waitSeconds*1000){
				byte[] temp = in.readAllBytes();
				String responseXML = (new String(temp)).trim();
				AppLogger.getLogger().debug("responseXML: " + responseXML);
				Node n = XmlUtils.findNode(XmlUtils.parseXml(responseXML), "a:status");
				if (n == null) {
					return; // no status in the body: the status-line code stays
				}
				String statusText = null;
				// this method is only compatible with jdk1.5 and above
				try {
					AppLogger.getLogger().debug("using jdk1.5 method to get the text from the response.");
					statusText = n.getTextContent();
				}catch (Throwable e) {
					AppLogger.getLogger().warn(e.getMessage());
					AppLogger.getLogger().warn("using jdk1.5 method failed using 1.4 method.");
					// attempt using jdk1.4 method
					statusText = n.getFirstChild().getNodeValue();
				}
				AppLogger.getLogger().debug("node:" + statusText);
				// The code parsed from the body overwrites the status-line code.
				statusCode = jec.framework.util.TextUtils.parseStatusCode(statusText);
				AppLogger.getLogger().debug("code:" + jec.framework.util.TextUtils.parseStatusCode(statusText));
				return ; //false
			}else{
				i += pollIntervalMs;
				AppLogger.getLogger().debug("sleeping " + pollIntervalMs + "ms wating for response input to be availible.");
			}
		}
		// Logged only; the read below does not depend on this count.
		availbleSize = in.available();
		AppLogger.getLogger().debug("=========== response size: "+ availbleSize +"================");
		// The whole body is read, not only what is available at this moment.
		byte[] temp = in.readAllBytes();
		String responseXML = new String(temp); 
		AppLogger.getLogger().debug("responseXML: " + responseXML);
		// Same parsing as the timeout branch, reached when bytes were available before the time
		// ran out.
		Node n = XmlUtils.findNode(XmlUtils.parseXml(responseXML), "a:status");
		if (n == null) {
			return; // no status in the body: the status-line code stays
		}
		String statusText = null;
		// this method is only compatible with jdk1.5 and above
		try {
			AppLogger.getLogger().debug("using jdk1.5 method to get the text from the response.");
			statusText = n.getTextContent();
		}catch (Throwable e) {
			AppLogger.getLogger().warn(e.getMessage());
			AppLogger.getLogger().warn("using jdk1.5 method failed using 1.4 method.");
			// attempt using jdk1.4 method
			statusText = n.getFirstChild().getNodeValue();
		}
		AppLogger.getLogger().debug("node:" + statusText);
		statusCode = jec.framework.util.TextUtils.parseStatusCode(statusText);
		AppLogger.getLogger().debug("code:" + jec.framework.util.TextUtils.parseStatusCode(statusText));
	}
	/**
	 * @return Returns the statusCode.
	 */
	public int getStatusCode() {
		return statusCode;
	}
	/**
	 * Only affects a response parsed after the call.
	 */
	public void setWaitSeconds(int waitSeconds) {
		this.waitSeconds = waitSeconds;
	}
	public void setPollInterval(int pollInterval) {
		this.pollIntervalMs = pollInterval;
	}
}
