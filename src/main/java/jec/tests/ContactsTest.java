/*
 * Lists the mailbox's contacts through a connector and logs each contact's first name and URL id.
 * setUp builds the connector through ExchangeConnectorFactory from the instance fields before each
 * test. Subclasses override setUp to change the connection.
 */
package jec.tests;

import java.util.ArrayList;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.dto.ExchangeContactDTO;
import jec.utils.AppLogger;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ContactsTest extends TestCase {


    protected String host;

    protected String username;

    protected String password;

    /**
     * Typed as the interface so that subclasses can assign either a factory result or an
     * ExchangeConnector built directly.
     */
    protected ExchangeConnectorInterface connector;

    protected String prefix;

    protected String mailbox;

    protected boolean useSsl;

    // Constructor
    public ContactsTest(String name) {
        super(name);
    }

    // suite (called by JUnit)
    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite("ContactsTest");
        suite.addTestSuite(ContactsTest.class);
        return suite;
    }

    // setUp (called by JUnit)
    public void setUp() {
        this.host = "mailserver.example";
        this.username = "testuser";
        this.password = "<password>";
        this.useSsl = false;
        this.prefix = "Exchange";
        this.mailbox = "testuser";

        ExchangeConnectorFactory factory = new ExchangeConnectorFactory();
		this.connector = factory.createExchangeConnector(host, username, password,
				prefix, useSsl, mailbox);
    }

    // tests
    public void testGetContacts() throws Exception {

        AppLogger.getLogger().info("==========================testGetContacts====================");
        // The raw list's elements are each cast to ExchangeContactDTO. An empty list logs nothing,
        // and the test passes either way because nothing is asserted.
        ArrayList list = this.connector.getContacts();

        for (int i = 0; i < list.size(); i++) {
            ExchangeContactDTO contact = (ExchangeContactDTO) list.get(i);
            AppLogger.getLogger().info(contact.getFirstName());
            AppLogger.getLogger().info("contact unique id: " + contact.getUniqueIdForUrl());
        }

    }

}
