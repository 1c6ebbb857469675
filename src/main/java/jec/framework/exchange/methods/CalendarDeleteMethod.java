package jec.framework.exchange.methods;

import java.io.ByteArrayInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Sends the form that cancels the calendar appointment at the path given to the constructor;
 * the form names that item by its path below the mailbox. The Referer header is fixed.
 */
public class CalendarDeleteMethod extends PostMethod {
	public CalendarDeleteMethod(String itemPath) {
		super(itemPath);
		configure();
	}
	private void configure(){
		// form post that cancels the appointment at its path below the mailbox, e.g. /Calendar/1176283848679.EML
		String msgId = getPath().replaceFirst("^/[^/]*/[^/]*", "");
		setRequestHeader(new Header("Referer","http://203.0.113.2/exchange/mailbox2/Calendar/?cmd=contents"));
		String postRequest = "Cmd=delete \nAction=cancel  \nSENDUPDATE=0  \nCmdReferring= \nFormType=appointment  \nRequired=  \nOptional=  \nResource= \nMsgID=" + msgId + "  \nCALENDAR:UID=" + msgId + "  \r\n\n\n";
		// getBytes() uses the platform default charset.
		setRequestBody(new ByteArrayInputStream(postRequest.getBytes()));
	}
}
