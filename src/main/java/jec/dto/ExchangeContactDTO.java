/*
 * Plain holder of a contact's names, company details, three mail addresses and four phone numbers,
 * filled through its setters; several fields, such as the middle name and the second and third
 * addresses, can be set but have no getter here.
 */
package jec.dto;

/**
 * A contact as EWS lists it. Its unique id is the EWS item id.
 */
public class ExchangeContactDTO {
	private String exchangeId;
	private String firstName;
	private String middleName;
	private String lastName;
	private String company;
	private String webAddress;
	private String jobTitle;
	private String email;
	private String email2;
	private String email3;
	private String telBusiness;
	private String telBusiness2;
	private String telHome;
	private String telMobile;

	public void setExchangeId(String exchangeId) {
		this.exchangeId = exchangeId;
	}

	/**
	 * Returns the id given to setExchangeId; the class has no getter named after that field, so
	 * this method is the only way to read it back.
	 */
	public String getUniqueIdForUrl() {
		return exchangeId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setWebAddress(String webAddress) {
		this.webAddress = webAddress;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmail2(String email2) {
		this.email2 = email2;
	}

	public void setEmail3(String email3) {
		this.email3 = email3;
	}

	public String getTelBusiness() {
		return telBusiness;
	}

	public void setTelBusiness(String telBusiness) {
		this.telBusiness = telBusiness;
	}

	public void setTelBusiness2(String telBusiness2) {
		this.telBusiness2 = telBusiness2;
	}

	public String getTelHome() {
		return telHome;
	}

	public void setTelHome(String telHome) {
		this.telHome = telHome;
	}

	public String getTelMobile() {
		return telMobile;
	}

	public void setTelMobile(String telMobile) {
		this.telMobile = telMobile;
	}
}
