package jec.framework.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * Text helpers for request bodies and mail headers.
 */
public class TextUtils {

	/** escapes a value for the text of an XML element; null becomes an empty value */
	public static String escapeValue(String value) {
		if (value == null) {
			return "";
		}
		return value.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
	}

	/** the code of a status line such as "HTTP/1.1 201 Created" */
	public static int parseStatusCode(String statusLine) {
		return Integer.parseInt(statusLine.trim().split("\\s+")[1]);
	}

	/** drops script and style blocks from HTML */
	public static String sanitizeHtml(String html) {
		if (html == null) {
			return null;
		}
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
	}

	/** splits "Name <address>" into {address, name}; without a name both are the address */
	public static String[] splitAddress(String address) {
		int open = address.indexOf('<');
		if (open < 0) {
			return new String[] { address.trim(), address.trim() };
		}
		String email = address.substring(open + 1, address.indexOf('>', open)).trim();
		String name = address.substring(0, open).replaceAll("\"", "").trim();
		return new String[] { email, name.length() > 0 ? name : email };
	}

	/** encodes a subject with non-ASCII characters as an RFC 2047 word */
	public static String encodeSubject(String subject) {
		try {
			return MimeUtility.encodeText(subject, "utf-8", "B");
		} catch (UnsupportedEncodingException e) {
			return subject;
		}
	}

	public static String toBooleanValue(boolean value) {
		return value ? "1" : "0";
	}
}
