/*
 * Holds search criteria that are checked at construction: each pattern must compile and each flag
 * must lie in -1 to 1, so a constructed object carries only usable values, which the getters
 * return unchanged.
 */
package jec;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Criteria for CalendarHandler.searchEvents: regular expressions that the whole subject, location
 * and description must match, and all-day and recurrence flags (1 yes, 0 no, -1 any). The
 * operator "AND" requires every criterion; any other operator is OR.
 */
public class EventSearchCriteria {

	private String subjectSearchStr;
	private String locationSearchStr;
	private String descriptionSearchStr;
	private int isAllDayEventSearch;
	private int isRecurrentSearch;
	/**
	 * AND until setOperator changes it; the constructor never sets it.
	 */
	private String operator = "AND";

	public EventSearchCriteria(String subjectSearchStr, String locationSearchStr, String descriptionSearchStr,
			int isAllDayEventSearch, int isRecurrentSearch) throws InvalidSearchCriteriaException {
		this.subjectSearchStr = checkPattern(subjectSearchStr);
		this.locationSearchStr = checkPattern(locationSearchStr);
		this.descriptionSearchStr = checkPattern(descriptionSearchStr);
		this.isAllDayEventSearch = checkFlag(isAllDayEventSearch);
		this.isRecurrentSearch = checkFlag(isRecurrentSearch);
	}

	private static String checkPattern(String pattern) throws InvalidSearchCriteriaException {
		try {
			// The compiled Pattern is discarded and only the string is kept, so compiling here
			// serves only to reject bad syntax, e.g. "[abc" raises InvalidSearchCriteriaException.
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new InvalidSearchCriteriaException("invalid search pattern: " + pattern);
		}
		return pattern;
	}

	private static int checkFlag(int flag) throws InvalidSearchCriteriaException {
		// Accepts exactly -1, 0 and 1; a value such as 2 or -5 raises
		// InvalidSearchCriteriaException, so the constructor fails and no criteria object is made.
		if (flag < -1 || flag > 1) {
			throw new InvalidSearchCriteriaException("a search flag is 1, 0 or -1, not " + flag);
		}
		return flag;
	}

	public String getSubjectSearchStr() {
		return subjectSearchStr;
	}

	public String getLocationSearchStr() {
		return locationSearchStr;
	}

	public String getDescriptionSearchStr() {
		return descriptionSearchStr;
	}

	public int getIsAllDayEventSearch() {
		return isAllDayEventSearch;
	}

	public int getIsRecurrentSearch() {
		return isRecurrentSearch;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
