package jec.dto;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * One mail address with its display name, as read from a header such as
 * "Name" &lt;addr&gt;. The name is null when the entry has none.
 */
public class EmailAddressDTO {
	private String name;
	private String emailAddress;

	/**
	 * Reads one entry: "Name" &lt;addr&gt;, Name &lt;addr&gt;, &lt;addr &gt; or a bare addr. A
	 * name in MIME encoded words (=?utf-8?B?...?=) is decoded.
	 */
	static EmailAddressDTO parse(String entry) {
		EmailAddressDTO dto = new EmailAddressDTO();
		// entry must not be null.
		entry = entry.trim();
		// The last '<' is used, so a '<' inside the name does not split it: "a<b" <x@y> gives x@y.
		int lt = entry.lastIndexOf('<');
		if (lt < 0) {
			dto.emailAddress = entry;
			return dto;
		}
		int gt = entry.indexOf('>', lt);
		// With no closing '>', the rest of the entry is the address: "<x@y" gives x@y.
		dto.emailAddress = entry.substring(lt + 1, gt < 0 ? entry.length() : gt).trim();
		String name = entry.substring(0, lt).trim();
		// The length check stops a lone quote from reaching substring(1, 0), which would throw.
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		if (name.length() > 0) {
			try {
				dto.name = MimeUtility.decodeText(name);
			} catch (UnsupportedEncodingException e) {
				// When the charset cannot be decoded, the name is kept as raw text.
				dto.name = name;
			}
		}
		return dto;
	}

	public String getName() {
		return name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	/**
	 * "Name" &lt;addr&gt;, or the bare address when there is no name.
	 */
	public String getFullAddressStr() {
		if (name == null) {
			return emailAddress;
		}
		return "\"" + name + "\" <" + emailAddress + ">";
	}
}
