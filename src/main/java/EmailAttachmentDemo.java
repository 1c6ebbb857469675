/*
 * Prompts for host, user, password and mailbox, then connects through the JEC connector and asks
 * for ten emails. For each email it prints the headers, and for multipart messages it saves each
 * attachment or inline part that has a file name into the working directory. main fills the static
 * connection fields that listEmailsWithAttachments reads, and saveAttachment copies one part's
 * stream to disk. Emails that are not multipart are only reported as having an HTML or a
 * plain-text body.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMultipart;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;

public class EmailAttachmentDemo {
    // connection details
    static String host = "192.168.0.102";
    /**
     * These are the defaults kept when a prompt gets an empty line or end of input. emailDomain
     * and emailAddress are never prompted for.
     */
    static String user = "test1";
    static String password = "your_password";
    static String prefix = "Exchange";
    static String mailbox = "test1";
    static String emailDomain = "domain1.com";
    static boolean useSsl = true;

    // email details
    static String emailAddress = "test1@domain1.com";

    /**
     * An empty line, or null at end of input, keeps the field's default, while any other text
     * replaces it as typed. An ExchangeGeneralException from the listing is printed and ends the
     * run.
     */
    public static void main(String[] args) {
        try {
            BufferedReader bufferRead = new BufferedReader(
                    new InputStreamReader(System.in));
            String userInput = null;

            System.out.println("Welcome to JEC example!");
            System.out.println("To use the main default values just press <Enter>");
            System.out.println("");

            System.out.println("Please insert Exchange IP or host name: ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                host = userInput;
            System.out.println("Exchange Host:" + host);

            System.out.println("");
            System.out.println("Please insert Exchange user name: ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                user = userInput;
            System.out.println("");
            System.out.println("Application User Account Name:" + user);

            System.out.print("Please insert Exchange password: ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                password = userInput;
            System.out.println("");
            // the password itself is not echoed
            System.out.println("Application User Password:" + "********");

            System.out
                    .print("Please insert mailbox name (in most cases its the same as the user name): ");
            try {
                userInput = bufferRead.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (userInput != null && !userInput.equals(""))
                mailbox = userInput;
            System.out.println("");
            System.out.println("Mailbox Name:" + mailbox);

            listEmailsWithAttachments();

        } catch (ExchangeGeneralException ee) {
            ee.printStackTrace();
        }
    }

    /**
     * The three body checks run in order, so an email with a MimeMultipart is treated as multipart
     * even if it also has an HTML or text body. An email with none of the three prints only its
     * headers.
     */
    public static void listEmailsWithAttachments() throws ExchangeGeneralException {
        System.out
                .println("============== getEmailsWithAttachmetExample() start ===========");
        ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();

        ExchangeConnectorInterface eci = null;

        // prefix is not prompted for, so the field's default is always used here.
        eci = ecf.createExchangeConnector(host, user, password,
                prefix, useSsl, mailbox);
        // Both settings are applied before getEmails. setGetOnlyUnreadEmails(false) keeps
        // already-read emails in the result.
        eci.setEmailHandlerType(2);
        eci.setGetOnlyUnreadEmails(false);
        // All three filter arguments are null, and 10 is passed as the limit.
        ArrayList<ExchangeEmailDTO> emailsArrayList = eci.getEmails(null, null,
                null, 10);

        System.out.println("emailsArrayList.size() : " + emailsArrayList.size());
        ExchangeEmailDTO email = null;

        if (emailsArrayList.size() > 0) {
            for (int i = 0; i <= emailsArrayList.size() - 1; i++) {
                System.out.println("email " + i + " information: ");
                email = emailsArrayList.get(i);
                System.out
                        .println("email.getUniqueIdForUrl(): " + email.getUniqueIdForUrl());
                System.out.println("email.getDateReceived(): " + email.getDateReceived());
                System.out.println("email.getSubject(): " + email.getSubject());
                System.out.println("email.getFromEmailName(): "
                        + email.getFromEmailName());
                // The first To name is printed only when the address array is non-null and
                // non-empty.
                if (email.getToEmailAddresses() != null) {
                    if (email.getToEmailAddresses().length > 0) {
                        System.out.println("email.getToEmailNames()[0]: "
                                + email.getToEmailNames()[0]);
                    }
                }
                if (email.getMimeMultipart() != null) {
                    System.out
                            .println("----------the email is MimeMultipart, you can use email.getMimeMultipart() to get the javamail Object");
                    System.out
                            .println("---------- Or email.getEmailStr() to get the full multipart mime String (The String may be very long).");
                    try {
                        MimeMultipart mm = email.getMimeMultipart();
                        System.out.print("number of parts:" + mm.getCount());
                        int count = mm.getCount();
                        // Part indices run from 0 to count minus 1. A MessagingException or
                        // IOException on any part is printed and skips the remaining parts of that
                        // email, and the outer loop then moves on to the next email.
                        for (int j = 0; j < count; j++) {
                            Part bp = mm.getBodyPart(j);
                            // JavaMail returns null when a part has no Content-Disposition header
                            // or no file name, so such parts are skipped.
                            String disposition = bp.getDisposition();
                            if (disposition != null && bp.getFileName() != null) {
                                // Only parts marked attachment or inline are saved; a named part
                                // with any other disposition is ignored.
                                if (disposition.equals(Part.ATTACHMENT)
                                        || disposition.equals(Part.INLINE)) {
                                    saveAttachment(bp.getFileName(), bp.getInputStream());
                                } 
                            }
                        }
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (email.getHtmlBody() != null) {
                    System.out
                            .println("----------the email is mimeOLE, use getHtmlBody() to get the body (as html)");
                } else if (email.getBody() != null) {
                    System.out
                            .println("----------Text Body, use email.getBody() to get the body");
                }
            }

        }
        System.out
                .println("============== getEmailsWithAttachmetsExample() end ============");

    }

    /**
     * Keeps only the last name element of filename, so a part named dir/report.pdf is written as
     * report.pdf in the current working directory. A later part with the same name overwrites the
     * earlier file.
     */
    private static void saveAttachment(String filename, InputStream inputStreamContent) {
        File f = new File(new File(filename).getName());

        // Listing the existing inputStreamContent variable in try-with-resources closes it
        // together with the output file, even when the copy fails.
        try (inputStreamContent; FileOutputStream out = new FileOutputStream(f)) {
            byte[] buffer = new byte[256];
            int bytesRead = 0;
            
            // Copies in 256-byte chunks until read returns -1 at end of stream. A 600-byte part
            // takes reads of 256, 256 and 88 bytes.
            while ((bytesRead = inputStreamContent.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }

            System.out.println("saved to file Successfully");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Writes the whole array in one call, with the same name stripping and overwrite behaviour as
     * the stream variant.
     */
    private static void saveAttachment(String filename, byte[] byteData) {
        File f = new File(new File(filename).getName());

        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(byteData);

            System.out.println("saved to file Successfully");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
}
