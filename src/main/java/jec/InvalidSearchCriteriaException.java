package jec;

/**
 * A search criterion is not a valid regular expression or flag.
 */
public class InvalidSearchCriteriaException extends Exception {
	/**
	 * This is not an ExchangeGeneralException. It is thrown while building the criteria, before
	 * any server call.
	 */
	public InvalidSearchCriteriaException(String msg) {
		super(msg);
	}
}
