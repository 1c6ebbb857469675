package jec;

/**
 * The library's checked exception: every failure of a call to the Exchange server reaches the
 * caller as this type or a subtype.
 */
public class ExchangeGeneralException extends Exception {
	/**
	 * ExchangeConnectionException extends this class, so catching it also catches unreachable
	 * servers.
	 */
	public ExchangeGeneralException(String msg) {
		super(msg);
	}

	public ExchangeGeneralException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
