package jec;

/**
 * Creates the connectors. The host may carry a port, as in "mail.example:8443".
 */
public class ExchangeConnectorFactory {

	public ExchangeConnectorInterface createExchangeConnector(String host, String userName, String password,
			String prefix, boolean useSsl, String mailbox) {
		// Each call builds a new connector with its own calendar handler. Nothing is shared
		// between connectors.
		return new ExchangeConnector(host, userName, password, prefix, useSsl, mailbox);
	}

	/** a connector with no server, for parsing local files */
	public ExchangeConnectorInterface createExchangeConnector() {
		return new ExchangeConnector();
	}

	public EWSConnectorInterface createEWSConnector(String host, String userName, String password, String prefix,
			boolean useSsl, String mailbox) {
		// Of these services, only the contact connector receives prefix.
		return new EWSConnector(host, userName, password, prefix, useSsl, mailbox);
	}
}
