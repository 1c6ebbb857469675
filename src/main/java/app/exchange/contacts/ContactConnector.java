/*
 * Fetches contacts from an Exchange Web Services endpoint and turns the SOAP reply into
 * ExchangeContactDTO objects. getContacts asks for the items of the contacts folder.
 * getContactsInFolder first takes a folder id from the findPublicFolders reply and asks for that
 * folder's items. Both post to baseUrl plus ews/Exchange.asmx using connection settings held by
 * the base class. Both then hand the body to parseContacts, which flattens each item into a key
 * map that toContactDto copies into a DTO.
 */
package app.exchange.contacts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeContactDTO;
import jec.exchange.BaseEmailService;
import jec.exchange.EwsRequestBuilder;
import jec.framework.util.ExchangeSessionFactory;
import jec.framework.util.XmlUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import jec.utils.AppLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fields such as baseUrl, host, mailbox and the proxy settings are not declared here and come from
 * BaseEmailService; only prefix is kept by this class.
 */
public class ContactConnector extends BaseEmailService {

    /**
     * Set from the constructor's commonName argument and passed to
     * ExchangeSessionFactory.getHttpClient with the other connection settings on every request.
     */
    private String prefix;

    public ContactConnector(String baseUrl, String host, String userName, String password, String mailbox, boolean useSsl, String domain, String commonName) {
        super(baseUrl, host, userName, password, mailbox, useSsl, domain);
        this.prefix = commonName;

    }

    /**
     * Returns one DTO per child of the t:Items node in the reply. A transport IOException becomes
     * ExchangeConnectionException naming the host. Any other exception is logged with its stack
     * and rethrown as ExchangeGeneralException carrying only its message.
     */
    public ArrayList getContacts() throws ExchangeGeneralException {
        String fullUrl;

        PostMethod post = null;
        String returnxml = null;
        try {
            fullUrl = baseUrl + "ews/Exchange.asmx";
            // The client is requested anew on each call with the current connection fields, prefix
            // included.
            HttpClient httpConn = ExchangeSessionFactory.getHttpClient(fullUrl, host, mailbox, domain, prefix, userName, password, useSsl, proxyEnabled, ntlmAuth, proxyHost, proxyCredentials);
            post = new PostMethod(fullUrl);

            post.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
            String soapRequest = EwsRequestBuilder.getInstance().findItemsInFolder("contacts");
            post.setRequestBody(soapRequest);
            httpConn.executeMethod(post);

            int status = post.getStatusCode();
            // Any status other than 200, other 2xx codes included, counts as failure, and the
            // response body is logged at error level first. The exception is raised inside the
            // try, so it passes through the catch clauses below.
            if (status != 200) {
                AppLogger.getLogger().error("status: " + status);
                returnxml = post.getResponseBodyAsString();
                AppLogger.getLogger().error(returnxml);
                throw new ExchangeGeneralException("status: " + status);
            }
            returnxml = post.getResponseBodyAsString();
            AppLogger.getLogger().debug(returnxml);
            // On success the body is logged only at debug level before parsing.
            return this.parseContacts(returnxml);
        } catch (IOException e) {
            throw new ExchangeConnectionException("can't connect to: " + host);
        } catch (Exception e) {
            AppLogger.getLogger().error(e.getMessage(), e);
            throw new ExchangeGeneralException(e.getMessage());
        }
    }

    /**
     * Follows the same request path as getContacts, but targets the folder id found by
     * parseFolderId instead of naming the contacts folder in the request.
     */
    public ArrayList getContactsInFolder() throws ExchangeGeneralException {
        String fullUrl;
        // Runs before the try, so failures from findPublicFolders or parseFolderId propagate as
        // they are instead of being logged and wrapped below. A null id, returned when no
        // t:ContactsFolder exists, is still passed to the request builder.
        String folderId = this.parseFolderId(findPublicFolders());
        PostMethod post = null;
        String returnxml = null;
        try {
            fullUrl = baseUrl + "ews/Exchange.asmx";
            HttpClient httpConn = ExchangeSessionFactory.getHttpClient(fullUrl, host, mailbox, domain, prefix, userName, password, useSsl, proxyEnabled, ntlmAuth, proxyHost, proxyCredentials);
            post = new PostMethod(fullUrl);
            post.addRequestHeader("Content-Type", "text/xml; charset=utf-8");
            String soapRequest = EwsRequestBuilder.getInstance().findItemsByFolderId(folderId);
            post.setRequestBody(soapRequest);
            httpConn.executeMethod(post);

            int status = post.getStatusCode();
            if (status != 200) {
                AppLogger.getLogger().error("status: " + status);
                returnxml = post.getResponseBodyAsString();
                AppLogger.getLogger().error(returnxml);
                throw new ExchangeGeneralException("status: " + status);
            }
            returnxml = post.getResponseBodyAsString();
            AppLogger.getLogger().debug(returnxml);
            return this.parseContacts(returnxml);
        } catch (IOException e) {
            throw new ExchangeConnectionException("can't connect to: " + host);
        } catch (Exception e) {
            AppLogger.getLogger().error(e.getMessage(), e);
            throw new ExchangeGeneralException(e.getMessage());
        }
    }

    /**
     * Every child node of t:Items becomes one DTO. Each child property of an item is stored in
     * that item's map under keys that toContactDto reads. If a key appears twice in one item, the
     * later value wins.
     */
    private ArrayList parseContacts(String s) {
        ArrayList contacts = new ArrayList();
        Document xmlDoc = XmlUtils.parse(s);
        Node items = XmlUtils.findNode(xmlDoc, "t:Items");
        NodeList itemList = items.getChildNodes();
        AppLogger.getLogger().debug("number of contacts: " + itemList.getLength());

        for (int cont = 0; cont < itemList.getLength(); cont++) {
            Node item = itemList.item(cont);
            NodeList contactProperties = item.getChildNodes();
            // A fresh map per item keeps one contact's properties from carrying over into the
            // next.
            HashMap contactMap = new HashMap();
            for (int cont1 = 0; cont1 < contactProperties.getLength(); cont1++) {
                Node property = contactProperties.item(cont1);
                //email adresses:
                if (property.getNodeName().equals("t:EmailAddresses")) {
                    NodeList emailAddresses = property.getChildNodes();
                    for (int cont2 = 0; cont2 < emailAddresses.getLength(); cont2++) {
                        Node email = emailAddresses.item(cont2);
                        // Keys are numbered by child position starting at 1, so the first child
                        // gives EmailAddress1; toContactDto reads only positions 1 to 3.
                        contactMap.put("EmailAddress" + (cont2 + 1), email.getTextContent());
                    }
                }
                //phone numbers
                if (property.getNodeName().equals("t:PhoneNumbers")) {
                    NodeList phoneNumbers = property.getChildNodes();
                    for (int cont2 = 0; cont2 < phoneNumbers.getLength(); cont2++) {
                        Node phoneNr = phoneNumbers.item(cont2);
                        // Key= and all double quotes are removed from the first attribute's text,
                        // so text Key="MobilePhone" becomes MobilePhone and is stored as
                        // phone:MobilePhone, the form toContactDto looks up.
                        String phonetype = phoneNr.getAttributes().item(0).toString();
                        phonetype = phonetype.replaceAll("Key=", "");
                        phonetype = phonetype.replaceAll("\\Q\"\\E", "");
                        contactMap.put("phone:" + phonetype, phoneNr.getTextContent());

                    }
                }
                // Every property is also stored under its own node name. For EmailAddresses and
                // PhoneNumbers this is the joined text of all their children, and only the
                // per-entry keys above are used. ItemId has no text: its Id attribute is stored.
                contactMap.put(property.getNodeName(), property.getNodeName().equals("t:ItemId")
                        ? property.getAttributes().getNamedItem("Id").getNodeValue() : property.getTextContent());
            }
            // Every item yields a DTO even when none of the mapped keys were found, in which case
            // all its fields stay unset.
            ExchangeContactDTO contactDTO = this.toContactDto(contactMap);
            contacts.add(contactDTO);
        }
        return contacts;
    }

    /**
     * Copies only keys that are present, so absent ones leave the DTO's defaults. Email and phone
     * values come from the per-entry keys built in parseContacts. Phone types other than
     * BusinessPhone, BusinessPhone2, HomePhone and MobilePhone are ignored.
     */
    ExchangeContactDTO toContactDto(HashMap contactMap) {
        ExchangeContactDTO contactDTO = new ExchangeContactDTO();
        if (contactMap.get("t:ItemId") != null)
            contactDTO.setExchangeId(contactMap.get("t:ItemId").toString());
        if (contactMap.get("t:GivenName") != null)
            contactDTO.setFirstName(contactMap.get("t:GivenName").toString());
        if (contactMap.get("t:MiddleName") != null)
            contactDTO.setMiddleName(contactMap.get("t:MiddleName").toString());
        if (contactMap.get("t:Surname") != null)
            contactDTO.setLastName(contactMap.get("t:Surname").toString());
        if (contactMap.get("t:CompanyName") != null)
            contactDTO.setCompany(contactMap.get("t:CompanyName").toString());
        if (contactMap.get("t:BusinessHomePage") != null)
            contactDTO.setWebAddress(contactMap.get("t:BusinessHomePage").toString());
        if (contactMap.get("t:JobTitle") != null)
            contactDTO.setJobTitle(contactMap.get("t:JobTitle").toString());
        if (contactMap.get("EmailAddress1") != null)
            contactDTO.setEmail(contactMap.get("EmailAddress1").toString());
        if (contactMap.get("EmailAddress2") != null)
            contactDTO.setEmail2(contactMap.get("EmailAddress2").toString());
        if (contactMap.get("EmailAddress3") != null)
            contactDTO.setEmail3(contactMap.get("EmailAddress3").toString());

        if (contactMap.get("phone:BusinessPhone") != null)
            contactDTO.setTelBusiness(contactMap.get("phone:BusinessPhone").toString());
        if (contactMap.get("phone:BusinessPhone2") != null)
            contactDTO.setTelBusiness2(contactMap.get("phone:BusinessPhone2").toString());
        if (contactMap.get("phone:HomePhone") != null)
            contactDTO.setTelHome(contactMap.get("phone:HomePhone").toString());
        if (contactMap.get("phone:MobilePhone") != null)
            contactDTO.setTelMobile(contactMap.get("phone:MobilePhone").toString());

        return contactDTO;
    }

    /**
     * Returns the id of the first child of the t:ContactsFolder node, or null when that node is
     * missing. Attributes are read by position: item(1) is taken as the id and item(0) as the
     * change key.
     */
    private String parseFolderId(String s) {
        Document xmlDoc = XmlUtils.parse(s);
        Node contactsFolder = XmlUtils.findNode(xmlDoc, "t:ContactsFolder");
        String id = null;
        String changeKey = null;
        if (contactsFolder != null) {
            Node folder = contactsFolder.getFirstChild();
            String folderIdAttr = folder.getAttributes().item(1).toString();
            String folderChangeKeyAttr = folder.getAttributes().item(0).toString();
            AppLogger.getLogger().debug(folderIdAttr);
            AppLogger.getLogger().debug(folderChangeKeyAttr);
            // cut the attribute name and the surrounding quotes off the attribute text
            id = folderIdAttr.substring(4, folderIdAttr.length() - 1);
            changeKey = folderChangeKeyAttr.substring(11, folderChangeKeyAttr.length() - 1);
            AppLogger.getLogger().debug("id: " + id);
            AppLogger.getLogger().debug("changeKey: " + changeKey);


        }
        return id;

    }
}
