/*
 * Fetches the items of one mail folder by posting an XML request to the server's Exchange.asmx
 * endpoint and turning the reply into shallow email DTOs. fetchItems gets an HttpClient from
 * ExchangeSessionFactory using the connection fields inherited from BaseEmailService, and sends
 * the request built for folderId. On HTTP 200 it hands the body to parseItems, which walks each
 * element under t:Items into a name-to-text map and passes it to toShallowDto. Any non-200 status
 * or non-IO failure leaves the result null.
 */
package jec.exchange.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailShallowDTO;
import jec.exchange.BaseEmailService;
import jec.exchange.EwsRequestBuilder;
import jec.framework.util.ExchangeSessionFactory;
import jec.framework.util.XmlUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EwsEmailService extends BaseEmailService {
	/**
	 * Folder passed to EwsRequestBuilder.findItemsWithProperties; it is fixed at construction.
	 */
	private String folderId;

	public EwsEmailService(String baseUrl, String host, String userName, String password,
			String mailbox, boolean useSsl, String domain, String folderId) {
		super(baseUrl, host, userName, password, mailbox, useSsl, domain);
		this.folderId = folderId;
	}

	/**
	 * Builds one DTO per element child of t:Items, keyed by child element names. If t:Items is
	 * missing, itemsNode is null and the call throws.
	 */
	private ArrayList parseItems(String xml) {
		ArrayList items = new ArrayList();

		Node itemsNode = XmlUtils.findNode(XmlUtils.parseXml(xml), "t:Items");

		NodeList children = itemsNode.getChildNodes();
		AppLogger.getLogger().debug(
				"number of emails: " + children.getLength());
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// whitespace text nodes between items are no items
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			NodeList fields = node.getChildNodes();
			HashMap hashMap = new HashMap();
			// Every child of an item, text nodes included, goes into the map under its node name.
			// A repeated name keeps the last value. Keys the DTO mapping does not read are
			// ignored.
			for (int j = 0; j < fields.getLength(); j++) {
				Node item = fields.item(j);
				String nodeName = item.getNodeName();
				// the item id is the Id attribute of t:ItemId
				String textContent = nodeName.equals("t:ItemId") ? ((Element) item).getAttribute("Id")
						: item.getTextContent();
				hashMap.put(nodeName, textContent);
			}
			ExchangeEmailShallowDTO dto = toShallowDto(hashMap);
			items.add(dto);
		}
		return items;
	}

	/**
	 * Copies only the five known keys; an absent key leaves that DTO field unset. The received
	 * date text is converted by ExchangeSessionFactory.parseDate.
	 */
	ExchangeEmailShallowDTO toShallowDto(HashMap hashMap) {
		ExchangeEmailShallowDTO dto = new ExchangeEmailShallowDTO();

		if (hashMap.get("t:ItemId") != null)
			dto.setId(hashMap.get("t:ItemId").toString());
		if (hashMap.get("t:Subject") != null)
			dto.setSubject(hashMap.get("t:Subject").toString());
		if (hashMap.get("t:DateTimeReceived") != null)
			dto.setDateReceived(ExchangeSessionFactory.parseDate(hashMap.get(
					"t:DateTimeReceived").toString()));
		if (hashMap.get("t:DisplayCc") != null)
			dto.setCc(hashMap.get("t:DisplayCc").toString());
		if (hashMap.get("t:DisplayTo") != null)
			dto.setTo(hashMap.get("t:DisplayTo").toString());
		return dto;
	}

	/**
	 * Returns null when the status is not 200 or when any non-IO exception occurs, such as a parse
	 * failure; these are only logged. IOExceptions become ExchangeConnectionException. The
	 * connection is released in every case.
	 */
	public ArrayList fetchItems() throws ExchangeGeneralException {
		ArrayList items = null;
		PostMethod meth = null;
		try {
			// The path is appended directly, so baseUrl must end with a slash.
			String targetUrl = baseUrl + "ews/Exchange.asmx";
			HttpClient exchangeClient = ExchangeSessionFactory
					.getHttpClient(targetUrl, host, mailbox, domain, "",
							userName, password, useSsl, proxyEnabled,
							ntlmAuth, proxyHost, proxyCredentials);
			meth = new PostMethod(targetUrl);
			meth.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
			String request = EwsRequestBuilder.getInstance()
					.findItemsWithProperties(folderId);
			meth.setRequestBody(request);
			exchangeClient.executeMethod(meth);
			int statusCode = meth.getStatusCode();

			// A non-200 reply is only logged and is not thrown.
			if (statusCode != 200) {
				AppLogger.getLogger().error("status: " + statusCode);
			} else {
				String xml = meth.getResponseBodyAsString();
				AppLogger.getLogger().debug(xml);
				items = parseItems(xml);
			}

		} catch (IOException e) {
			throw new ExchangeConnectionException("can't connect to: " + host);
		} catch (Exception e) {
			AppLogger.getLogger().error(e);
		} finally {
			if (meth != null)
				meth.releaseConnection();
		}
		return items;
	}

	/*------------------setters----------------------*/
	@Override
	public void setFbaPath(String fbaPath) {
		// Stored in the inherited fba field.
		this.fba = fbaPath;
	}

	@Override
	public void setUseBasicAuth(boolean useBasicAuth) {
		this.useBasicAuth = useBasicAuth;
	}
}
