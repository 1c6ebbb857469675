/*
 * Parses local email files into ExchangeEmailDTO objects through a JEC connector created without
 * server details. It prints each email's sender, recipients and body, and saves its first
 * attachment to the working directory. main runs a .msg sample and then an .eml sample. Both
 * examples call the same parseEmailDTOFromEmailMsgFile method but read recipients differently: the
 * .msg example uses parallel name and address arrays, and the .eml example uses address objects.
 * The two saveAttachment overloads cover attachments that carry either a stream or a byte array.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;
import jec.dto.AttachmentDTO;
import jec.dto.ExchangeEmailDTO;

/**
 * msg and eml parsing examples
 */
public class MsgParserExamples {

    public MsgParserExamples() {
    }
    
    /**
     * open the test_emails folder that under resources to find more email samples
     */
    public static void main(String[] args) {
        // Both paths are relative to the working directory. A single try covers both calls, so an
        // exception in the .msg example skips the .eml example.
        try {
            parseEmailDTOFromMsgFileExample("./resources/test_emails/test7.msg");
            parseEmailDTOFromEmlFileExample("./resources/test_emails/test1.eml");
        } catch (ExchangeGeneralException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * parse a msg file into ExchangeEmailDTO.
     */
    public static void parseEmailDTOFromMsgFileExample(String fileStr) throws ExchangeGeneralException {
        System.out.println("============== parseEmailDTOFromMsgFile start ===========");
        ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();
        
        ExchangeConnectorInterface eci = null;
        
        // The no-argument factory method yields a connector used here only to parse a file. The
        // handler type is set on it before parsing.
        eci = ecf.createExchangeConnector();
        eci.setEmailHandlerType(2);

        ExchangeEmailDTO sourceEmail = eci.parseEmailDTOFromEmailMsgFile(fileStr);
        System.out.println("subject: " + sourceEmail.getSubject());
        System.out.println("Recieved date: " + sourceEmail.getDateReceived());
        System.out.println("Recieved date Str: " + sourceEmail.getDateReceivedStr());
        // The sender is printed only when present. Each recipient array below is checked for null
        // and for being empty before its first entry is read.
        if (sourceEmail.getFromAsAddressDTO() != null) {
            System.out.println("from: " + sourceEmail.getFromAsAddressDTO().getName() + " " + sourceEmail.getFromAsAddressDTO().getEmailAddress());
        }
       
        if (sourceEmail.getToEmailNames() != null) {
            if (sourceEmail.getToEmailNames().length > 0) {
                System.out.println("first To name: " + sourceEmail.getToEmailNames()[0]);
            }
        }
        if (sourceEmail.getToEmailAddresses() != null) {
            if (sourceEmail.getToEmailAddresses().length > 0) {
                System.out.println("first To Address: " + sourceEmail.getToEmailAddresses()[0]);
            }
        }
        
        if (sourceEmail.getCcEmailNames() != null) {
            if (sourceEmail.getCcEmailNames().length > 0) {
                System.out.println("first Cc name: " + sourceEmail.getCcEmailNames()[0]);
            }
        }
        
        if (sourceEmail.getCcEmailAddresses()!= null) {
            if (sourceEmail.getCcEmailAddresses().length > 0) {
                System.out.println("first Cc address: " + sourceEmail.getCcEmailAddresses()[0]);
            }
        }
        
        
        if (sourceEmail.getBccEmailNames() != null) {
            if (sourceEmail.getBccEmailNames().length > 0) {
                System.out.println("first Bcc name: " + sourceEmail.getBccEmailNames()[0]);
            }
        }
        if (sourceEmail.getBccEmailAddresses() != null) {
            if (sourceEmail.getBccEmailAddresses().length > 0) {
                System.out.println("first Bcc Addresses: " + sourceEmail.getBccEmailAddresses()[0]);
            }
        }
        System.out.println("=====================================================================================");
        System.out.println("body: " + sourceEmail.getBody());
        System.out.println("=====================================================================================");
        
        // Only the first attachment is saved. Its stream is used when present, the byte array is
        // the fallback, and an attachment with neither is named but not written.
        ArrayList<AttachmentDTO> attachements = sourceEmail.getAttachmentsAsAttachmentDTOArrayList();
        if (attachements != null) {
            if (attachements.size() > 0) {
                System.out.println("number of attachments: " + sourceEmail.getAttachmentsAsAttachmentDTOArrayList().size());
                // getting the first one.
                 AttachmentDTO firstAttachement = attachements.get(0);
                 System.out.println("getting the first one: " + firstAttachement.getName());
                 
                 if (firstAttachement.getInputStreamContent() != null) {
                     saveAttachment(firstAttachement.getName(), firstAttachement.getInputStreamContent());
                 } else {
                     if (firstAttachement.getByteData() != null) {
                         saveAttachment(firstAttachement.getName(), firstAttachement.getByteData());
                     }
                 }
            }
        }

        System.out.println("============== parseEmailDTOFromMsgFile end ===========");

    }
    
    
    /**
     * parse an eml file into ExchangeEmailDTO.
     */
    public static void parseEmailDTOFromEmlFileExample(String fileStr) throws ExchangeGeneralException {
        System.out.println("============== parseEmailDTOFromEmlFile start ===========");
        ExchangeConnectorFactory ecf = new ExchangeConnectorFactory();

        ExchangeConnectorInterface eci = null;
        
        eci = ecf.createExchangeConnector();
        eci.setEmailHandlerType(2);
        
        // This is the same parsing call as the .msg example; the method receives only the path,
        // whatever the file's extension.
        ExchangeEmailDTO sourceEmail = eci.parseEmailDTOFromEmailMsgFile(fileStr);
        System.out.println("subject: " + sourceEmail.getSubject());
        System.out.println("Recieved date: " + sourceEmail.getDateReceived());
        System.out.println("Recieved date Str: " + sourceEmail.getDateReceivedStr());
        if (sourceEmail.getFromAsAddressDTO() != null) {
            System.out.println("from: " + sourceEmail.getFromAsAddressDTO().getName() + " " + sourceEmail.getFromAsAddressDTO().getEmailAddress());
        }
       
        // Each of To, Cc and Bcc prints only its first address object, through getFullAddressStr,
        // when its array is non-null.
        if (sourceEmail.getToArray() != null) {
            System.out.println("first To: " + sourceEmail.getToArray()[0].getFullAddressStr());
        }
        if (sourceEmail.getCcArray() != null) {
            System.out.println("first Cc: " + sourceEmail.getCcArray()[0].getFullAddressStr());
        }
        
        if (sourceEmail.getBccArray() != null) {
            System.out.println("first Bcc: " + sourceEmail.getBccArray()[0].getFullAddressStr());
        }
        
        System.out.println("=====================================================================================");
        System.out.println("body: " + sourceEmail.getBody());
        System.out.println("=====================================================================================");
        
        // As in the .msg example, only the first attachment is saved, with the stream preferred
        // over the byte array.
        ArrayList<AttachmentDTO> attachements = sourceEmail.getAttachmentsAsAttachmentDTOArrayList();
        if (attachements != null) {
            if (attachements.size() > 0) {
                System.out.println("number of attachments: " + sourceEmail.getAttachmentsAsAttachmentDTOArrayList().size());
                // getting the first one.
                 AttachmentDTO firstAttachement = attachements.get(0);
                 System.out.println("getting the first one: " + firstAttachement.getName());
                 
                 if (firstAttachement.getInputStreamContent() != null) {
                     saveAttachment(firstAttachement.getName(), firstAttachement.getInputStreamContent());
                 } else {
                     if (firstAttachement.getByteData() != null) {
                         saveAttachment(firstAttachement.getName(), firstAttachement.getByteData());
                     }
                 }
            }
        }

        System.out.println("============== parseEmailDTOFromEmlFile end ===========");

    }

    
    /**
     * helper method. save the input stream into disk.
     */
    private static void saveAttachment(String filename, InputStream inputStreamContent) {
       // Strips directory parts from the attachment name, so folder/notes.txt is saved as
       // notes.txt in the working directory, replacing any existing file of that name.
       File f = new File(new File(filename).getName());

       // Both the passed stream and the output file are closed by try-with-resources, so the
       // caller cannot read the stream again afterwards.
       try (inputStreamContent; FileOutputStream out = new FileOutputStream(f)) {
         byte[] buffer = new byte[256];
         int bytesRead = 0;
         
         // Copies 256 bytes at a time until read returns -1. A 1000-byte attachment takes three
         // full reads and a last one of 232 bytes.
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
     * helper method. save the byte[] into disk.
     */
    private static void saveAttachment(String filename, byte[] byteData) {
       // Uses the same name stripping as the stream variant, and writes the array in a single
       // call.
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
