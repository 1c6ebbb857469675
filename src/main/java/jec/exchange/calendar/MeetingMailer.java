/*
 * Builds iCalendar meeting requests and acceptance replies and sends them as mail over SMTP. A
 * request is checked for a valid organizer address and at least one recipient, then written as
 * calendar text from the event's fields and handed to sendMessage. sendMessage puts the calendar
 * as one MIME part and a plain-text message as a second part, addressing required attendees in To
 * and optional ones in Cc. An acceptance reply is written as a complete raw MIME message with the
 * original sender and recipient swapped, parsed back into a MimeMessage, and sent. No mutable
 * state is shared between calls; each request creates its own session, formatters and UID.
 */
package jec.exchange.calendar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import jec.ExchangeGeneralException;
import jec.dto.ExchangeEmailDTO;
import jec.dto.ExchangeEventAttendeeDTO;
import jec.dto.ExchangeEventDTO;
import jec.framework.util.ExchangeUtils;
import jec.framework.util.TextUtils;
import jec.utils.AppLogger;
import jec.utils.DateUtils;
import jec.utils.StreamConverter;

/**
 * Sends meeting requests and accept replies as iCalendar mails over SMTP.
 */
public class MeetingMailer {

  /**
   * Created eagerly when the class loads; the public constructor still lets callers make other
   * instances, which behave the same because the class holds no per-instance state.
   */
  private static MeetingMailer instance = new MeetingMailer();

  private static final String dateTimeFormat = "yyyyMMdd'T'HHmmss";
  /**
   * Identical to dateTimeFormat except for a quoted literal Z, so formatting it adds the character
   * only and does not convert the time.
   */
  private static final String utcDateTimeFormat = "yyyyMMdd'T'HHmmss'Z'";

  public MeetingMailer() {
  }

  public static MeetingMailer getInstance() {
    return instance;
  }

  /**
   * Sends a meeting request whose text part is the event's description and whose subject has no
   * prefix, delegating to the full overload below.
   */
  public void sendMeetingRequest2(final String smtpServerHost, final int smtpServerPort, final String password, final ExchangeEventDTO eventDTO, final String timezoneId, String fullTimezoneStr4MeetingReq)
    throws ExchangeGeneralException {
    sendMeetingRequest2(smtpServerHost, smtpServerPort, password, eventDTO, timezoneId, fullTimezoneStr4MeetingReq, eventDTO.getDescription(), "");
  }

  /**
   * As above; the mail's subject is subjectPrefix and the event's subject, its text part msgText.
   */
  public void sendMeetingRequest2(final String smtpServerHost, final int smtpServerPort, final String password, final ExchangeEventDTO eventDTO, final String timezoneId, String fullTimezoneStr4MeetingReq, String msgText, String subjectPrefix)
    throws ExchangeGeneralException {
    // True when the sender is missing or its address fails ExchangeUtils.isValidEmail; the inner
    // branch picks which message to throw.
    if (eventDTO.getFrom() == null || (eventDTO.getFrom() != null && ExchangeUtils.isValidEmail(eventDTO.getFrom().getEmailAddr())) == false) {
      if (eventDTO.getFrom() == null) {
        throw new ExchangeGeneralException("sendMeetingRequest() missing from field in exchangeEventDTO");
      } else {
        throw new ExchangeGeneralException("sendMeetingRequest() From email address not valid, its: " + eventDTO.getFrom().getEmailAddr());
      }
    }

    String organizerEmail = eventDTO.getFrom().getEmailAddr();

    // A null or empty list stops here, before any calendar text is built or any connection is
    // opened.
    if (eventDTO.getTo() == null || eventDTO.getTo().size() == 0) {
      throw new ExchangeGeneralException("sendMeetingRequest() You need to have at least 1 recipient in order to send a meeting request...");
    }

    Date dtstamp = DateUtils.fromTimeZone(new Date(), timezoneId);

    // This day-truncated start is used only as DTSTART of the time-zone rules; the event's own
    // start and end come from the NoTzShift dates below.
    Date dtstart = DateUtils.truncateToDay(eventDTO.getStartDate());
    DateUtils.truncateToDay(eventDTO.getEndDate());
    Date dtstartNoShift = eventDTO.getStartDateNoTzShift();
    Date dtendNoShift = eventDTO.getEndDateNoTzShift();

    AppLogger.getLogger().debug("startDateNoTzShift: " + dtstartNoShift + " endDateNoTzShift: " + dtendNoShift);

    String startStr = createDateFormat(dateTimeFormat).format(dtstart);
    String port = String.valueOf(smtpServerPort);
    String summary = eventDTO.getSubject();
    // A new random UID on every call means each call creates a separate meeting for recipients
    // rather than updating an earlier one.
    String uid = ExchangeUtils.generateRandomString(112).toUpperCase();

    String fullTimezoneStr = null;
    if (fullTimezoneStr4MeetingReq == null) {
      // Turns colons into dots only when no full zone string is given, e.g. "(GMT+02:00) Athens"
      // becomes "(GMT+02.00) Athens".
      fullTimezoneStr = timezoneId.replaceAll(":", ".");
    } else {
      fullTimezoneStr = fullTimezoneStr4MeetingReq;
    }

    // Takes the six characters after "GMT", expected to be sign, two hour digits, separator and
    // two minute digits. In the example, indexOf gives 1, beg is 4, substring(4, 10) is "+02.00",
    // and removing the dot gives "+0200". If "GMT" is absent, beg is 2; a string shorter than beg
    // + 6 throws StringIndexOutOfBoundsException.
    int beg = fullTimezoneStr.indexOf("GMT") + 3;
    String timezoneNumStr = fullTimezoneStr.substring(beg, beg + 6);      // is timezone offset only, just the number
    timezoneNumStr = timezoneNumStr.replaceAll("\\Q.\\E", "");
    AppLogger.getLogger().debug("sendMeetingreq: fullTimezonStr4MeetingReq:" + fullTimezoneStr);
    AppLogger.getLogger().debug("sendMeetingReq: timezoneNumStr:" + timezoneNumStr);


    // Create body of the email message
    String body = "";
    body+= "BEGIN:VCALENDAR\n";
    body+= "METHOD:REQUEST\n";
    body+= "PRODID:-//JEC Calendar 1.0//EN\n";
    body+= "VERSION:2.0\n";

    body+= "BEGIN:VTIMEZONE\n";
    body+= "TZID:" + fullTimezoneStr + "\n";
    body+= "X-MICROSOFT-CDO-TZID:27\n";
    // The STANDARD and DAYLIGHT rules share one start and the same from and to offset, so the zone
    // is described as a fixed offset with no seasonal change.
    body+= "BEGIN:STANDARD\n";
    body+= "DTSTART:" + startStr + "\n";
    body+= "TZOFFSETFROM:" + timezoneNumStr + "\n";
    body+= "TZOFFSETTO:" + timezoneNumStr + "\n";
    body+= "END:STANDARD\n";
    body+= "BEGIN:DAYLIGHT\n";
    body+= "DTSTART:" + startStr + "\n";
    body+= "TZOFFSETFROM:" + timezoneNumStr + "\n";
    body+= "TZOFFSETTO:" + timezoneNumStr + "\n";
    body+= "END:DAYLIGHT\n";
    body+= "END:VTIMEZONE\n";

    body+= "BEGIN:VEVENT\n";
    body+= "DTSTAMP:" + createDateFormat(utcDateTimeFormat).format(dtstamp) + "\n";
    // The zone name is quoted because parameter values holding characters such as colon or
    // semicolon must be quoted in iCalendar.
    body+= "DTSTART;TZID=" + "\"" + fullTimezoneStr + "\"" + ":" + createDateFormat(dateTimeFormat).format(dtstartNoShift) + "\n";
    body+= "SUMMARY:" + escapeText(summary) + "\n";
    body+= "UID:" + uid + "\n";

    // required attendees are type 1
    for (int i = 0; i < eventDTO.getTo().size(); i++) {
      // Only attendees of the required and optional types are written; any other type appears
      // neither here nor among the mail's recipients.
      if (eventDTO.getTo().get(i).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED) {
        body+= "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:MAILTO:" + eventDTO.getTo().get(i).getEmailAddr() + "\n";
      }
    }

    // optional attendees are type 3
    for (int i = 0; i < eventDTO.getTo().size(); i++) {
      if (eventDTO.getTo().get(i).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL) {
        body+= "ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:MAILTO:" + eventDTO.getTo().get(i).getEmailAddr() + "\n";
      }
    }


    body+= "ORGANIZER:MAILTO:" + organizerEmail + "\n";
    // A null location or description passes through escapeText unchanged and is concatenated as
    // the text "null".
    body+= "LOCATION:" + escapeText(eventDTO.getLocation()) + "\n";
    body+= "DTEND;TZID=" + "\"" + fullTimezoneStr + "\"" + ":" + createDateFormat(dateTimeFormat).format(dtendNoShift) + "\n";
    body+= "DESCRIPTION:" + escapeText(eventDTO.getDescription()) + "\n";
    body+= "SEQUENCE:1\n";
    body+= "PRIORITY:" + eventDTO.getPriority() + "\n";
    body+= "CLASS:\n";
    body+= "CREATED:" + createDateFormat(utcDateTimeFormat).format(dtstamp) + "\n";
    body+= "LAST-MODIFIED:" + createDateFormat(utcDateTimeFormat).format(dtstamp) + "\n";
    body+= "STATUS:CONFIRMED\n";
    body+= "TRANSP:OPAQUE\n";
    body+= "X-MICROSOFT-CDO-BUSYSTATUS:BUSY\n";
    body+= "X-MICROSOFT-CDO-INSTTYPE:0\n";
    body+= "X-MICROSOFT-CDO-INTENDEDSTATUS:BUSY\n";
    body+= "X-MICROSOFT-CDO-ALLDAYEVENT:FALSE\n";
    body+= "X-MICROSOFT-CDO-IMPORTANCE:1\n";
    body+= "X-MICROSOFT-CDO-OWNERAPPTID:-1\n";
    body+= "BEGIN:VALARM\n";
    body+= "ACTION:DISPLAY\n";
    body+= "DESCRIPTION:REMINDER\n";
    // Shows a reminder fifteen minutes before the event's start.
    body+= "TRIGGER;RELATED=START:-PT00H15M00S\n";
    body+= "END:VALARM\n";
    body+= "END:VEVENT\n";
    body+= "END:VCALENDAR";

    sendMessage(smtpServerHost, password, eventDTO, organizerEmail, port, subjectPrefix + summary, body, msgText);


  } // end sendMeetingRequest...

  /**
    * example in whch to email out a meeting request via java mail.
    *
    * @param host
    * @param smtpServerPort
    */
  private void sendMessage(String host, String password, ExchangeEventDTO eventDTO,  String myemail, String smtpServerPort, String summary, String body, String msgText) throws ExchangeGeneralException {

    // Host, port, user and password go into a Properties object handed to a session built with no
    // authenticator.
    Properties properties = new Properties();
    properties.put("mail.smtp.allow8bitmime", "true");
    properties.put("mail.smtp.host", host);
    properties.put("mail.smtp.port", smtpServerPort);
    properties.put("mail.smtp.password", password);
    properties.put("mail.smtp.user", myemail);

    // A new session per send, so settings from one call never leak into another; setDebug turns on
    // JavaMail's protocol trace.
    Session session = Session.getInstance(properties, null);
    session.setDebug(true);

    // FROM
    MimeMessage message = new MimeMessage(session);
    try {
      message.setFrom(new InternetAddress(myemail));

      for (int i = 0; i < eventDTO.getTo().size(); i++) {
        InternetAddress toAddress = null;
        // Required attendees become To recipients and optional ones Cc recipients in the next
        // loop. An address that fails to parse is logged and skipped, so the remaining recipients
        // still get the mail.
        if (eventDTO.getTo().get(i).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED) {
          String recipEmail =  eventDTO.getTo().get(i).getEmailAddr();
          try {
            toAddress = new InternetAddress(recipEmail);
            message.addRecipient(Message.RecipientType.TO, toAddress);
          } catch (MessagingException e1) {
            AppLogger.getLogger().warn(e1.getMessage(), e1);
          }
        }
      }

      for (int i = 0; i < eventDTO.getTo().size(); i++) {
        InternetAddress ccAddress = null;
        if (eventDTO.getTo().get(i).getType() == ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL) {
          String recipEmail =  eventDTO.getTo().get(i).getEmailAddr();
          try {
            ccAddress = new InternetAddress(recipEmail);
            message.addRecipient(Message.RecipientType.CC, ccAddress);
          } catch (MessagingException e1) {
            AppLogger.getLogger().warn(e1.getMessage(), e1);
          }
        }
      }


      message.setSubject(summary);

      Multipart multiPart = new MimeMultipart();
      MimeBodyPart mimeBodyPart1 = new MimeBodyPart();
      // The calendar text is encoded with the platform default charset, and its content type
      // already carries the method and the file name.
      ByteArrayDataSource ds1 = new ByteArrayDataSource(body.getBytes(), "text/calendar;method=REQUEST;name=\"meeting.ics\"");

      mimeBodyPart1.setDataHandler(new DataHandler(ds1));
      mimeBodyPart1.addHeaderLine("Content-class: urn:content-classes:calendarmessage");
      mimeBodyPart1.setFileName("meeting.ics");
      // setFileName adds a Content-Disposition header; removing it leaves the name only in the
      // content type, so the part is not marked as an attachment.
      mimeBodyPart1.removeHeader("Content-Disposition");
      multiPart.addBodyPart(mimeBodyPart1);

      MimeBodyPart mimeBodyPart2 = new MimeBodyPart();
      // The text part is added after the calendar part, keeping the calendar first in the
      // multipart.
      mimeBodyPart2.setText(msgText);

      multiPart.addBodyPart(mimeBodyPart2);
      message.setContent(multiPart);
      Transport.send(message);
    } catch (AddressException e) {
      // Covers an unparsable organizer address from setFrom; each failure, including the send, is
      // rethrown wrapped in ExchangeGeneralException.
      throw new ExchangeGeneralException(e.getMessage(), e);
    } catch (MessagingException e) {
      throw new ExchangeGeneralException(e.getMessage(), e);
    }
  }


  /**
   * @dateformat use the constants above.
   */
  private SimpleDateFormat createDateFormat(String dateformat) {
    // Each call gets its own formatter, so no formatter state is shared between threads. It
    // formats in the JVM default time zone.
    return new SimpleDateFormat(dateformat);
  }


    /**
     * example code in how to send a multi-part mime type mail message, that does a send-accept.
     *
     * @param dto
     * @throws ExchangeGeneralException
     */
  public static void sendAcceptReply(ExchangeEmailDTO dto, String smtpHost, String attendeeRecipIdent) throws ExchangeGeneralException {

      // The reply travels back: the original recipient becomes the sender, and the original sender
      // becomes the recipient.
      String from = dto.getTo();          // is reversed here, not regular order
      String attendeeName = TextUtils.splitAddress(dto.getTo())[1];          // used as the attendee's display name
      String to = dto.getFrom();

      // Picks the replying attendee's own address out of the recipient list by matching
      // attendeeRecipIdent.
      String myName = extractAddress(dto.getTo(), attendeeRecipIdent);


        // setup email stuff
        Properties properties = System.getProperties();
        // Writes into the JVM-wide system properties, which anything else reading them will also
        // see, and getDefaultInstance returns the process-wide default session.
        properties.put("mail.smtp.host", smtpHost);
        properties.put("mail.debug", "true");
        final Session session = Session.getDefaultInstance(properties, null);
        try {

          session.setDebug(true);

          final String subjSend = "Accpeted: " + singleLine(dto.getSubject());


          // The whole reply is written as raw MIME text: headers, a blank line, then a text part
          // and a calendar part separated by the declared boundary. singleLine keeps each
          // interpolated header or property value on its own line, so a line break in it cannot
          // start a new header or property. The text part turns literal \N sequences of the
          // meeting description back into line breaks.
          String mb = "X-MimeOLE: Produced By Microsoft Exchange V6.5.7226.0\n" +
                  "Received: by x.domain.com \n" +
                  "\tid <01C7399E.ABBBF96C@a.domain.com>; Tue, 16 Jan 2007 20:46:45 +0200\n" +
                  "MIME-Version: 1.0\n" +
                  "Content-Type: multipart/alternative;\n" +
                  "\tboundary=\"----_=_NextPart_001_01C7399E.ABBBF96C\"\n" +
                  "Content-class: urn:content-classes:calendarmessage\n" +
                  "Subject: " + subjSend + "\n" +
                  "Date: " + new MailDateFormat().format(new Date()) + "\n" +
                  "Message-ID: <9304C56C48F78D4181274080B59D8D800141D70B@x.domain.com>\n" +
                  "X-MS-Has-Attach: \n" +
                  "X-MS-TNEF-Correlator: \n" +
                  "Thread-Topic: " + subjSend + "\n" +
                  "Thread-Index: Acc5nsEExq9LZy3IR3iseCfjfhrKfw==\n" +
                  "From: " + singleLine(from) + "\n" +
                  "To: " + singleLine(to) + "\n" +
                  "\n" +
                  "This is a multi-part message in MIME format.\n" +
                  "\n" +
                  "------_=_NextPart_001_01C7399E.ABBBF96C\n" +
                  "Content-Type: text/plain;\n" +
                  "\tcharset=\"koi8-u\"\n" +
                  "Content-Transfer-Encoding: quoted-printable\n" +
                  "\n" +
                  dto.getMeetingDescription().replaceAll("\\Q\\N\\E", "\n") + "\n" +
                  "\n" +
                  "------_=_NextPart_001_01C7399E.ABBBF96C\n" +
                  "Content-class: urn:content-classes:calendarmessage\n" +
                  "Content-Type: text/calendar;\n" +
                  "\tmethod=REPLY;\n" +
                  "\tname=\"meeting.ics\"\n" +
                  "Content-Transfer-Encoding: 8bit\n" +
                  "\n" +
                  "\n" +
                  "BEGIN:VCALENDAR\n" +
                  "METHOD:REPLY\n" +
                  "PRODID:Microsoft CDO for Microsoft Exchange\n" +
                  "VERSION:2.0\n" +
                  "BEGIN:VTIMEZONE\n" +
                  "TZID:" + dto.getTzid() + "\n" +
                  "X-MICROSOFT-CDO-TZID:3\n" +
                  "BEGIN:STANDARD\n" +
                  "DTSTART:" + dto.getDtstart() + "\n" +
                  "TZOFFSETFROM:" + dto.getTzoffsetfrom() + "\n" +
                  "TZOFFSETTO:" + dto.getTzoffsetto() + "\n" +
                  "END:STANDARD\n" +
                  "BEGIN:DAYLIGHT\n" +
                  "DTSTART:" + dto.getDtstart() + "\n" +
                  "TZOFFSETFROM:" + dto.getTzoffsetfrom() + "\n" +
                  "TZOFFSETTO:" + dto.getTzoffsetto() + "\n" +
                  "END:DAYLIGHT\n" +
                  "END:VTIMEZONE\n" +
                  "BEGIN:VEVENT\n" +
                  "DTSTAMP:" + dto.getDtstamp() + "\n" +
                  "DTSTART;TZID=" +  dto.getMeetingStartTimeStr() + "\n" +
                  "SUMMARY:Accepted: " + singleLine(dto.getSubject()) + "\n" +
                  "UID:" + dto.getMeetingUid() + "\n" +
                  "ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=ACCEPTED;RSVP=TRUE;CN=\"" + singleLine(attendeeName) + "\"" + ":MAILTO:" +  singleLine(myName) + "\n" +
                  "ORGANIZER:MAILTO:" + singleLine(dto.getMeetingOwner()) + "\n" +
                  "LOCATION:" + singleLine(dto.getMeetingReqLocation()) + "\n" +
                  "DTEND;TZID=" + dto.getMeetingEndTimeStr() + "\n" +
                  "DESCRIPTION:" + singleLine(dto.getMeetingDescription()) + "\n" +
                  "SEQUENCE:0\n" +
                  "PRIORITY:5\n" +
                  "CLASS:\n" +
                  "CREATED:20070121T180450Z\n" +
                  "LAST-MODIFIED:20070121T180452Z\n" +
                  "STATUS:TENTATIVE\n" +
                  "TRANSP:OPAQUE\n" +
                  "X-MICROSOFT-CDO-BUSYSTATUS:BUSY\n" +
                  "X-MICROSOFT-CDO-INSTTYPE:0\n" +
                  "X-MICROSOFT-CDO-REPLYTIME:20070121T180527Z\n" +
                  "X-MICROSOFT-CDO-INTENDEDSTATUS:BUSY\n" +
                  "X-MICROSOFT-CDO-ALLDAYEVENT:FALSE\n" +
                  "X-MICROSOFT-CDO-IMPORTANCE:1\n" +
                  "X-MICROSOFT-CDO-OWNERAPPTID:-1500178473\n" +
                  "END:VEVENT\n" +
                  "END:VCALENDAR\n" +
                  "\n" +
                  "------_=_NextPart_001_01C7399E.ABBBF96C--\n" +
                  "\n";

        StreamConverter converter = new StreamConverter();
        // Parses the text as a full message, with headers up to the first blank line and the body
        // split on the boundary from the Content-Type header.
        MimeMessage msg = new MimeMessage(session, converter.toInputStream(mb));
        // Replaces the parsed From and To headers with the extracted attendee address and the
        // original sender, and Transport.send delivers to the recipients set here.
        msg.setFrom(new InternetAddress(myName));
        msg.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
        Transport.send(msg);
      } catch (AddressException ae) {
        throw new ExchangeGeneralException(ae.getMessage(), ae);
      } catch (MessagingException me) {
        throw new ExchangeGeneralException(me.getMessage(), me);
      }
  }


  /**
   * Writes the line breaks of a calendar text value as \N, so the value stays one property.
   */
  private static String escapeText(String value) {
    // Matches CRLF, LF or a lone CR, so "a\r\nb" becomes the seven characters a\Nb; the doubled
    // escaping in the replacement yields one literal backslash.
    return value == null ? null : value.replaceAll("\r?\n|\r", "\\\\N");
  }


  /**
   * Joins the lines of a header or calendar property value into one line.
   */
  private static String singleLine(String value) {
    // A run of line-break characters collapses to one space, so "a\r\n\r\nb" becomes "a b"; null
    // is returned as null.
    return value == null ? null : value.replaceAll("[\\r\\n]+", " ");
  }


  /**
   * Returns the address between angle brackets of the first comma separated entry that contains the given identifier.
   */
  private static String extractAddress(String recipients, String ident) {

    String[] addresses = recipients.split(",");
    for (int i = 0; i < addresses.length; i++) {
      if (addresses[i].indexOf(ident) >= 0 && addresses[i].indexOf("<") >= 0) {
        int open = addresses[i].indexOf("<");
        int close = addresses[i].indexOf(">");
        return addresses[i].substring(open+1,close);
      }
    }
    throw new RuntimeException("cannot find user");
  }
}
