/*
 * Works in one of two modes, chosen by the constructor. The long constructor builds an
 * ExchangeEmailService for the folder and leaves mailEntityId null, so only listEmails and
 * deleteEmail can work. The one-argument constructor stores a message URL and leaves the service
 * null, so only getEmail can work. getEmail fetches the stored message over plain HTTP GET and
 * copies its MIME headers into an ExchangeEmailDTO.
 */
package jec.exchange.mail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;
import jec.framework.util.ExchangeUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * A connection to one mailbox folder, opened for a single listing, read or delete.
 */
public class MailboxConnector {

	/**
	 * Null after the one-argument constructor.
	 */
	private ExchangeEmailService service;
	private String exchangeHost;
	private String domainName;
	private String fbaPath;
	private int numberOfItems;
	private String mailEntityId;

	public MailboxConnector(String exchangeHost, String domainName, String prefix, String mailbox, String userName,
			String password, String inboxFolderName, boolean useSSL, String fbaPath, int numberOfItems,
			boolean pullEmlContent) {
		this.exchangeHost = exchangeHost;
		this.domainName = domainName;
		this.fbaPath = fbaPath;
		this.numberOfItems = numberOfItems;
		// The service base URL is only scheme, host and "/"; prefix, mailbox and folder go to the
		// service separately.
		service = new ExchangeEmailService((useSSL ? "https://" : "http://") + exchangeHost + "/", prefix, mailbox,
				inboxFolderName, userName, password, useSSL);
		service.setFetchFullEmail(pullEmlContent);
		// A null fbaPath leaves the service's form-based login as it was; a non-null one turns it
		// on with that path.
		if (fbaPath != null) {
			service.setUseFba(true);
			service.setOwaAuthPath(fbaPath);
		}
	}

	/**
	 * @param mailEntityId the URL of the message, with the user's name and password as its user
	 *            info
	 */
	public MailboxConnector(String mailEntityId) {
		this.mailEntityId = mailEntityId;
	}

	public ArrayList listEmails() throws ExchangeGeneralException {
		return service.fetchEmails(null, null, null, numberOfItems);
	}

	/** moves the message at the URL to the folder, or deletes it when the move is refused */
	public void deleteEmail(String itemUrl, String delFolderName) throws ExchangeGeneralException {
		// Takes the last path segment and drops a trailing ".eml" in any case:
		// ".../Inbox/Hello.EML" gives "Hello". A URL without '/' is used whole, since lastIndexOf
		// gives -1 and the substring starts at 0.
		String uniqueId = itemUrl.substring(itemUrl.lastIndexOf('/') + 1).replaceFirst("(?i)\\.eml$", "");
		service.deleteEmail(uniqueId, exchangeHost, domainName, fbaPath, delFolderName, false);
	}

	public ExchangeEmailDTO getEmail() throws ExchangeGeneralException {
		GetMethod get = null;
		try {
			HttpURL url = mailEntityId.startsWith("https") ? new HttpsURL(mailEntityId.toCharArray())
					: new HttpURL(mailEntityId.toCharArray());
			HttpClient client = new HttpClient();
			// A null realm matches any realm on the host; preemptive mode sends the credentials
			// with the first request.
			client.getState().setCredentials(null, url.getHost(),
					new UsernamePasswordCredentials(url.getUser(), url.getPassword()));
			client.getState().setAuthenticationPreemptive(true);
			// Rebuilt from scheme, host, port and escaped path only, so the user info of
			// mailEntityId is not sent in the request URL.
			get = new GetMethod(url.getScheme() + "://" + url.getHost() + ":" + url.getPort() + url.getEscapedPathQuery());
			// Translate: F asks for the stored message itself
			get.setRequestHeader("Translate", "F");
			// A non-2xx status throws here, before the body is read.
			ExchangeUtils.checkStatus(client.executeMethod(get), null);
			String source = get.getResponseBodyAsString();
			ExchangeEmailDTO email = new ExchangeEmailDTO();
			email.setEmailStr(source);
			// ISO-8859-1 turns each character 0 to 255 back into one byte, which is what the
			// MimeMessage parser reads; no mail session is needed just to parse.
			MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(source.getBytes(StandardCharsets.ISO_8859_1)));
			email.setSubject(message.getSubject());
			// getHeader joins repeated headers with ","; an absent header gives null.
			email.setFrom(message.getHeader("From", ","));
			email.setTo(message.getHeader("To", ","));
			email.setCc(message.getHeader("Cc", ","));
			// The message's Date header, not the time the server received it.
			email.setDateReceived(message.getSentDate());
			// Unlike deleteEmail, lowercases before stripping, so ".../Inbox/Hello.EML" gives
			// "hello".
			email.setUniqueIdForUrl(mailEntityId.substring(mailEntityId.lastIndexOf('/') + 1).toLowerCase().replaceFirst("\\.eml$", ""));
			return email;
		} catch (MessagingException e) {
			throw new ExchangeGeneralException("can't read the message: " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to the message server", e);
		} finally {
			// Null when the URL parse or client setup threw before the GET was built.
			if (get != null) {
				get.releaseConnection();
			}
		}
	}
}
