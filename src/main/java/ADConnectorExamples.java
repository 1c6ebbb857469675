/*
 * Connects to an Active Directory server over LDAP with fixed administrator credentials, runs one
 * filtered user query under a single organizational unit and prints five attributes of each match.
 * main only runs that listing.
 */
import java.util.ArrayList;

import jec.ActiveDirectoryConnector;
import jec.dto.ADUserDTO;

public class ADConnectorExamples {

	private static void listAdUsers(){
		String url = System.getProperty("adUrl", "ldap://10.13.1.2:389");
		String searchBase = "OU=qa,DC=EXAMPLECORP,DC=example";
		String userName = "Administrator";
		String password = "<password>";

		try{
			ActiveDirectoryConnector adConnector = new ActiveDirectoryConnector(url,searchBase);
			adConnector.connect(userName,password);

			System.out.println("connected.");

			// The LDAP filter requires both parts to hold: a mail value ending in the given
			// domain, and a displayName that does not end in "tester".
			ArrayList users = adConnector.getUsers("(&(mail=*@EXAMPLECORP.EXAMPLE) (!(displayName=*tester)) )");

			System.out.println("num of users2: " + users.size());
			for (int i = 0; i < users.size(); i++) {
				System.out.println("User" + i);
				System.out.println(((ADUserDTO)users.get(i)).getDisplayName());
				System.out.println(((ADUserDTO)users.get(i)).getMailBoxName());
				System.out.println(((ADUserDTO)users.get(i)).getEmailAddress());
				System.out.println(((ADUserDTO)users.get(i)).getForename());
				System.out.println(((ADUserDTO)users.get(i)).getAccountName());
				System.out.println();
			}


		}catch(Exception e) {
			// Connection and query failures both land here. They are printed, and the method
			// returns normally.
			e.printStackTrace();
		}
	}


	public static void main(String[] args) {
		listAdUsers();

	}

}
