package jec.framework.util;

import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import jec.utils.AppLogger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Creates the HTTP clients that post EWS requests, and the date format of EWS.
 */
public class ExchangeSessionFactory {

	private static final String EWS_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * A client that authenticates as the user on the host of the target URL, with NTLM when asked
	 * and through the proxy ("host:port", credentials "user:password") when enabled.
	 */
	public static HttpClient getHttpClient(String targetUrl, String host, String mailbox, String domain,
			String impersonatedUser, String userName, String password, boolean useSsl, boolean proxyEnabled,
			boolean ntlmAuth, String proxyHost, String proxyCredentials) throws java.io.IOException {
		AppLogger.getLogger().debug("EWS client for " + userName + " on " + targetUrl + ", mailbox " + mailbox
				+ ", impersonated user " + impersonatedUser);
		HttpClient client = new HttpClient();
		String targetHost = new URL(targetUrl).getHost();
		if (ntlmAuth) {
			// NTLM also needs the workstation name; the local host name is used, with the given
			// domain.
			client.getState().setCredentials(null, targetHost,
					new NTCredentials(userName, password, InetAddress.getLocalHost().getHostName(), domain));
		} else {
			client.getState().setCredentials(null, targetHost, new UsernamePasswordCredentials(userName, password));
			// Only basic auth is preemptive: the credentials go with the first request instead of
			// after a 401.
			client.getState().setAuthenticationPreemptive(true);
		}
		if (proxyEnabled && proxyHost != null) {
			// "proxy:8080" gives port 8080, "proxy" alone port 80; a port that is not a number
			// throws NumberFormatException.
			String[] hostPort = proxyHost.split(":");
			client.getHostConfiguration().setProxy(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80);
			if (proxyCredentials != null) {
				// The single-string UsernamePasswordCredentials splits "user:password" at the
				// colon.
				client.getState().setProxyCredentials(null, hostPort[0], new UsernamePasswordCredentials(proxyCredentials));
			}
		}
		return client;
	}

	public static String formatDate(Date date) {
		// The Z is a literal: the digits are the wall-clock time of the JVM's default zone.
		return new SimpleDateFormat(EWS_DATE_FORMAT).format(date);
	}

	/** EWS dates end in Z: UTC, whatever the local time zone */
	public static Date parseDate(String value) {
		try {
			// X reads "Z" as UTC or an offset such as +02:00; text it can't read goes to
			// ExchangeUtils.parseDate, which also reads milliseconds.
			return value == null ? null : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(value);
		} catch (java.text.ParseException e) {
			return ExchangeUtils.parseDate(value);
		}
	}
}
