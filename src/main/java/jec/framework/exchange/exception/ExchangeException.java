/*
 * Common parent of these exceptions; hands its message to ExchangeGeneralException.
 */
package jec.framework.exchange.exception;

import jec.ExchangeGeneralException;

public class ExchangeException extends ExchangeGeneralException {
public ExchangeException(String msg){
	super(msg);
}
}
