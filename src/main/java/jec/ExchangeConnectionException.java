package jec;

/**
 * The server could not be reached.
 */
public class ExchangeConnectionException extends ExchangeGeneralException {
	public ExchangeConnectionException(String msg) {
		super(msg);
	}

	/**
	 * The cause is kept, such as the CommunicationException from a failed LDAP connect.
	 */
	public ExchangeConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
