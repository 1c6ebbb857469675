package jec;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import jec.dto.ADUserDTO;
import jec.utils.AppLogger;

/**
 * Reads users from Active Directory over LDAP (JNDI). connect binds with an account name, which
 * is sent as AD's user principal name: account@domain, the domain being the DC parts of
 * searchBase. Searches run over the subtree under searchBase.
 */
public class ActiveDirectoryConnector {

	private String url;
	private String searchBase;
	private DirContext ctx;

	public ActiveDirectoryConnector(String url, String searchBase) {
		this.url = url;
		this.searchBase = searchBase;
	}

	/**
	 * Binds to the server. An unreachable server ends in ExchangeConnectionException, a refused
	 * bind (wrong account or password) in ExchangeGeneralException.
	 */
	public void connect(String user, String password) throws ExchangeGeneralException {
		// "OU=qa,DC=EXAMPLECORP,DC=example" -> "EXAMPLECORP.example"
		String domain = searchBase.replaceAll("(?i)^.*?DC=", "").replaceAll("(?i)\\s*,\\s*DC=", ".");
		// InitialDirContext binds as soon as it is created, so a wrong account or password fails
		// in connect and not at the first search.
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, user + "@" + domain);
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// CommunicationException is a subclass of NamingException. Its catch has to stay
			// first, or an unreachable server would be reported as a refused bind.
			ctx = new InitialDirContext(env);
		} catch (CommunicationException e) {
			throw new ExchangeConnectionException("can't connect to: " + url, e);
		} catch (NamingException e) {
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException("can't bind as " + user + "@" + domain + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns an ADUserDTO for each entry under searchBase that matches the LDAP filter.
	 */
	public ArrayList getUsers(String filter) throws ExchangeGeneralException {
		ArrayList users = new ArrayList();
		SearchControls controls = new SearchControls();
		// Matches entries at any depth under searchBase, not only its direct children.
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Only these attributes are fetched. A name read below but missing from this list would
		// always come back null.
		controls.setReturningAttributes(new String[] {"displayName", "mailNickname", "mail", "givenName", "sAMAccountName"});
		try {
			// ctx is set only by connect, so connect must have succeeded before any search.
			NamingEnumeration results = ctx.search(searchBase, filter, controls);
			while (results.hasMore()) {
				Attributes attrs = ((SearchResult) results.next()).getAttributes();
				ADUserDTO user = new ADUserDTO();
				user.setDisplayName(value(attrs, "displayName"));
				user.setMailBoxName(value(attrs, "mailNickname"));
				user.setEmailAddress(value(attrs, "mail"));
				user.setForename(value(attrs, "givenName"));
				user.setAccountName(value(attrs, "sAMAccountName"));
				users.add(user);
			}
		} catch (NamingException e) {
			AppLogger.getLogger().error(e.getMessage(), e);
			throw new ExchangeGeneralException("search " + filter + " under " + searchBase + " failed: " + e.getMessage(), e);
		}
		return users;
	}

	public ArrayList getAllUsers() throws ExchangeGeneralException {
		// Every entry of class user under searchBase.
		return getUsers("(objectClass=user)");
	}

	private static String value(Attributes attrs, String name) throws NamingException {
		Attribute attr = attrs.get(name);
		// Only the first value of a multi-valued attribute is kept, and it must be a string.
		return attr == null ? null : (String) attr.get();
	}
}
