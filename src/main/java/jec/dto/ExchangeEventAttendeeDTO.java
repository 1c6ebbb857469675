package jec.dto;

/**
 * An attendee of an event, or its sender. Type 1 is a required attendee (the mail header "to"),
 * type 3 an optional one ("cc"); an attendee whose type is never set counts as required.
 */
public class ExchangeEventAttendeeDTO {
	public static final int ATTENDEE_TYPE_REQUIRED = 1;
	public static final int ATTENDEE_TYPE_OPTIONAL = 3;

	private String displayName;
	private String emailAddr;
	private int type = ATTENDEE_TYPE_REQUIRED;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmailAddr() {
		return emailAddr;
	}

	public void setEmailAddr(String emailAddr) {
		this.emailAddr = emailAddr;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * "Name" &lt;addr&gt;, or &lt;addr&gt; when there is no name: the form of one entry of the
	 * mail header to/cc.
	 */
	public String getDisplayNameAndEmailStr() {
		// Only a null name drops the quotes: an empty name gives "" <addr>, and a null address
		// gives <null>.
		if (displayName == null) {
			return "<" + emailAddr + ">";
		}
		return "\"" + displayName + "\" <" + emailAddr + ">";
	}

	/**
	 * Takes the name and address from one header entry: Name &lt;addr&gt;, "Name" &lt;addr&gt; or
	 * &lt;addr &gt;.
	 */
	public void setDisplayNameAndEmailStr(String str) {
		EmailAddressDTO address = EmailAddressDTO.parse(str);
		// Both fields are replaced with what the parse gives, so a name set earlier does not
		// survive an entry without one.
		displayName = address.getName();
		emailAddr = address.getEmailAddress();
	}
}
