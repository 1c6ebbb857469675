/*
 * Reruns every CalendarEventTest test over SSL by overriding setUp with other connection settings.
 * suite registers this class so JUnit collects the inherited test methods.
 */
package jec.tests;

import jec.ExchangeConnector;

import junit.framework.Test;
import junit.framework.TestSuite;

public class CalendarEventSslTest extends CalendarEventTest {

	public CalendarEventSslTest(String name) {
		super(name);
	}

	@Override
	public void setUp(){
		// timeZone and attendeeEmail are not assigned here, so inherited tests see them as null.
		this.host = "10.13.1.2";
		this.username = "sampleuser2";
		this.password = "<password>";
		this.mailbox = "sampleuser2";
		this.prefix = "Exchange";

		boolean ssl = true;
		connector = new ExchangeConnector(host, username, password, prefix, ssl, mailbox);
	}


    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite("CalanderEventSSLTest");
        suite.addTestSuite(CalendarEventSslTest.class);
        return suite;
    }
}
