/*
 * Reruns ContactsTest's tests over SSL by overriding setUp with other settings and building an
 * ExchangeConnector directly. suite registers this class so JUnit picks up the inherited tests.
 */
package jec.tests;

import jec.ExchangeConnector;

import junit.framework.Test;
import junit.framework.TestSuite;

public class ContactsSslTest extends ContactsTest {

	public ContactsSslTest(String name) {
		super(name);
	}

	@Override
	public void setUp() {
		this.host = "10.13.1.2";
        this.username = "sampleuser2";
        this.password = "<password>";
        this.mailbox = "sampleuser2";
        this.prefix = "Exchange";

        // The inherited useSsl field is not set here and keeps its default false; only this local
        // flag reaches the connector.
        boolean ssl = true;
        connector = new ExchangeConnector(host, username, password, prefix, ssl, mailbox);
	}

	public static Test suite() throws Exception {
        TestSuite suite = new TestSuite("ContactsSSLTest");
        suite.addTestSuite(ContactsSslTest.class);
        return suite;
    }
}
