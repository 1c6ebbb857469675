/*
 * Four public factory methods map their own flag sets onto the one private buildResource, which
 * resolves the folder URL, picks the credentials, applies proxy, cookies and form login, and
 * returns the resource with its HTTP session. getProperties and checkStatus run a depth-0 PROPFIND
 * and turn HTTP statuses into the framework's exception types. parseDate and the format methods
 * share DATE_FORMAT, with all-day events snapped to the day's midnights in a named zone. The rest
 * are small string helpers for URLs, addresses and random hex.
 */
package jec.framework.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import jec.ExchangeConnectionException;
import jec.ExchangeGeneralException;
import jec.framework.exchange.exception.AuthenticationException;
import jec.framework.exchange.exception.ConnectException;
import jec.framework.exchange.exception.ExchangeException;
import jec.framework.exchange.exception.ExchangeServerException;
import jec.utils.AppLogger;
import jec.utils.DateUtils;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.HttpsURL;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.methods.PropFindMethod;

/**
 * WebDAV helpers shared by the handlers: resource creation, property reads, status checks and the
 * date formats Exchange expects. Dates are written as the wall-clock time of the JVM's zone
 * followed by 'Z'; DateUtils shifts them between zones before they are formatted.
 */
public class ExchangeUtils {

	/**
	 * With 'Z' as a literal and no zone set on the formatter, a formatted value and a parsed one
	 * both use the JVM's default zone, so the two round-trip within one JVM.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/** calendar and inbox handlers: form-based auth, blind trust of the server certificate */
	public static WebdavResource getWebdavResource(String url, String prefix, String mailbox, String folder, String user,
			String password, boolean useSsl, boolean formBasedAuth, boolean blindTrust, String owaAuthPath,
			String authCookie) throws ExchangeGeneralException {
		// No NTLM, no proxy and not preemptive; the cookie goes to the session as given.
		return buildResource(url, prefix, mailbox, folder, user, password, null, null, blindTrust, formBasedAuth,
				owaAuthPath, authCookie, false);
	}

	/** tasks: proxy on/off, ignore certificates, form-based auth path, proxy host */
	public static WebdavResource createWebdavResource(String url, String prefix, String mailbox, String folder,
			String user, String password, boolean useSsl, boolean useProxy, boolean ignoreCertificates,
			String authPath, String proxyHost) throws ExchangeGeneralException {
		// The proxy host is used only when useProxy is set, and a non-null authPath alone turns on
		// the form login.
		return buildResource(url, prefix, mailbox, folder, user, password, null, useProxy ? proxyHost : null,
				ignoreCertificates, authPath != null, authPath, null, false);
	}

	/** mail: basic auth, form-based auth, OWA auth path, form-based auth password or cookie */
	public static WebdavResource createResource(String url, String prefix, String mailbox, String folder, String user,
			String password, boolean useSsl, boolean useBasicAuth, boolean useFba, String owaAuthPath,
			String fbaPassword) throws ExchangeGeneralException {
		// With form login and a non-null fbaPassword, that password replaces password for both the
		// credentials and the login form; useBasicAuth maps to preemptive authentication.
		return buildResource(url, prefix, mailbox, folder, user, useFba && fbaPassword != null ? fbaPassword : password, null, null,
				false, useFba, owaAuthPath, null, useBasicAuth);
	}

	/** folders: proxy, NTLM, auth path and cookie; a null folder is the mailbox root */
	public static WebdavResource getExchangeWebdavResource(String url, String prefix, String mailbox, String folder,
			String user, String password, boolean useSsl, boolean proxyEnabled, boolean ntlmAuth, String authPath,
			String authCookie) throws ExchangeGeneralException {
		// A non-null domain is what makes buildResource pick NT credentials; the proxy comes from
		// the http.proxyHost and http.proxyPort system properties, with port 80 by default.
		return buildResource(url, prefix, mailbox, folder, user, password, ntlmAuth ? "" : null,
				proxyEnabled ? System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort", "80")
						: null, false, false, authPath, authCookie, false);
	}

	/** closes a resource's session; a failure to close changes no result */
	public static void close(WebdavResource wdr) {
		// A null resource is skipped.
		try {
			if (wdr != null) {
				wdr.close();
			}
		} catch (IOException e) {
			AppLogger.getLogger().warn(e.getMessage(), e);
		}
	}

	private static WebdavResource buildResource(String url, String prefix, String mailbox, String folder, String user,
			String password, String ntlmDomain, String proxyHost, boolean trustAll, boolean fba,
			String authPath, String authCookie, boolean preemptive) throws ExchangeGeneralException {
		String path = url + (prefix != null && prefix.length() > 0 ? prefix + "/" : "") + mailbox + "/"
				+ (folder != null ? folder : "");
		// Whitespace is escaped before HttpURL parses the path, which takes its input as escaped.
		path = path.replaceAll("\\s", "%20");
		try {
			// The factory is registered in httpclient's Protocol registry under "https" on port
			// 443, which later https connections in the JVM look up.
			if (trustAll) {
				Protocol.registerProtocol("https", new Protocol("https", new TrustAllSocketFactory(), 443));
			}
			HttpURL httpUrl = path.startsWith("https") ? new HttpsURL(path.toCharArray()) : new HttpURL(path.toCharArray());
			String host = httpUrl.getHost();
			// The local host name is sent as the NTLM workstation.
			Credentials credentials = ntlmDomain != null
					? new NTCredentials(user, password, InetAddress.getLocalHost().getHostName(), ntlmDomain)
					: new UsernamePasswordCredentials(user, password);
			// NOACTION with depth 0 means the constructor fetches no properties.
			WebdavResource resource = new WebdavResource(httpUrl, credentials, WebdavResource.NOACTION, 0);
			// "host:port" form; the port is 80 when none is given.
			if (proxyHost != null) {
				String[] hostPort = proxyHost.split(":");
				resource.setProxy(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80);
			}
			HttpClient client = resource.retrieveSessionInstance();
			// Set on every call, so the session is preemptive only when the caller asked.
			client.getState().setAuthenticationPreemptive(preemptive);
			if (authCookie != null) {
				// "a=1; b=2" gives the pairs a and b; each pair is cut at its first '=', so
				// "sid=x=y" is name "sid" and value "x=y", and every pair needs an '='. Each
				// cookie is bound to the host with path "/" and is not marked secure.
				String[] cookies = authCookie.split(";\\s*");
				for (int i = 0; i < cookies.length; i++) {
					int eq = cookies[i].indexOf('=');
					client.getState().addCookie(new Cookie(host, cookies[i].substring(0, eq), cookies[i].substring(eq + 1), "/", null, false));
				}
			}
			if (fba) {
				// Outlook Web Access form login: the server answers with the session cookies.
				PostMethod login = new PostMethod(new URI(url.toCharArray()).getScheme() + "://"
						+ httpUrl.getHost() + ":" + httpUrl.getPort() + authPath);
				login.addParameter("destination", path);
				login.addParameter("username", user);
				login.addParameter("password", password);
				login.addParameter("flags", "0");
				client.executeMethod(login);
				login.releaseConnection();
			}
			return resource;
		} catch (URIException e) {
			// handleUriException always throws, so the return below is never reached.
			handleUriException(e, null);
			return null;
		} catch (IOException e) {
			// Also covers failures of the form login and of building the socket factory.
			throw new ExchangeConnectionException("can't connect to: " + url, e);
		}
	}

	/**
	 * Reads the given properties of one item. The keys are the prefixed names of the response,
	 * for example "d:subject".
	 */
	public static HashMap getProperties(HttpClient client, String url, Vector properties) throws IOException,
			ExchangeGeneralException {
		// Depth 0 asks for the item alone, not its children.
		PropFindMethod method = new PropFindMethod(url, 0, properties.elements());
		checkStatus(client.executeMethod(method), null);
		HashMap result = new HashMap();
		Enumeration responses = method.getResponses();
		while (responses.hasMoreElements()) {
			Enumeration props = ((ResponseEntity) responses.nextElement()).getProperties();
			while (props.hasMoreElements()) {
				Property prop = (Property) props.nextElement();
				// When two responses carry the same name, the later value overwrites the earlier.
				result.put(prop.getName(), prop.getPropertyAsString());
			}
		}
		return result;
	}

	public static String getPropertyValue(HashMap properties, String name) {
		Object value = properties.get(name);
		// An absent name gives null.
		return value == null ? null : value.toString();
	}

	/**
	 * Throws the exception that matches a failed status; a 2xx status returns.
	 */
	public static void checkStatus(int status, String message) throws ExchangeGeneralException {
		// Example: checkStatus(404, "get") builds "get status: 404" and, matching none of the
		// earlier cases, throws ExchangeException.
		String text = (message != null ? message + " " : "") + "status: " + status;
		if (status >= 200 && status < 300) {
			return;
		}
		// Checked in order: 2xx returns, then 401 and 403, then 500 and above, then zero or below,
		// and any other status (1xx, 3xx, other 4xx) falls to the last throw.
		if (status == 401 || status == 403) {
			throw new AuthenticationException(text);
		}
		if (status >= 500) {
			throw new ExchangeServerException(text);
		}
		if (status <= 0) {
			throw new ConnectException(text);
		}
		throw new ExchangeException(text);
	}

	public static void handleUriException(URIException e, String message) throws ExchangeGeneralException {
		// Always throws; it never returns normally.
		throw new ExchangeGeneralException((message != null ? message + " " : "") + "invalid URL: " + e.getMessage(), e);
	}

	public static String encodeUrl(String url) {
		// Only whitespace and braces are escaped: "{A B}" gives "%7BA%20B%7D".
		return url.replaceAll("\\s", "%20").replaceAll("\\Q{\\E", "%7B").replaceAll("\\Q}\\E", "%7D");
	}

	/** the path of an item URL below its mailbox, for example "Inbox/abc.eml" */
	public static String toRelativePath(String url) {
		return url.replaceFirst("^[a-zA-Z]+://[^/]*/[^/]*/[^/]*/", "");
	}

	/** the absolute path of a resource given decoded (as WebdavResource.getPath()), decoded */
	public static String resolvePath(String path) throws URIException {
		// Encoding first lets URI parse the path; getPath then returns it decoded.
		return new URI(encodeUrl(path).toCharArray()).getPath();
	}

	public static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		// Tried in order and the first that parses wins: a value without milliseconds fails the
		// first pattern and matches the second. The US locale lets the third read English day and
		// month names.
		String[] formats = { DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'", "EEE, dd MMM yyyy HH:mm:ss zzz" };
		for (int i = 0; i < formats.length; i++) {
			try {
				return new SimpleDateFormat(formats[i], java.util.Locale.US).parse(value);
			} catch (ParseException e) {
				// try the next format
			}
		}
		// Null comes back both for null input and for a value no pattern reads.
		AppLogger.getLogger().warn("can't parse date: " + value);
		return null;
	}

	public static String formatDate(long time) {
		// Formatted in the JVM's default zone.
		return new SimpleDateFormat(DATE_FORMAT).format(new Date(time));
	}

	public static String formatDate(Date date, boolean dateOnly) {
		// dateOnly drops the time and the 'Z'.
		return new SimpleDateFormat(dateOnly ? "yyyy-MM-dd" : DATE_FORMAT).format(date);
	}

	public static String formatEventDate(Date date) {
		// Same output as formatDate(long).
		return formatDate(date.getTime());
	}

	public static String formatQueryDate(Date date) {
		// Same output as formatEventDate.
		return formatDate(date.getTime());
	}

	/** midnight that starts the day of the date in the time zone, shifted from it as timed dates are */
	public static String formatAllDayStartDate(Date date, String timezone) {
		// startOfDay gives the instant of midnight in the named zone, which DateUtils then shifts
		// as it does for timed dates.
		return formatEventDate(DateUtils.fromTimeZone(startOfDay(date, timezone, 0), timezone));
	}

	/** midnight that ends the day of the date in the time zone, shifted from it as timed dates are */
	public static String formatAllDayEndDate(Date date, String timezone) {
		// Next day's midnight, so an all-day event on one day spans midnight to midnight.
		return formatEventDate(DateUtils.fromTimeZone(startOfDay(date, timezone, 1), timezone));
	}

	private static Date startOfDay(Date date, String timezone, int addDays) {
		// A null zone uses the JVM default; TimeZone.getTimeZone gives GMT for an ID it does not
		// know.
		Calendar day = Calendar.getInstance(timezone != null ? TimeZone.getTimeZone(timezone) : TimeZone.getDefault());
		day.setTime(date);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// Added after zeroing the time, so the result is the next midnight even when a
		// daylight-saving change makes that day 23 or 25 hours long.
		day.add(Calendar.DATE, addDays);
		return day.getTime();
	}

	public static boolean isValidEmail(String email) {
		return email != null && email.matches("[^@\\s<>\"]+@[^@\\s<>\"]+\\.[^@\\s<>\"]+");
	}

	public static String generateRandomString(int length) {
		String chars = "0123456789abcdef";
		SecureRandom random = new SecureRandom();
		StringBuilder out = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Lowercase hex digits only; a length of 0 gives "".
			out.append(chars.charAt(random.nextInt(chars.length())));
		}
		return out.toString();
	}

	/** accepts every server certificate, for "blind trust" and "ignore certificates" */
	private static class TrustAllSocketFactory implements SecureProtocolSocketFactory {
		private final javax.net.ssl.SSLSocketFactory factory;

		/**
		 * Any failure building the TLS context is rethrown as an IOException with only its
		 * message, which buildResource turns into an ExchangeConnectionException.
		 */
		TrustAllSocketFactory() throws IOException {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}
				} }, null);
				factory = context.getSocketFactory();
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		}

		/**
		 * Layers TLS over a socket that is already open, as used when connecting through a proxy.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return factory.createSocket(socket, host, port, autoClose);
		}

		public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
			return factory.createSocket(host, port, localAddress, localPort);
		}

		public Socket createSocket(String host, int port) throws IOException {
			return factory.createSocket(host, port);
		}
	}
}
