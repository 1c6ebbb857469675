/*
 * Holds one Exchange task as plain fields that callers fill through setters and read back through
 * getters; no method here converts, validates or derives a value.
 */
package jec.dto;

import java.util.Date;

/**
 * A task. status ("0" to "3"), percentComplete and priority are Exchange's values as text.
 */
public class ExchangeTaskDTO {
	/**
	 * uid, from, creationDate and lastModifiedDate can only be set here; this class offers no
	 * getter for any of them.
	 */
	private String uid;
	private String uniqueIdForUrl;
	private String from;
	private String subject;
	private String textDescription;
	private Date creationDate;
	private Date lastModifiedDate;
	private Date startDate;
	private Date dueDate;
	/**
	 * Nothing in this class ties status to isCompleted: changing either one leaves the other as it
	 * was, so a caller that changes one must set the other itself.
	 */
	private String status;
	private boolean isCompleted;
	/**
	 * Kept as text rather than a number, so any string, including null or one that is not a
	 * number, is stored and returned unchanged.
	 */
	private String percentComplete;
	/**
	 * Text like status; the class never reads it or range-checks it.
	 */
	private String priority;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}

	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTextDescription() {
		return textDescription;
	}

	public void setTextDescription(String textDescription) {
		this.textDescription = textDescription;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isCompleted() {
		return isCompleted;
	}

	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public String getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(String percentComplete) {
		this.percentComplete = percentComplete;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}
}
