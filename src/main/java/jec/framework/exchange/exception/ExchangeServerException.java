/*
 * A message-only subtype of ExchangeException with no extra fields.
 */
package jec.framework.exchange.exception;

public class ExchangeServerException extends ExchangeException {
public ExchangeServerException(String msg){
	super(msg);
}
}
