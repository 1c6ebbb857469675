/*
 * Combines the two connectors. It reads every Active Directory user and, for each whose display
 * name starts with "demo", opens an Exchange connector as that user on their own mailbox. It then
 * prints the subjects of that mailbox's events in a fixed window. One AD connection is shared
 * across the loop, while each matching user gets a new Exchange connector. A single try surrounds
 * the loop, so any exception skips all remaining users.
 */
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jec.ActiveDirectoryConnector;
import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.dto.ADUserDTO;
import jec.dto.ExchangeEventDTO;

public class CombinedADExchangeExample {

	/**
	 * Read once at class initialization from the adUrl system property, falling back to the
	 * literal default.
	 */
	private static final String adUrl = System.getProperty("adUrl", "ldap://10.13.1.2:389");
	private static final String adSearchBase = "CN=Users,DC=EXAMPLECORP,DC=example";
	private static final String adUserName = "Administrator";
	private static final String adPassword = "<password>";

	private static final String exchangeHost = System.getProperty("exchangeHost", "10.13.1.2");
	private static final String exchangePrefix = "Exchange";
	private static final String exchangePassword = "<password>";


	public static void combinedExample1()
	{
		ActiveDirectoryConnector adConnector = null;
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;

		adConnector = new ActiveDirectoryConnector(adUrl,adSearchBase);
		try {
			adConnector.connect(adUserName,adPassword);
			System.out.println("connected to AD.");
			ArrayList users = adConnector.getAllUsers();
			System.out.println("num of users: " + users.size());
			for (int i = 0; i < users.size(); i++) {
				// The null check must come first, because users without a display name would
				// otherwise throw from startsWith and abort the loop.
				if (((ADUserDTO)users.get(i)).getDisplayName() != null &&
				    ((ADUserDTO)users.get(i)).getDisplayName().startsWith("demo")){
					String userName = ((ADUserDTO)users.get(i)).getAccountName();
					String mailboxName = ((ADUserDTO)users.get(i)).getMailBoxName();
					System.out.println("DisplayName: " + ((ADUserDTO)users.get(i)).getDisplayName() +  " mailboxName: "
						                     + mailboxName + " AccountName: " + userName);

					// The account name becomes the login user and the mailbox name the target
					// mailbox. The same exchangePassword is used for every matching user.
					eci = factory.createExchangeConnector(exchangeHost, userName, exchangePassword , exchangePrefix, false, mailboxName);
					SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					java.util.Date startDate = null;
					java.util.Date endDate = null;
					try {
						// If either parse fails, the trace is printed and the null dates are still
						// passed to getEvents below.
						startDate = simpleDate.parse("2006-11-30 06:00:00");
						endDate = simpleDate.parse("2006-12-01 21:00:00");
					} catch (ParseException e) {
						e.printStackTrace();
					}

					System.out.println("getting events from startDate: " + startDate + " to endDate: "+endDate);
					ArrayList events = eci.getEvents(startDate, endDate, 5);
					for (int j = 0; j < events.size(); j++) {
						System.out.println("event " + j + " subject: " + ((ExchangeEventDTO)events.get(j)).getSubject());
					}
				}
				// Runs for every user, so non-matching users still add a blank line to the output.
				System.out.println();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void main(String[] args) {
		combinedExample1();

	}

}
