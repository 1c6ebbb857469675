/*
 * Passes only a message up to ExchangeException; adds no state.
 */
package jec.framework.exchange.exception;

public class AuthenticationException extends ExchangeException {
	public AuthenticationException(String msg) {
		super(msg);
	}
}
