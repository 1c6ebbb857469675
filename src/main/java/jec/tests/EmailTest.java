/*
 * Fetches emails through an ExchangeConnector built in setUp and logs each subject and attachment
 * name, plus the body of any meeting request. The sent-mail and delete tests only log a message
 * and make no connector call. No test in the class asserts anything, so they fail only on an
 * exception.
 */
package jec.tests;

import java.util.ArrayList;
import java.util.Date;

import jec.ExchangeConnector;
import jec.dto.ExchangeEmailDTO;
import jec.utils.AppLogger;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class EmailTest extends TestCase {
    protected String host;

    protected String username;

    protected String password;

    protected ExchangeConnector connector;

    protected String prefix;

    protected String mailbox;

    String folder;

    // Constructor
    public EmailTest(String name) {
        super(name);
    }

    // suite (called by JUnit)
    public static Test suite() throws Exception {
        TestSuite suite = new TestSuite("EmailTest");
        suite.addTestSuite(EmailTest.class);
        return suite;
    }

    // setUp (called by JUnit)
    public void setUp() {
    	this.host = "mailserver.example";
        this.username = "testuser";
        this.password = "<password>";
        this.prefix = "Exchange";
        this.mailbox = "testuser";
        this.folder = "Inbox";

        boolean ssl = false;
        connector = new ExchangeConnector(host, username, password, prefix, ssl, mailbox);
    }

    // tests

    public void testGetEmails() throws Exception {

        AppLogger.getLogger().info("testGetEmails");

        // Only the first argument is given, as the current time; the other filters are null. Each
        // element of the raw list is cast to ExchangeEmailDTO.
        ArrayList list = this.connector.getEmails(new Date(), null, null, 10);

        for (int i = 0; i < list.size(); i++) {
            ExchangeEmailDTO email = (ExchangeEmailDTO) list.get(i);
            AppLogger.getLogger().info("email1 email1.getSubject(): " + email.getSubject());
            AppLogger.getLogger().info("email1 email1.attachment: " + email.getAttachmentName());
            // Only meeting requests have their body logged; other emails log just the subject and
            // attachment name.
            if (email.isMeetingRequest() == true) {

                AppLogger.getLogger().info(email.getBody());

            }
        }

    }

    // SENT

    public void testSentEmailBasic() throws Exception {

    	AppLogger.getLogger().info("testSentEmailBasic: not implemented");

    }


    public void testDeleteEmail() throws Exception {

		AppLogger.getLogger().info("testDeleteEmail: not implemented");

    }
}
