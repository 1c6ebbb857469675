/*
 * Works with mail in an Exchange mailbox over WebDAV. fetchEmails runs one SQL SEARCH on the
 * configured folder, filters results by sender and recipients, and maps each hit to an
 * ExchangeEmailDTO. saveEmail writes message properties with PROPPATCH to <folder>/<id>.EML and
 * then PUTs attachments; sendEmail submits that same URL. deleteEmail moves the item to another
 * folder, or deletes it. Each call opens its own WebdavResource through
 * ExchangeUtils.createResource and closes it in finally, so calls share only configuration.
 * listEmails, getEmail and the legacy delete path hand off to MailboxConnector instead.
 */
package jec.exchange.mail;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.EmailAddressDTO;
import jec.dto.ExchangeEmailDTO;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.TextUtils;
import jec.framework.exchange.methods.DeleteItemMethod;
import jec.framework.exchange.methods.MoveItemMethod;
import jec.framework.exchange.methods.PropPatchMethod;
import jec.framework.exchange.methods.SubmitMessageMethod;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import jec.utils.AppLogger;

import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

public class ExchangeEmailService {

	private String baseUrl;
	private String userName;
	private String password;
	private String mailboxName;
	/**
	 * Path segment placed between baseUrl and the mailbox. fetchEmails concatenates baseUrl +
	 * prefix directly, so baseUrl is expected to end with a slash.
	 */
	private String prefix;
	private String inboxFolderName;
	private boolean useSSL;
	/**
	 * When true, fetchEmails also downloads each listed message's full source with a GET.
	 */
	private boolean fetchFullEmail = false;
	private String fbaPassword = null;
	/**
	 * Written by both setFbaPath and setOwaAuthPath; whichever runs last wins. Passed to
	 * createResource with useFba.
	 */
	private String owaAuthPath = "/exchweb/bin/auth/owaauth.dll";
	private boolean useBasicAuth = false;
	/**
	 * When true, the search adds a condition on urn:schemas:httpmail:read.
	 */
	private boolean unreadOnly = false;
	private boolean useFba = false;

	/**
	 * Only the move request in deleteEmail applies this poll interval and wait; the other requests
	 * ignore them.
	 */
	private int movePollIntervalMs = 50;
	private int moveWaitSeconds = 2;

	public ExchangeEmailService(String baseUrl, String prefix, String mailbox,
			String inboxFolderName, String username, String password,
			boolean useSSL) {
		this.baseUrl = baseUrl;
		this.prefix = prefix;
		this.mailboxName = mailbox;
		this.inboxFolderName = inboxFolderName;
		this.userName = username;
		this.password = password;
		this.useSSL = useSSL;
	}

	/**
	 * No setters exist for URL, credentials, mailbox or folder, so those fields stay null after
	 * this constructor.
	 */
	public ExchangeEmailService() {
		super();
	}

	/**
	 * lists emails from the inbox
	 * 
	 * @param hasBeenAlteredAfter
	 *            if not null, filters the folder by this date
	 * @param fromAddresses
	 *            filters on these from addresses
	 * @param toAddresses
	 *            filters on these to addresses
	 * @param pagingNumOfrows
	 *            if positive, limits the result to this number of rows
	 * @throws ExchangeGeneralException
	 */
	public ArrayList fetchEmails(Date hasBeenAlteredAfter,
			HashSet fromAddresses, HashSet toAddresses, int pagingNumOfrows)
			throws ExchangeGeneralException {

		String methodName = "getEmails";

		ArrayList emails = new ArrayList();

		// Never advanced, so the Range header always starts at row 0. For example, pagingNumOfrows
		// 25 sends "rows=0-24".
		int pagingIndex = 0;
		boolean finished = false;
		WebdavResource wdr = null;
		try {

			wdr = ExchangeUtils.createResource(baseUrl, prefix,
					mailboxName, inboxFolderName, userName, password, useSSL,
					useBasicAuth, useFba, owaAuthPath, fbaPassword);

			HttpClient client = wdr.retrieveSessionInstance();

			// Whitespace becomes %20, so a folder "Sent Items" yields ".../Sent%20Items". The same
			// escaped form is used in extractUniqueId.
			String sFolderUrl = (baseUrl + prefix + "/" + mailboxName + "/"
					+ inboxFolderName).replaceAll("\\s", "%20");

			AppLogger.getLogger().debug("sFolderUrl: " + sFolderUrl);
			// The body runs once, because finished is set to true after the first search.
			while (!finished) {

				// Add a filter for unread messages
				String readFilter = "";
				if (unreadOnly) {
					readFilter = " AND \"urn:schemas:httpmail:read\"= False ";
				}

				// build the search request
				StringBuilder searchQuery = new StringBuilder();
				searchQuery.append("<?xml version=\"1.0\"?>");
				searchQuery
						.append("<D:searchrequest xmlns:D = \"DAV:\">"); // DAV
																			// namespace
				searchQuery.append("<D:sql>");
				// selects the requested properties, note that the names of the
				// properties need to be declared acordingly to the namespace it
				// belongs to
				searchQuery
						.append("SELECT \"DAV:uid\", \"urn:schemas:httpmail:from\", \"urn:schemas:httpmail:to\", \"urn:schemas:httpmail:cc\","
								+ " \"urn:schemas:httpmail:bcc\", \"urn:schemas:httpmail:datereceived\","
								+ " \"urn:schemas:httpmail:subject\", \"urn:schemas:httpmail:textdescription\","
								+ " \"urn:schemas:httpmail:htmldescription\", \"urn:schemas:httpmail:read\","
								+ " \"urn:schemas:httpmail:hasattachment\",\"DAV:contentclass\"");
				// specifies that we are searching in the Inbox folder

				searchQuery.append(" FROM \"").append(sFolderUrl).append("\" ")
						.append("WHERE \"DAV:ishidden\"=False ").append(
								readFilter);// read filter is an empty string if
											// set to false
				// retrieve only messages received after the date specified

				if (hasBeenAlteredAfter != null) {
					// The comparison sign is written as &gt; because the query travels inside an
					// XML body; a bare '>' would break the request.
					// formatDate writes the JVM zone's clock time, so the date's UTC clock time is passed.
					searchQuery
							.append("AND \"urn:schemas:httpmail:datereceived\" &gt; CAST(\"")
							.append(
									ExchangeUtils.formatDate(hasBeenAlteredAfter.getTime() - TimeZone.getDefault().getOffset(hasBeenAlteredAfter.getTime())))
							.append("\" as 'dateTime') ");
				}

				// sort by received date
				searchQuery
						.append("ORDER BY \"urn:schemas:httpmail:datereceived\" ");
				searchQuery.append("</D:sql>");
				searchQuery.append("</D:searchrequest>");

				SearchMethod method = new SearchMethod(sFolderUrl, searchQuery
						.toString());
				if (pagingNumOfrows > 0) {
					// limit the result to the requested number of rows
					method.addRequestHeader("Range", "rows=" + pagingIndex + "-" + (pagingIndex + (pagingNumOfrows - 1)));
				}

				int i = 0;

				// The SEARCH status goes to checkStatus before any response is read.
				ExchangeUtils.checkStatus(client.executeMethod(method), null);

				// Each response URL is one message. Property names are looked up with the a:
				// prefix for DAV and d: for urn:schemas:httpmail.
				Enumeration responseURLs = method.getAllResponseURLs();
				Enumeration properties = null;
				Property prop = null;

				String subject = null;
				String sender = null;
				String to = null;
				String cc = null;
				String body = null;
				String htmlBody;
				String bcc = null;

				while (responseURLs.hasMoreElements()) {
					i++;
					String responseURL = (String) responseURLs.nextElement();
					properties = method.getResponseProperties(responseURL);
					HashMap hashMap = new HashMap();
					while (properties.hasMoreElements()) {
						prop = (Property) properties.nextElement();
						hashMap.put(prop.getName(),
								prop.getPropertyAsString());
						AppLogger.getLogger().debug(
								"prop.getName() " + prop.getName());
						AppLogger.getLogger().debug(
								"prop.getPropertyAsString() "
										+ prop.getPropertyAsString());
					}
					if (properties != null) {

						boolean discardObject = false;

						// uid, from, datereceived, read, hasattachment and contentclass are
						// read without a null check, so a result without one of them ends the call
						// with a NullPointerException; a missing To is null.
						String messageId = hashMap.get("a:uid").toString();
						String fromField = hashMap.get("d:from").toString();
						String toField = (String) hashMap.get("d:to");

						if (fromAddresses != null) {
							EmailAddressDTO[] addresses = ExchangeEmailDTO
									.parseExchangeEmailField(fromField);
							if (addresses == null
									|| addresses.length == 0
									|| !fromAddresses
											.contains(addresses[0]
													.getEmailAddress()
													.toLowerCase())) {
								discardObject = true;
							}
						}

						// Kept if any parsed recipient, lowercased, is in toAddresses. A null
						// parse result, or no match, discards the message.
						if (!discardObject && toAddresses != null) {
							EmailAddressDTO[] addresses = ExchangeEmailDTO
									.parseExchangeEmailField(toField);
							if (addresses != null) {
								boolean ok = false;
								for (int ii = 0; ii < addresses.length; ii++) {
									if (toAddresses.contains(addresses[ii]
											.getEmailAddress().toLowerCase())) {
										ok = true;
										break;
									}
								}
								if (!ok) {
									discardObject = true;
								}
							} else {
								discardObject = true;
							}
						}

						if (discardObject) {
							// filtering this object
							continue;
						}

						ExchangeEmailDTO eex = new ExchangeEmailDTO();
						// A failed download is logged and the message is still added without its
						// source.
						if (this.fetchFullEmail) {
							try {
								loadFullEmail(responseURL, client, eex);
							} catch (Exception e) {
								AppLogger.getLogger().warn(
										"failed to get FullEmail", e);
							}
						}
						eex.setMessageId(messageId);
						// Derived from the response URL, not from a property.
						eex.setUniqueIdForUrl(extractUniqueId(responseURL));
						eex.setDateReceivedStr(hashMap.get("d:datereceived")
								.toString());

						if (hashMap.get("d:subject") != null) {
							subject = hashMap.get("d:subject").toString();
						} else {
							subject = null;
						}
						AppLogger.getLogger().debug("subject: " + subject);
						eex.setSubject(subject);

						if (hashMap.get("d:to") != null) {
							to = hashMap.get("d:to").toString();
							eex.setTo(to);
						}
						if (hashMap.get("d:from") != null) {
							sender = hashMap.get("d:from").toString();
							eex.setFrom(sender);
						}
						if (hashMap.get("d:cc") != null) {
							cc = hashMap.get("d:cc").toString();
							eex.setCc(cc);
						}

						// a property the message lacks comes back empty
						if (hashMap.get("d:textdescription") != null && !hashMap.get("d:textdescription").equals("")) {
							body = hashMap.get("d:textdescription").toString();
						} else {
							body = null;
						}
						if (hashMap.get("d:htmldescription") != null && !hashMap.get("d:htmldescription").equals("")) {
							htmlBody = hashMap.get("d:htmldescription")
									.toString();
						} else {
							htmlBody = null;
						}

						// isRead is only ever set to true here; otherwise the DTO keeps its
						// default.
						if (hashMap.get("d:read").toString().equals("1")) {

							eex.setIsRead(true);
						}

						if (hashMap.get("d:hasattachment").toString().equals(
								"1")) {

							eex.setHasAttachment(true);
						} else {

							eex.setHasAttachment(false);
						}

						boolean isCalendar = hashMap
								.get("a:contentclass")
								.toString()
								.equals("urn:content-classes:calendarmessage");

						eex.setIsCalendarMessage(isCalendar);

						// bodies are cut to 10000 characters
						if (body != null && body.length() > 10000) {
							body = body.substring(0, 10000);
							body += " ...";
						}

						// Sanitizing runs before truncation, so the limit applies to the sanitized
						// text.
						htmlBody = TextUtils.sanitizeHtml(htmlBody);
						if (htmlBody != null && htmlBody.length() > 10000) {
							htmlBody = htmlBody.substring(0, 10000);
							htmlBody += " ...";
						}

						eex.setBody(body);
						eex.setHtmlBody(htmlBody);
						Object bccObj = hashMap.get("d:bcc");
						if (bccObj != null) {
							bcc = bccObj.toString();
							eex.setBcc(bcc);
						}

						emails.add(eex);

					}// if has properties
				}// while has responseURLs

				// a single search request is sent
				finished = true;

			}// end while

		} catch (URIException e) {
			// A URIException is passed to handleUriException; if that returns normally, the emails
			// collected so far are returned.
			ExchangeUtils.handleUriException(e, null);
		} catch (IOException e) {
			throw new ExchangeGeneralException(this.getClass() + "."
					+ methodName + e.getMessage());
		} finally {
			// Runs on success and on every exception path.
			ExchangeUtils.close(wdr);
		}

		return emails;
	}

	/**
	 * Passes this instance's prefix, mailbox, credentials, folder and SSL flag to a new
	 * MailboxConnector, together with the host, domain, FBA path, item count and EML flag given
	 * here. The password is masked in the log.
	 */
	public ArrayList listEmails(String exchangeHost, String domainName,
			String fbaPath, int numberOfItems, boolean pullEmlContent)
			throws ExchangeGeneralException {

		MailboxConnector connector = new MailboxConnector(
				exchangeHost, domainName, prefix, mailboxName, userName,
				password, inboxFolderName, useSSL, fbaPath, numberOfItems,
				pullEmlContent);

		AppLogger.getLogger().debug(
				"============== Connector information ======================");
		AppLogger.getLogger().debug("exchangeHost: " + exchangeHost);
		AppLogger.getLogger().debug("userName: " + userName);
		AppLogger.getLogger().debug("domain: " + domainName);
		AppLogger.getLogger().debug("password: XXXXXXXX");
		AppLogger.getLogger().debug("prefix: " + prefix);
		AppLogger.getLogger().debug("mailbox: " + mailboxName);
		AppLogger.getLogger().debug(
				"inboxFolderName: " + inboxFolderName);
		AppLogger.getLogger().debug("fbaPath: " + fbaPath);
		AppLogger.getLogger().debug("useSSL: " + useSSL);
		AppLogger.getLogger().debug(
				"===========================================================");

		return connector.listEmails();

	}

	/**
	 * fetch the email in a new connection
	 * 
	 * @throws ExchangeGeneralException
	 */
	public ExchangeEmailDTO getEmail(String mailEntityId)
			throws ExchangeGeneralException {

		// The connector is built from the id alone; none of this instance's settings reach it.
		MailboxConnector connector = new MailboxConnector(
				mailEntityId);

		return connector.getEmail();
	}

	/**
	 * delete email
	 * 
	 * @param uniqueId
	 *            unique id of the email in the inbox folder
	 * @param exchangeHost
	 *            host name of the exchange server
	 * @param delFolderName
	 *            folder name of destination folder
	 * @param useLegacy
	 *            delete through a new connector
	 * @throws ExchangeGeneralException
	 */
	public void deleteEmail(String uniqueId, String exchangeHost,
			String userDomain, String fbaPath, String delFolderName,
			boolean useLegacy) throws ExchangeGeneralException {

		String itemLocationURLfixed = null;

		// This item URL is built from exchangeHost and the scheme, unlike the baseUrl-based URLs used
		// elsewhere.
		String scheme = "http://";
		if (useSSL) {
			scheme = "https://";
		}

		itemLocationURLfixed = (scheme + exchangeHost + "/" + prefix + "/"
				+ this.mailboxName + "/" + inboxFolderName + "/" + uniqueId
				+ ".eml").replaceAll("\\s", "%20");

		if (useLegacy) {
			// The legacy path uses a connector with an item count of 1 and no EML content.
			MailboxConnector connector = new MailboxConnector(
					exchangeHost, userDomain, prefix, mailboxName, userName,
					password, inboxFolderName, useSSL, fbaPath, 1, false);

			connector.deleteEmail(itemLocationURLfixed, delFolderName);

		} else {

			// The relative item path is given to createResource where the other methods pass the
			// folder name.
			String itemPath = ExchangeUtils.toRelativePath(itemLocationURLfixed);

			// A failed resource creation reaches the caller.
			WebdavResource wdr = ExchangeUtils.createResource(baseUrl, prefix, mailboxName,
					itemPath, userName, password, useSSL, useBasicAuth,
					useFba, owaAuthPath, fbaPassword);
			// Destination is the folder URL with a trailing slash.
			String itemDestinationURL = baseUrl + prefix + "/" + mailboxName
					+ "/" + delFolderName + "/";
			String baseLocation = "/" + prefix + "/" + mailboxName + "/" + itemPath;
			int retStatus = -1;
			try {
				// The exact, case-sensitive match of user and mailbox is what chooses a move over
				// a direct delete.
				if (userName.equals(mailboxName)) {

					AppLogger.getLogger().debug("baseLocation: " + baseLocation);
					AppLogger.getLogger().debug(
							"itemDestinationURL: " + itemDestinationURL);
					AppLogger.getLogger().debug(
							"itemLocationURL: " + itemLocationURLfixed);
					MoveItemMethod moveMethod = new MoveItemMethod(baseLocation,
							itemLocationURLfixed, itemDestinationURL);
					moveMethod.setPollInterval(this.movePollIntervalMs);
					moveMethod.setWaitSeconds(this.moveWaitSeconds);
					AppLogger.getLogger().debug(
							"BMoveMethod constructor finished");
					wdr.retrieveSessionInstance().executeMethod(moveMethod);
					AppLogger.getLogger().debug(
							"BMoveMethod execute finished");
					retStatus = moveMethod.getStatusCode();
					// if failed from move method will delete item (without
					// putting it in trash...).
					if (retStatus == 401) {
						AppLogger.getLogger().warn(
								"failed move trying delete");
						AppLogger.getLogger().warn("trying delete");
						DeleteItemMethod deleteMethod = new DeleteItemMethod(
								itemLocationURLfixed);
						wdr.retrieveSessionInstance().executeMethod(deleteMethod);

						retStatus = deleteMethod.getStatusCode();
					}
				} else {
					AppLogger
							.getLogger()
							.info(
									"_username and MailboxName are diffrent, using delete method not moving to deleted items.");
					DeleteItemMethod deleteMethod = new DeleteItemMethod(
							itemLocationURLfixed);
					wdr.retrieveSessionInstance().executeMethod(deleteMethod);
					retStatus = deleteMethod.getStatusCode();
				}
				AppLogger.getLogger().debug(
						"getStatusCode finished");

				AppLogger.getLogger().debug(
						"Delete Status code: " + retStatus);

				// Checks whichever status came last: the move, or the delete that followed a 401.
				ExchangeUtils.checkStatus(retStatus, null);
			} catch (HttpRecoverableException e) {
				// HttpRecoverableException is caught first because it is the narrowest. Other HTTP
				// protocol errors become a general exception, and remaining IO errors a connection
				// exception.
				throw new ExchangeConnectionException("can't connect to: " + baseUrl, e);
			} catch (HttpException e) {
				throw new ExchangeGeneralException(e.getMessage(), e);

			} catch (IOException e) {
				// Compares against the exact message text.
				if ("ParseResponseTimeOut".equals(e.getMessage())) {
					// On this timeout no exception is raised and the delete is treated as done.
					AppLogger
							.getLogger()
							.warn(
									"No Exchange response for delete action.");
				} else {
					throw new ExchangeConnectionException("can't connect to: " + baseUrl, e);
				}
			} finally {
				ExchangeUtils.close(wdr);
			}
		}
	}

	/**
	 * Create or Update Email, note the loop in creating attachments.
	 * 
	 * @param email
	 * @throws ExchangeGeneralException
	 */
	public void saveEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {

		String methodName = "createOrUpdateEmail";
		WebdavResource wdr = null;
		try {
			wdr = ExchangeUtils.createResource(baseUrl, prefix, mailboxName,
					inboxFolderName, userName, password, useSSL, useBasicAuth,
					useFba, owaAuthPath, fbaPassword);
			HttpClient client = wdr.retrieveSessionInstance();

			String prefixStr = "";
			// With an empty prefix no extra slash is added, so the URL reads baseUrl + mailbox.
			if (this.prefix != null && this.prefix.length() > 0) {
				prefixStr = this.prefix + "/";
			}

			String folderUrl = baseUrl + prefixStr + this.mailboxName + "/"
					+ inboxFolderName;
			folderUrl = folderUrl.replaceAll("\\s", "%20");// substitute spaces
															// to HTTP address
															// spaces
			String itemUrl = folderUrl + "/" + email.getUniqueIdForUrl()
					+ ".EML";

			// Only non-null DTO fields are added as properties, so a null field leaves any stored
			// value untouched.
			PropPatchMethod meth = new PropPatchMethod(itemUrl);

			if (email.getSubject() != null) {
				// The subject goes through TextUtils.encodeSubject; the body values are sent
				// unchanged.
				meth.setProperty("subject", TextUtils.encodeSubject(email
						.getSubject()), "m", "urn:schemas:httpmail:");
			}

			if (email.getBody() != null) {
				meth.setProperty("textdescription", email.getBody(), "m",
						"urn:schemas:httpmail:");
			}

			if (email.getHtmlBody() != null) {
				meth.setProperty("htmldescription", email.getHtmlBody(), "m",
						"urn:schemas:httpmail:");
			}

			if (email.getTo() != null) {

				// Address fields use the urn:schemas:mailheader: namespace under prefix "d";
				// subject and bodies use httpmail under "m".
				meth.setProperty("to", email.getTo(), "d",
						"urn:schemas:mailheader:");
			}
			if (email.getFrom() != null) {

				meth.setProperty("from", email.getFrom(), "d",
						"urn:schemas:mailheader:");
			}
			if (email.getCc() != null) {
				meth.setProperty("cc", email.getCc(), "d",
						"urn:schemas:mailheader:");
			}
			if (email.getBcc() != null) {
				meth.setProperty("bcc", email.getBcc(), "d",
						"urn:schemas:mailheader:");
			}

			// The message class is set on every save.
			meth.setProperty("outlookmessageclass", "IPM.Email", "e",
					"http://schemas.microsoft.com/exchange/");

			// Attachments are uploaded only after the PROPPATCH status has passed checkStatus, so
			// they land under an existing item.
			ExchangeUtils.checkStatus(client.executeMethod(meth), null);

			if (email.getAttachmentsAsAttachmentDTOArrayList() != null) {
				for (int i = 0; i < email.getAttachmentsAsAttachmentDTOArrayList()
						.size(); i++) {
					AttachmentDTO attach = email
							.getAttachmentsAsAttachmentDTOArrayList().get(i);
					try (FileInputStream fis = new FileInputStream(attach.getPath())) {
						// A missing attachment file or a failed PUT ends the call with an
						// exception; the message saved so far stays.
						PutMethod putMethod = new PutMethod(itemUrl + "/"
								+ attach.getName());
						putMethod.setRequestBody(fis);
						ExchangeUtils.checkStatus(client.executeMethod(putMethod), null);
					} catch (FileNotFoundException e) {
						throw new ExchangeGeneralException(
								"failed to find path: " + attach.getPath(), e);
					}
				}
			}
		} catch (URIException e) {
			ExchangeUtils.handleUriException(e, null);
		} catch (IOException e) {
			throw new ExchangeGeneralException(methodName + e.getMessage());
		} finally {
			ExchangeUtils.close(wdr);
		}
	}

	/**
	 * submits an already saved message for sending
	 */
	public void sendEmail(String uniqueId) throws ExchangeGeneralException {

		String methodName = "sendEmail";
		WebdavResource wdr = null;
		try {
			wdr = ExchangeUtils.createResource(baseUrl, prefix, mailboxName,
					inboxFolderName, userName, password, useSSL, useBasicAuth,
					useFba, owaAuthPath, fbaPassword);

			String prefixStr = "";
			if (this.prefix != null && this.prefix.length() > 0) {
				prefixStr = this.prefix + "/";
			}

			String mailboxUrl = baseUrl + prefixStr + this.mailboxName;

			String hashHashDavMailSubmissionURI = mailboxUrl
					+ "/%23%23DavMailSubmissionURI%23%23/";
			// The same ".EML" URL form as saveEmail, so uniqueId must be the value the message was
			// saved under.
			String messageUrl = (mailboxUrl
					+ "/"
					+ inboxFolderName
					+ "/" + uniqueId + ".EML").replaceAll("\\s", "%20");

			try {
				SubmitMessageMethod meth = new SubmitMessageMethod(mailboxUrl,
						messageUrl, hashHashDavMailSubmissionURI);
				wdr.retrieveSessionInstance().executeMethod(meth);
				// The submit status is checked here; a failing status reaches the caller through
				// checkStatus.
				ExchangeUtils.checkStatus(meth.getStatusCode(), null);

			} catch (HttpRecoverableException e) {
				throw new ExchangeConnectionException("can't connect to: " + baseUrl, e);
			} catch (HttpException e) {
				throw new ExchangeGeneralException(methodName + e.getMessage(), e);

			} catch (IOException e) {
				throw new ExchangeConnectionException("can't connect to: " + baseUrl, e);
			}

		} finally {
			ExchangeUtils.close(wdr);
		}
	}

	public void saveAndSendEmail(ExchangeEmailDTO email)
			throws ExchangeGeneralException {
		// Saving runs first so the item exists; if saving throws, nothing is sent.
		saveEmail(email);
		sendEmail(email.getUniqueIdForUrl());
	}

	private String extractUniqueId(String responseURL) {

		// the part after the folder name (spaces escaped) has the form "/<id>.eml"
		String[] splitUrl = responseURL.split(Pattern.quote(inboxFolderName.replaceAll("\\s", "%20")));
		String UniqueIDForUrl = null;

		if (splitUrl.length > 1) {
			UniqueIDForUrl = splitUrl[1].toLowerCase().split("\\.eml")[0]
					.substring(1);
			AppLogger.getLogger().debug(
					"UniqueIDForUrl is: " + UniqueIDForUrl);

		} else {
			AppLogger.getLogger().error("UniqueIDForUrl is null");
		}

		return UniqueIDForUrl;
	}

	/**
	 * loads the full message source into the dto
	 * 
	 * @param eMailUrl
	 * @param exchangeClient
	 */
	private void loadFullEmail(String eMailUrl, HttpClient exchangeClient,
			ExchangeEmailDTO dto) {

		// The Translate: F header asks the server for the stored message source rather than a
		// rendered page. Failures are only logged, and the DTO's source stays unset.
		GetMethod getEntity = new GetMethod(eMailUrl);
		getEntity.setRequestHeader("Translate", "F");

		int status = 0;
		try {
			status = exchangeClient.executeMethod(getEntity);
			if (status != 200) {
				AppLogger.getLogger().error(
						"Getting message: " + eMailUrl + " failed"
								+ " status=" + status);
			} else {

				String emailSource = getEntity.getResponseBodyAsString();
				dto.setEmailStr(emailSource);
			}
		} catch (HttpException e) {
			AppLogger.getLogger().error(
					"HttpException in getFullEmailFromURL()):" + e.getMessage());
		} catch (IOException e) {
			AppLogger.getLogger().error(
					"IO error in getFullEmailFromURL():" + e.getMessage());
		}

	}

	// SETTERS

	public void setFetchFullEmail(boolean fetchFullEmail) {
		this.fetchFullEmail = fetchFullEmail;
	}

	/**
	 * Writes owaAuthPath, the same field as setOwaAuthPath.
	 */
	public void setFbaPath(String fbaPath) {
		this.owaAuthPath = fbaPath;
	}

	public void setFbaPassword(String fbaPassword) {
		this.fbaPassword = fbaPassword;
	}

	public void setOwaAuthPath(String owaAuthPath) {
		this.owaAuthPath = owaAuthPath;
	}

	public void setUseBasicAuth(boolean useBasicAuth) {
		this.useBasicAuth = useBasicAuth;
	}

	public void setUnreadOnly(boolean unreadOnly) {
		this.unreadOnly = unreadOnly;
	}

	/**
	 * Passed to every createResource call to select forms-based login.
	 */
	public void setUseFba(boolean useFba) {
		this.useFba = useFba;
	}

}
