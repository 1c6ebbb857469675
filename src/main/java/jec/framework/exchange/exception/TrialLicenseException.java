package jec.framework.exchange.exception;

/**
 * The trial licence is missing, corrupted or expired.
 */
public class TrialLicenseException extends RuntimeException {
	/**
	 * Unchecked: it passes up through methods that don't declare it.
	 */
	public TrialLicenseException(String msg) {
		super(msg);
	}
}
