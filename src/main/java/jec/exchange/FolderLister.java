/*
 * Lists the folders directly below an Exchange mailbox folder by sending a WebDAV SEARCH request.
 * listAllFolders builds the mailbox URL from baseUrl, the optional prefix and mailbox, then hands
 * it to listFolders. listFolders opens a WebdavResource through ExchangeUtils and reuses its
 * HttpClient session to query for visible folders one level down. It turns each response URL into
 * a FolderDTO. Authentication and proxy settings are read from fields at call time, so the setters
 * must run before listing.
 */
package jec.exchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import jec.ExchangeGeneralException;
import jec.dto.FolderDTO;
import jec.framework.util.ExchangeUtils;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import jec.utils.AppLogger;

import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * Retrieves a complete array of all folders in the targeted account
 */
public class FolderLister  {

	private String baseUrl = null;
	private String prefix = null;
	private String mailbox = null;
	private String domain = null;
	private String userName = null;
	private String password = null;
	private boolean useSsl = false;
	/**
	 * Used only as the first part of the message of the ExchangeGeneralException raised on an I/O
	 * failure.
	 */
	private String handlerName = "BaseHandler";
	/**
	 * Null until setAuthCookie is called. It is passed, together with authPath, to
	 * ExchangeUtils.getExchangeWebdavResource on each listing.
	 */
	private String authCookie = null;
	private String authPath = "/exchweb/bin/auth/owaauth.dll";
	private boolean proxyEnabled = false;
	private boolean ntlmAuth = false;
	
	public FolderLister(String _url, String _prefix, String _mailbox,
			String _username, String _password, boolean _useSSL) {
			
			baseUrl = _url;
			prefix = _prefix;
			mailbox  = _mailbox;
			userName = _username;
			password = _password;
			useSsl =  _useSSL;
			
			AppLogger.getLogger().debug("============== Connector information ======================");
			AppLogger.getLogger().debug("base URL: " + baseUrl);
			AppLogger.getLogger().debug("userName: " + userName);
			// A fixed mask is written in place of the password value.
			AppLogger.getLogger().debug("password: XXXXXXXX");
			AppLogger.getLogger().debug("prefix: " + prefix);
			AppLogger.getLogger().debug("mailbox: " + mailbox);
			AppLogger.getLogger().debug("useSSL: " + _useSSL);
			
			AppLogger.getLogger().debug("===========================================================");
			
	}
	/**
	 * get all folders of user model 
	 */
	public ArrayList listAllFolders() throws ExchangeGeneralException {

		String prefixStr = "";

		// A null prefix and an empty prefix are treated alike and add no path segment.
		if ( prefix != null && prefix.length() > 0 ) {
			prefixStr = prefix +  "/";
		}
			
		String target = (baseUrl + prefixStr + mailbox ).replaceAll("\\s", "%20"); 
		
		return listFolders(target);

	}	//	EOF listAllFolders()
	
	
	/**
	 * get folders of selected folder 
	 */
	public ArrayList listFolders(String _targetUrl) throws ExchangeGeneralException {

		String baseMethodName = "getAllFolders";

		HttpClient connection = null;
		ArrayList<FolderDTO> res = new ArrayList<FolderDTO>();
		SearchMethod searchFolderMethod = null;
		WebdavResource folder = null;

		try {
			AppLogger.getLogger().info("======== get folders info start =========");
			AppLogger.getLogger().info("_url: " + baseUrl );
			AppLogger.getLogger().info("_prefix: " + prefix );
			AppLogger.getLogger().info("_mailbox: " + mailbox );
			AppLogger.getLogger().info("_username: " + userName );
			AppLogger.getLogger().info("_useSSL: " + useSsl );
			
			AppLogger.getLogger().info("======== get folders info end   =========");
					
			// The resource is opened from the stored base URL, prefix and mailbox, not from
			// _targetUrl. _targetUrl serves only as the search scope and the request URL.
			folder = ExchangeUtils.getExchangeWebdavResource(baseUrl, prefix, mailbox, domain, userName, password, useSsl, 
					proxyEnabled, ntlmAuth, this.authPath, this.authCookie);
			
						
			AppLogger.getLogger().info("got wrFolder" );
			connection = folder.retrieveSessionInstance();

			// Selects the id, display name, href and subfolder flag of non-hidden folders directly
			// under _targetUrl, sorted by display name ascending. Only the response URLs are read
			// below.
			String sQuery = "<?xml version=\"1.0\"?><D:searchrequest xmlns:D = \"DAV:\" xmlns:e = \"http://schemas.microsoft.com/exchange/\"><D:sql>SELECT \"DAV:id\",\"DAV:displayname\",\"DAV:href\",\"DAV:hassubs\" FROM scope('shallow traversal of \"" + _targetUrl + "\"') WHERE  (\"DAV:ishidden\" = FALSE)AND (\"DAV:isfolder\" = TRUE) ORDER BY  \"DAV:displayname\" ASC";
			sQuery+= "</D:sql></D:searchrequest>";

			AppLogger.getLogger().debug("sQuery: " + sQuery);
			
			AppLogger.getLogger().info("folderUrl: " + _targetUrl );
			searchFolderMethod = new SearchMethod(_targetUrl, sQuery);
			// Execute request
			int result = connection.executeMethod(searchFolderMethod);
			// The status is handed to ExchangeUtils.checkStatus before any response URL is read.
			ExchangeUtils.checkStatus(result, null);
			
			Enumeration em = searchFolderMethod.getAllResponseURLs();

			// Entries keep the order in which the enumeration returns them. A null enumeration
			// leaves the list empty.
			while (em != null && em.hasMoreElements()) {
				FolderDTO _tempDTO = new FolderDTO();
				String url = (String) em.nextElement();
				_tempDTO.setUrl(url);
				res.add(_tempDTO);
			}
		} catch (URIException e) {
			// If handleUriException returns normally, the method returns whatever was collected so
			// far, possibly an empty list.
			ExchangeUtils.handleUriException(e, null);
		} catch (IOException e) {
			// The message joins handler name, method name and cause text with no separator, for
			// example "BaseHandler.getAllFolders" followed directly by the IOException message.
			throw new ExchangeGeneralException(handlerName + "."
					+ baseMethodName + e.getMessage());
		} finally {
			// Runs on success and on every exception path. folder is still null here if opening
			// the resource failed.
			ExchangeUtils.close(folder);
		}

		return res;

	} // end listFolders

	/** 
	 * Sets a authentication cookie 
	 * @param _cookie
	 */
	public void setAuthCookie(String _cookie) {
		this.authCookie = _cookie;
	}

	/** 
	 * Sets Form_Based authentication path  
	 * @param _authPath the path to be set 
	 */
	public void setAuthPath(String _authPath) {
		this.authPath = _authPath;
	}
	
	/**
	 * Sets Proxy false/true
	 * @param _value
	 */
	public void setProxyEnabled(boolean _value) {
		proxyEnabled = _value;
	}

	/**
	 * Sets ntlmAuth false/true
	 * @param _value
	 */
	public void setNtlmAuth(boolean _value) {
		ntlmAuth = _value;
	}


}
