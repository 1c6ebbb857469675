package jec.framework.exchange.exception;

/**
 * The licence is missing or can't be read.
 */
public class InvalidLicenseException extends RuntimeException {
	/**
	 * Unchecked: it passes up through methods that don't declare it.
	 */
	public InvalidLicenseException() {
		super("invalid license");
	}

	public InvalidLicenseException(String msg) {
		super(msg);
	}
}
