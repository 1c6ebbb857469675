package jec.dto;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A calendar event. WebDAV calls name it by uniqueIdForUrl (the item name without ".EML"), EWS
 * calls by id and changeKey. Attendees of both kinds are in "to", told apart by their type.
 */
public class ExchangeEventDTO {
	private String id;
	private String changeKey;
	private String uniqueIdForUrl;
	private String subject;
	private String location;
	private String description;
	private Date startDate;
	private Date endDate;
	private Date startDateNoTzShift;
	private Date endDateNoTzShift;
	private boolean isAllDayEvent;
	private boolean isRecurrent;
	private int importance = 1;
	private int priority;
	private String busyStatus;
	private String organizer;
	private String sensitivity;
	private String timezone;
	private String allDayEventTimeShiftGMTString;
	private boolean reminderIsSet;
	private int reminderMinutesBeforeStart;
	private ExchangeEventAttendeeDTO from;
	private AttendeeList to;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getChangeKey() {
		return changeKey;
	}

	public void setChangeKey(String changeKey) {
		this.changeKey = changeKey;
	}

	public String getUniqueIdForUrl() {
		return uniqueIdForUrl;
	}

	public void setUniqueIdForUrl(String uniqueIdForUrl) {
		this.uniqueIdForUrl = uniqueIdForUrl;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * The start as the caller gave it, kept by CalendarHandler.updateEvent before its time zone
	 * shift; meeting requests are written with it. The start itself when the event never went
	 * through updateEvent.
	 */
	public Date getStartDateNoTzShift() {
		return startDateNoTzShift != null ? startDateNoTzShift : startDate;
	}

	public void setStartDateNoTzShift(Date startDateNoTzShift) {
		this.startDateNoTzShift = startDateNoTzShift;
	}

	public Date getEndDateNoTzShift() {
		// Same fallback as the start: endDate when no unshifted end was kept.
		return endDateNoTzShift != null ? endDateNoTzShift : endDate;
	}

	public void setEndDateNoTzShift(Date endDateNoTzShift) {
		this.endDateNoTzShift = endDateNoTzShift;
	}

	/**
	 * The start as text, or "" when there is none.
	 */
	public String getFormattedStartDate() {
		return formatDate(startDate);
	}

	/**
	 * The end as text, or "" when there is none.
	 */
	public String getFormattedEndDate() {
		return formatDate(endDate);
	}

	private static String formatDate(Date date) {
		if (date == null) {
			return "";
		}
		// A fresh SimpleDateFormat per call, because one instance keeps state while formatting and
		// can't be shared across threads. The text has no zone or milliseconds: it is the
		// wall-clock time in the JVM's default zone.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
	}

	public boolean getIsAllDayEvent() {
		return isAllDayEvent;
	}

	public void setIsAllDayEvent(boolean isAllDayEvent) {
		this.isAllDayEvent = isAllDayEvent;
	}

	/**
	 * The all-day flag as Exchange's boolean text, "1" or "0".
	 */
	public String getFormattedAllDayEvent() {
		return isAllDayEvent ? "1" : "0";
	}

	public boolean getIsRecurrent() {
		return isRecurrent;
	}

	public void setIsRecurrent(boolean isRecurrent) {
		this.isRecurrent = isRecurrent;
	}

	/**
	 * 0 low, 1 normal (the default), 2 high.
	 */
	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getBusyStatus() {
		return busyStatus;
	}

	public void setBusyStatus(String busyStatus) {
		this.busyStatus = busyStatus;
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public void setAllDayEventTimeShiftGMTString(String allDayEventTimeShiftGMTString) {
		this.allDayEventTimeShiftGMTString = allDayEventTimeShiftGMTString;
	}

	public boolean isReminderIsSet() {
		return reminderIsSet;
	}

	public int getReminderMinutesBeforeStart() {
		return reminderMinutesBeforeStart;
	}

	/**
	 * The sender of the event's meeting requests.
	 */
	public ExchangeEventAttendeeDTO getFrom() {
		return from;
	}

	public void setFrom(ExchangeEventAttendeeDTO from) {
		this.from = from;
	}

	/**
	 * The attendees, or null when none was added.
	 */
	public AttendeeList getTo() {
		return to;
	}

	/**
	 * The list is made on the first add, so getTo stays null until then. Nothing here checks for
	 * an attendee added twice.
	 */
	public void addTo(ExchangeEventAttendeeDTO attendee) {
		if (to == null) {
			to = new AttendeeList();
		}
		to.add(attendee);
	}

	/**
	 * The required attendees as the mail header "to": "Name" &lt;addr&gt;, &lt;addr&gt;, ...
	 */
	public String getToEmailAsStr() {
		return attendeesAsStr(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
	}

	/**
	 * The optional attendees as the mail header "cc".
	 */
	public String getCcEmailAsStr() {
		return attendeesAsStr(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);
	}

	private String attendeesAsStr(int type) {
		StringBuffer sb = new StringBuffer();
		// The null check in the loop condition makes an event without attendees give "".
		for (int i = 0; to != null && i < to.size(); i++) {
			// Only an exact type match counts, so an attendee of any type other than 1 or 3 is in
			// neither the to nor the cc string.
			if (to.get(i).getType() == type) {
				// The separator goes only between entries: two matches give "A", then ", ", then
				// "B", with no trailing comma.
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(to.get(i).getDisplayNameAndEmailStr());
			}
		}
		return sb.toString();
	}
}
