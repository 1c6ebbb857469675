/*
 * Carries a message to ExchangeException and adds nothing of its own.
 */
package jec.framework.exchange.exception;

public class ConnectException extends ExchangeException {
public ConnectException(String msg){
	super(msg);
}
}
