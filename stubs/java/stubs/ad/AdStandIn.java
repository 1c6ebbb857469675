/*
 * Active Directory stand-in: an UnboundID in-memory LDAP server holding the EXAMPLECORP domain
 * read from stubs/ad.ldif (no schema checking). Like AD, it takes a user principal name
 * (Administrator@EXAMPLECORP.EXAMPLE) as bind name and binds the entry whose userPrincipalName
 * it is. Run: stubs.ad.AdStandIn [port] (listens on 127.0.0.1, port 389 by default).
 */
package stubs.ad;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;

public class AdStandIn extends InMemoryOperationInterceptor {
	static final String BASE = "DC=EXAMPLECORP,DC=example";

	private InMemoryDirectoryServer server;

	/** Starts the stand-in on 127.0.0.1 (port 0: a free port, see getListenPort()); stop it with shutDown(true). */
	public static InMemoryDirectoryServer start(int port) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), port, null));
		AdStandIn interceptor = new AdStandIn();
		config.addInMemoryOperationInterceptor(interceptor);
		interceptor.server = new InMemoryDirectoryServer(config);
		interceptor.server.importFromLDIF(true, "stubs/ad.ldif");
		interceptor.server.startListening();
		return interceptor.server;
	}

	/** A bind name that is no DN is looked up as a userPrincipalName and replaced by its entry's DN. */
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
		SimpleBindRequest bind = request.getRequest();
		if (bind.getBindDN().indexOf('=') < 0) {
			SearchResultEntry entry = server.searchForEntry(BASE, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));
			if (entry != null)
				request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue()));
		}
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 389);
		System.out.println("AD stand-in listening on ldap://127.0.0.1:" + server.getListenPort() + "/ " + BASE);
	}
}
