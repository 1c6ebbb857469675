/*
 * Sends Exchange Web Services SOAP requests over HTTP POST, using connection settings from the
 * constructor and optional setters. Each operation builds the endpoint from baseUrl and gets an
 * HttpClient from ExchangeSessionFactory with the stored credentials and flags. It takes the XML
 * body from the EwsRequestBuilder singleton and checks the reply for status 200. Each call reads
 * the fields afresh, so a setter affects only operations started after it.
 */
package jec.exchange;

import java.io.IOException;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.framework.util.ExchangeSessionFactory;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;

public class BaseEmailService {

	protected String baseUrl = null;
	protected String host = null;
	protected String userName = null;
	protected String password = null;
	protected String mailbox = null;
	protected boolean useSsl = false;
	protected String domain = null;
	protected boolean ntlmAuth = false;
	/**
	 * No method in this class assigns this or proxyHost, so here they keep their defaults when
	 * passed to ExchangeSessionFactory.
	 */
	protected boolean proxyEnabled = false;
	protected String proxyHost = null;
	protected String proxyCredentials = null;
	protected String fba = null;
	protected boolean useBasicAuth = false;
	
	public BaseEmailService(String _url, String _host, String _username, 
			String _password, String _mailbox, boolean _useSSL, String _domain) {
		
		baseUrl = _url;
		host = _host;
		userName = _username;
		password = _password;
		mailbox = _mailbox;
		useSsl = _useSSL;
		domain =  _domain;
	}
	
	public void setProxyCredentials(String value) {
		proxyCredentials = value;
	}
	
	public void setNtlmAuth(boolean value) {
		ntlmAuth = value;
	}

	public void setFbaPath(String value) {
		fba = value;
	}

	public void setUseBasicAuth(boolean value) {
		useBasicAuth = value;
	}
	
	public void deleteItem(String itemId, String itemChangeKey, String deleteType, 
			String sendMeetingCancellations, String affectedTaskOccurrences) 
			throws ExchangeGeneralException {

		HttpClient connection = null;
		PostMethod postMethod = null;

		try {
			// build the target Exchange URL
			String targetUrl = baseUrl + "ews/Exchange.asmx";

			// A new client is requested on every call; nothing is kept between operations.
			connection = ExchangeSessionFactory.getHttpClient(targetUrl, host, mailbox, domain, "", userName, password, 
					useSsl, proxyEnabled, ntlmAuth, proxyHost, proxyCredentials);
			
			postMethod = new PostMethod(targetUrl);
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");			
			postMethod.setRequestBody(EwsRequestBuilder.getInstance().deleteItem(itemId, itemChangeKey, deleteType, sendMeetingCancellations, affectedTaskOccurrences));
		
			connection.executeMethod(postMethod);
			int status = postMethod.getStatusCode();
			// A non-200 reply is only logged. The caller gets neither an exception nor a result,
			// so this failure shows only in the log.
			if (status != 200) {
				AppLogger.getLogger().error("status: " +status );
			} else {
				String data =  postMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(data);
			}
		} catch (IOException e) {
			// An IOException from sending or reading becomes an ExchangeConnectionException that
			// names only the host. Any other exception is logged and not rethrown.
			throw new ExchangeConnectionException("can't connect to: "+ host);
		} catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(),e);
		} 

	}	//	EOF deleteItem
	
	public String findPublicFolders() throws ExchangeGeneralException {
		
		HttpClient connection = null;
		PostMethod postMethod = null;
	
		try {
			// build the target Exchange URL
			String targetUrl = baseUrl + "ews/Exchange.asmx";
			
			connection = ExchangeSessionFactory.getHttpClient(targetUrl, host, mailbox, domain, "", userName, password, useSsl, 
					proxyEnabled, ntlmAuth, proxyHost, proxyCredentials);
			
			postMethod = new PostMethod(targetUrl);
			postMethod.addRequestHeader("Content-Type","text/xml; charset=utf-8");			
			postMethod.setRequestBody(EwsRequestBuilder.getInstance().findPublicFolders());
	
			connection.executeMethod(postMethod);
			int status = postMethod.getStatusCode();
			// Unlike deleteItem, a non-200 status here logs the response body and raises
			// ExchangeGeneralException carrying the status code.
			if (status != 200) {
				String data =  postMethod.getResponseBodyAsString();
				AppLogger.getLogger().error(data );
				throw new ExchangeGeneralException("status: " +status );
			} else {
				String data =  postMethod.getResponseBodyAsString();
				AppLogger.getLogger().debug(data);
				return data;
			}
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: "+ host);
		} catch (Exception e) {
			AppLogger.getLogger().error(e.getMessage(),e);
			throw new ExchangeGeneralException(e.getMessage());
		} 
	}

}	//	EOF class BaseEmailService
