package jec.dto;

import java.util.Date;

/**
 * Free/busy data of one attendee from startDate to endDate: schedulingDataStr has one digit per
 * slot of intervalMins minutes, as the server's fbdata gives it.
 */
public class UserAvailabilityData {
	private Date startDate;
	private Date endDate;
	/**
	 * Slot length in minutes: with 30, a two-hour span from startDate to endDate gives 4 digits.
	 */
	private int intervalMins;
	private String schedulingDataStr;

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setIntervalMins(int intervalMins) {
		this.intervalMins = intervalMins;
	}

	public String getSchedulingDataStr() {
		return schedulingDataStr;
	}

	public void setSchedulingDataStr(String schedulingDataStr) {
		this.schedulingDataStr = schedulingDataStr;
	}
}
