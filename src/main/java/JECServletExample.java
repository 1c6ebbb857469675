/*
 * Servlet that, on each GET, writes status lines to the HTML response and to standard output, then
 * creates an Exchange connector from fixed settings. The host can be overridden by the
 * exchangeHost system property. It fetches contacts as a connectivity check and discards the
 * result.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jec.ExchangeConnectorFactory;
import jec.ExchangeConnectorInterface;
import jec.ExchangeGeneralException;

public class JECServletExample extends HttpServlet{

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{

		response.setContentType("text/html");
		
		System.out.println("JEC servlet is up!");
    response.getWriter().println("JEC servlet is up!");

		//configuration
		String exchangeHost = System.getProperty("exchangeHost", "192.168.0.102");
		String userName = "test1";
		String password = "<password>";
		String prefix = "Exchange";
		String mailboxName = "test1";
		boolean useSsl = true;
		
		ExchangeConnectorFactory factory = new ExchangeConnectorFactory();
		ExchangeConnectorInterface eci = null;
		
		response.getWriter().println("trying to init connector...");
		// Created anew on every request; nothing is kept between calls.
		eci = factory.createExchangeConnector(exchangeHost, userName, password, prefix, useSsl, mailboxName);
		response.getWriter().println("connector created.");
		
		try {
			// The contact list is ignored. A failure is only printed to the server log, while the
			// response still reads "connector created."
			eci.getContacts();
		} catch (ExchangeGeneralException e) {
			e.printStackTrace();
		}
	}
}
