package jec.dto;

import java.util.Date;

/**
 * The header fields of a mail as an EWS FindItem lists them; to and cc are the display text.
 */
public class ExchangeEmailShallowDTO {
	private String id;
	private String subject;
	private String to;
	private String cc;
	private Date dateReceived;

	/**
	 * Only written here; this class has no getter that reads the id back.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public Date getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}
}
