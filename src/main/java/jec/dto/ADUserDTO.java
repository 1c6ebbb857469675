package jec.dto;

/**
 * An Active Directory user as ActiveDirectoryConnector reads it: displayName, mailNickname (the
 * mailbox name), mail, givenName (the forename) and sAMAccountName (the account name). An
 * attribute the entry lacks stays null.
 */
public class ADUserDTO {
	/**
	 * Each field is set from one attribute. A user with none of the attributes still gives a DTO
	 * with every field null.
	 */
	private String displayName;
	private String mailBoxName;
	private String emailAddress;
	private String forename;
	private String accountName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getMailBoxName() {
		return mailBoxName;
	}

	public void setMailBoxName(String mailBoxName) {
		this.mailBoxName = mailBoxName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getForename() {
		return forename;
	}

	public void setForename(String forename) {
		this.forename = forename;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}
