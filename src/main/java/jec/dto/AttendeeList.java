/*
 * Attendee list whose hasRequired and hasOptional scan for any entry of that type and stop at the
 * first match; an empty list returns false for both.
 */
package jec.dto;

import java.util.ArrayList;

/**
 * The attendees of an event, required and optional together.
 */
public class AttendeeList extends ArrayList<ExchangeEventAttendeeDTO> {

	public boolean hasRequired() {
		return hasType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_REQUIRED);
	}

	public boolean hasOptional() {
		return hasType(ExchangeEventAttendeeDTO.ATTENDEE_TYPE_OPTIONAL);
	}

	private boolean hasType(int type) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getType() == type) {
				return true;
			}
		}
		return false;
	}
}
