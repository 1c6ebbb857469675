package jec.framework.exchange.methods;

import java.io.ByteArrayInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Sends a fixed form body to the path given to the constructor. Nothing else in the request
 * depends on that path.
 */
public class CalendarDeleteMethod extends PostMethod {
	public CalendarDeleteMethod(String itemPath) {
		super(itemPath);
		configure();
	}
	private void configure(){
		// fixed form post that cancels a calendar appointment
		setRequestHeader(new Header("Referer","http://203.0.113.2/exchange/mailbox2/Calendar/?cmd=contents"));
		String postRequest = "Cmd=delete \nAction=cancel  \nSENDUPDATE=0  \nCmdReferring= \nFormType=appointment  \nRequired=  \nOptional=  \nResource= \nMsgID=/Calendar/1176283848679.EML  \nCALENDAR:UID=/Calendar/1176283848679.EML  \r\n\n\n";
		// getBytes() uses the platform default charset.
		setRequestBody(new ByteArrayInputStream(postRequest.getBytes()));
	}
}
