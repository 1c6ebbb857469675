/*
 * Stand-in for Microsoft Exchange, for runs and tests on machines without one (not part of the
 * library). One process: WebDAV and OWA form login (Dav), EWS SOAP (Ews) and SMTP delivery, all on
 * one in-memory store. Users and contacts come from a small data file (stubs/exchange-data.properties);
 * everything else is made through the protocols.
 */
package stubs.exchange;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves mailbox data from one in-memory tree of Item objects over HTTP, HTTPS and SMTP, all bound
 * to the loopback address. HTTP requests pass through handle, which authenticates by session
 * cookie or Basic credentials and then hands EWS calls to Ews and everything else to Dav. SMTP
 * delivery files each message in the recipient's Inbox. Every handler works on the tree while
 * locked on this object and logs one line per request.
 */
public class ExchangeStandIn {
	static final String DAV = "DAV:", HM = "urn:schemas:httpmail:", MH = "urn:schemas:mailheader:", CAL = "urn:schemas:calendar:",
			CT = "urn:schemas:contacts:", EX = "http://schemas.microsoft.com/exchange/", CLASS = EX + "outlookmessageclass",
			FOLDERCLASS = EX + "outlookfolderclass", KEYSTORE_PASSWORD = "standin";
	static final String[][] FOLDERS = { { "Inbox", "IPF.Note" }, { "Calendar", "IPF.Appointment" }, { "Contacts", "IPF.Contact" },
			{ "Tasks", "IPF.Task" }, { "Drafts", "IPF.Note" }, { "Sent Items", "IPF.Note" }, { "Deleted Items", "IPF.Note" } };
	static final Session MAIL = Session.getInstance(new Properties());
	static final SecureRandom RANDOM = new SecureRandom();

	final Map<String, Item> byId = new HashMap<>();
	/** Root of the store: its children are the mailboxes, by user name, and "public". */
	final Item root = new Item(null, "", true);
	/** user name -> { password, email, email, ... } */
	final Map<String, String[]> users = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	final Dav dav = new Dav(this);
	final Ews ews = new Ews(this);
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private HttpServer http, https;
	private SMTPServer smtp;
	private int smtpBound = -1;

	/** A mailbox, folder, item or attachment: WebDAV properties keyed by namespace + local name. */
	class Item {
		String name;
		Item parent;
		final boolean col;
		final Map<String, Item> kids = new LinkedHashMap<>();
		final Map<String, String> p = new HashMap<>();
		byte[] raw;
		final String id = newId(24);
		String ck = newId(16);
		final long created = System.currentTimeMillis();
		long modified = created;

		Item(Item parent, String name, boolean col) {
			this.name = name;
			this.col = col;
			byId.put(id, this);
			if (parent != null)
				parent.attach(this);
		}

		void attach(Item k) {
			String base = k.name, ext = "";
			int dot = base.lastIndexOf('.');
			if (dot > 0 && !k.col) {
				ext = base.substring(dot);
				base = base.substring(0, dot);
			}
			for (int i = 2; kids.containsKey(k.name.toLowerCase()); i++)
				k.name = base + "-" + i + ext;
			kids.put(k.name.toLowerCase(), k);
			k.parent = this;
		}

		Item kid(String n) {
			return kids.get(n.toLowerCase());
		}

		Item child(String n, boolean c) {
			return new Item(this, n, c);
		}

		Item folder(String n) {
			Item k = kid(n);
			return k != null ? k : child(n, true);
		}

		void moveTo(Item to) {
			parent.kids.remove(name.toLowerCase());
			to.attach(this);
			touch();
		}

		void remove() {
			parent.kids.remove(name.toLowerCase());
			forget(this);
		}

		private void forget(Item n) {
			byId.remove(n.id);
			for (Item k : n.kids.values())
				forget(k);
		}

		String get(String k) {
			return p.get(norm(k));
		}

		void set(String k, String v) {
			if (v == null)
				p.remove(norm(k));
			else
				p.put(norm(k), v);
		}

		void touch() {
			modified = System.currentTimeMillis();
			ck = newId(16);
		}

		Item mailbox() {
			return parent == root ? this : parent.mailbox();
		}

		/** Path below the prefix, encoded: mailbox/folder/item, or public/folder/item. */
		String rel() {
			return (parent == root ? "" : parent.rel() + (parent.col ? "" : "/")) + enc(name) + (col ? "/" : "");
		}

		String cls() {
			String c = get(CLASS);
			return c != null ? c : col ? "IPF.Folder" : "IPM.Note";
		}

		List<Item> all() {
			List<Item> l = new ArrayList<>();
			for (Item k : kids.values()) {
				l.add(k);
				l.addAll(k.all());
			}
			return l;
		}
	}

	/** mailheader and httpmail name the same address and subject fields. */
	static String norm(String k) {
		return k.startsWith(MH) && k.matches(".*:(to|cc|bcc|from|subject)") ? HM + k.substring(MH.length()) : k;
	}

	// ---- start, stop, main ----

	public static ExchangeStandIn start(int httpPort, int httpsPort, int smtpPort, String dataFile) throws Exception {
		ExchangeStandIn s = new ExchangeStandIn();
		s.load(dataFile);
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		if (httpPort >= 0)
			s.http = s.serve(HttpServer.create(new InetSocketAddress(lo, httpPort), 50));
		if (httpsPort >= 0) {
			HttpsServer h = HttpsServer.create(new InetSocketAddress(lo, httpsPort), 50);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(new File(dataFile).getAbsoluteFile().getParentFile(), "standin.p12"))) {
				ks.load(in, KEYSTORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			h.setHttpsConfigurator(new HttpsConfigurator(ctx));
			s.https = s.serve(h);
		}
		if (smtpPort >= 0) {
			s.smtp = new SMTPServer(new SimpleMessageListenerAdapter(new SimpleMessageListener() {
				public boolean accept(String from, String rcpt) {
					synchronized (s) {
						return s.userByEmail(rcpt) != null;
					}
				}

				public void deliver(String from, String rcpt, InputStream data) throws IOException {
					byte[] raw = data.readAllBytes();
					synchronized (s) {
						s.requests.add("SMTP " + rcpt);
						s.deliver(s.userByEmail(rcpt), raw);
					}
				}
			})) {
				protected ServerSocket createServerSocket() throws IOException {
					ServerSocket ss = super.createServerSocket();
					s.smtpBound = ss.getLocalPort();
					return ss;
				}
			};
			s.smtp.setBindAddress(lo);
			s.smtp.setPort(smtpPort);
			s.smtp.setHostName("localhost");
			s.smtp.start();
		}
		return s;
	}

	private <T extends HttpServer> T serve(T h) {
		h.createContext("/", this::handle);
		h.setExecutor(pool);
		h.start();
		return h;
	}

	public int httpPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	public int httpsPort() {
		return https == null ? -1 : https.getAddress().getPort();
	}

	public int smtpPort() {
		return smtpBound;
	}

	/** Requests received so far, one line each: "METHOD /path [EWS operation and folder]" or "SMTP rcpt". */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		if (smtp != null)
			smtp.stop();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int[] ports = { 80, 443, 25 };
		String data = "stubs/exchange-data.properties";
		for (int i = 0; i < args.length; i += 2) {
			int k = List.of("--http", "--https", "--smtp", "--data").indexOf(args[i]);
			if (k < 0 || i + 1 >= args.length) {
				System.err.println("usage: ExchangeStandIn [--http port] [--https port] [--smtp port] [--data file] (port -1: off)");
				System.exit(2);
			}
			if (k < 3)
				ports[k] = Integer.parseInt(args[i + 1]);
			else
				data = args[i + 1];
		}
		ExchangeStandIn s = start(ports[0], ports[1], ports[2], data);
		System.out.println("Exchange stand-in on 127.0.0.1: http " + s.httpPort() + ", https " + s.httpsPort() + ", smtp " + s.smtpPort() + ", data " + data);
		Thread.currentThread().join();
	}

	// ---- data file ----

	void load(String file) throws IOException {
		Properties d = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			d.load(new InputStreamReader(in, UTF_8));
		}
		root.child("public", true).child("Contacts", true).set(FOLDERCLASS, "IPF.Contact");
		for (String k : new java.util.TreeSet<>(d.stringPropertyNames())) {
			String[] a = k.split("\\.");
			if (a[0].equals("user")) {
				users.put(a[1], d.getProperty(k).trim().split("\\s+"));
				Item mb = root.child(a[1], true);
				for (String[] f : FOLDERS)
					mb.child(f[0], true).set(FOLDERCLASS, f[1]);
			}
		}
		for (String k : new java.util.TreeSet<>(d.stringPropertyNames())) {
			String[] a = k.split("\\.");
			if (a[0].equals("contact")) {
				Item c = root.kid(a[1]).folder("Contacts").child(newName() + ".EML", false);
				c.set(CLASS, "IPM.Contact");
				for (String kv : d.getProperty(k).split(";"))
					ews.set(c, kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
			}
		}
	}

	// ---- users and logon ----

	String login(String u, String pw) {
		// Any domain part before a backslash is dropped without a check, so every domain, or none,
		// logs on the same user, whereas the real server validates the domain.
		u = u.substring(u.lastIndexOf('\\') + 1);
		String n = u.contains("@") ? userByEmail(u) : null;
		for (String k : users.keySet())
			if (k.equalsIgnoreCase(u) || k.equalsIgnoreCase(u.replaceAll("@.*", "")) || k.equals(n))
				return users.get(k)[0].equals(pw) ? k : null;
		return null;
	}

	String userByEmail(String email) {
		email = email.trim().replaceAll("^<|>$", "");
		for (Map.Entry<String, String[]> e : users.entrySet())
			for (int i = 1; i < e.getValue().length; i++)
				if (e.getValue()[i].equalsIgnoreCase(email))
					return e.getKey();
		return null;
	}

	String email(String user) {
		String[] u = users.get(user);
		return u != null && u.length > 1 ? u[1] : user + "@localhost";
	}

	String user(HttpExchange x) {
		String c = x.getRequestHeaders().getFirst("Cookie");
		if (c != null)
			for (String kv : c.split(";")) {
				String[] a = kv.trim().split("=", 2);
				if (a.length == 2 && sessions.containsKey(a[1]))
					return sessions.get(a[1]);
			}
		String h = x.getRequestHeaders().getFirst("Authorization");
		// Only Basic credentials are read here, and the 401 challenge offers only Basic, whereas
		// the real server can also offer Negotiate and NTLM.
		if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
			String[] up = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8).split(":", 2);
			if (up.length == 2)
				return login(up[0], up[1]);
		}
		return null;
	}

	// ---- HTTP ----

	void handle(HttpExchange x) throws IOException {
		String line = x.getRequestMethod() + " " + x.getRequestURI().getRawPath();
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			synchronized (this) {
				String user = null;
				if (x.getRequestURI().getPath().equalsIgnoreCase("/exchweb/bin/auth/owaauth.dll"))
					owaLogin(x, body);
				else if ((user = user(x)) == null) {
					x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + x.getLocalAddress().getHostString() + "\"");
					send(x, 401, "text/plain", "401 Unauthorized".getBytes(UTF_8));
				} else if (x.getRequestURI().getPath().equalsIgnoreCase("/ews/Exchange.asmx"))
					line += " " + ews.handle(x, user, body);
				else
					dav.handle(x, user, body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
			} catch (IOException | RuntimeException ignored) {
			}
		} finally {
			requests.add(line);
			x.close();
		}
	}

	/** OWA form login: a session cookie on success, back to the logon page otherwise. */
	void owaLogin(HttpExchange x, byte[] body) throws IOException {
		Map<String, String> f = new HashMap<>();
		for (String kv : new String(body, ISO_8859_1).split("&"))
			if (kv.contains("="))
				f.put(kv.substring(0, kv.indexOf('=')).toLowerCase(), java.net.URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), UTF_8));
		String user = login(f.getOrDefault("username", ""), f.getOrDefault("password", ""));
		if (user != null) {
			// Session tokens never expire, and the same random token is sent as both sessionid and
			// cadata, whereas real OWA puts encrypted credential data in cadata.
			String t = newName();
			sessions.put(t, user);
			x.getResponseHeaders().add("Set-Cookie", "sessionid=" + t + "; path=/");
			x.getResponseHeaders().add("Set-Cookie", "cadata=" + t + "; path=/");
		}
		x.getResponseHeaders().add("Location", user != null ? f.getOrDefault("destination", "/") : "/exchweb/bin/auth/owalogon.asp?reason=2");
		send(x, 302, null, null);
	}

	static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b == null || b.length == 0 ? -1 : b.length);
		if (b != null && b.length > 0)
			x.getResponseBody().write(b);
	}

	// ---- mail ----

	/** Stores a message in the user's Inbox, with properties parsed from its MIME. */
	Item deliver(String user, byte[] raw) throws IOException {
		// Each delivered message is named by a random 32-digit hex string plus .EML rather than by
		// its subject, as the real server's WebDAV names items.
		Item n = root.kid(user).folder("Inbox").child(newName() + ".EML", false);
		n.raw = raw;
		parseMime(n, raw);
		n.set(HM + "datereceived", iso(System.currentTimeMillis()));
		n.set(HM + "read", "0");
		return n;
	}

	void parseMime(Item n, byte[] raw) throws IOException {
		try {
			MimeMessage m = new MimeMessage(MAIL, new ByteArrayInputStream(raw));
			n.set(HM + "subject", m.getSubject());
			n.set(HM + "from", addrs(m.getFrom()));
			n.set(HM + "to", addrs(m.getRecipients(RecipientType.TO)));
			n.set(HM + "cc", addrs(m.getRecipients(RecipientType.CC)));
			n.set(HM + "date", m.getSentDate() == null ? null : iso(m.getSentDate().getTime()));
			n.set(MH + "message-id", m.getMessageID());
			boolean[] f = new boolean[2]; // calendar part, attachment
			walk(m, n, f);
			n.set(DAV + "contentclass", f[0] ? "urn:content-classes:calendarmessage" : "urn:content-classes:message");
			n.set(CLASS, f[0] ? "IPM.Schedule.Meeting.Request" : "IPM.Note");
			n.set(HM + "hasattachment", f[1] ? "1" : "0");
		} catch (javax.mail.MessagingException e) {
			throw new IOException(e);
		}
	}

	private void walk(Part p, Item n, boolean[] f) throws javax.mail.MessagingException, IOException {
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				walk(mp.getBodyPart(i), n, f);
		} else if (p.isMimeType("text/calendar"))
			f[0] = true;
		else if (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null)
			f[1] = true;
		else if (p.isMimeType("text/plain") && n.get(HM + "textdescription") == null)
			n.set(HM + "textdescription", String.valueOf(p.getContent()));
		else if (p.isMimeType("text/html") && n.get(HM + "htmldescription") == null)
			n.set(HM + "htmldescription", String.valueOf(p.getContent()));
	}

	/** Addresses as Exchange shows them: "name" <address>, local users named by their user name. */
	String addrs(Address[] a) {
		if (a == null || a.length == 0)
			return null;
		StringBuilder b = new StringBuilder();
		for (Address x : a)
			b.append(b.length() > 0 ? ", " : "").append(addr(((InternetAddress) x).getAddress(), ((InternetAddress) x).getPersonal()));
		return b.toString();
	}

	String addr(String email, String name) {
		name = name != null ? name : userByEmail(email) != null ? userByEmail(email) : email;
		return "\"" + name.replace("\"", "") + "\" <" + email + ">";
	}

	/** The item as a MIME message: as received, or built from its properties and attachments. */
	byte[] mime(Item n, String user) throws IOException {
		if (n.raw != null)
			return n.raw;
		try {
			MimeMessage m = new MimeMessage(MAIL);
			String from = n.get(HM + "from");
			m.setFrom(from != null ? InternetAddress.parse(from, false)[0] : new InternetAddress(email(user)));
			RecipientType[] types = { RecipientType.TO, RecipientType.CC, RecipientType.BCC };
			String[] keys = { "to", "cc", "bcc" };
			for (int i = 0; i < 3; i++)
				if (n.get(HM + keys[i]) != null)
					m.setRecipients(types[i], InternetAddress.parse(n.get(HM + keys[i]), false));
			if (n.get(HM + "subject") != null)
				m.setSubject(MimeUtility.decodeText(n.get(HM + "subject")), "utf-8");
			m.setSentDate(new java.util.Date());
			String t = n.get(HM + "textdescription"), h = n.get(HM + "htmldescription");
			MimeMultipart body = new MimeMultipart("alternative");
			if (t != null || h == null) {
				MimeBodyPart b = new MimeBodyPart();
				b.setText(t == null ? "" : t, "utf-8");
				body.addBodyPart(b);
			}
			if (h != null) {
				MimeBodyPart b = new MimeBodyPart();
				b.setText(h, "utf-8", "html");
				body.addBodyPart(b);
			}
			if (!n.kids.isEmpty()) {
				MimeBodyPart b = new MimeBodyPart();
				b.setContent(body);
				body = new MimeMultipart();
				body.addBodyPart(b);
				for (Item a : n.kids.values()) {
					MimeBodyPart ap = new MimeBodyPart();
					String type = URLConnection.guessContentTypeFromName(a.name);
					ap.setDataHandler(new DataHandler(new ByteArrayDataSource(a.raw, type != null ? type : "application/octet-stream")));
					ap.setFileName(a.name);
					ap.setDisposition(Part.ATTACHMENT);
					body.addBodyPart(ap);
				}
			}
			if (body.getCount() == 1 && n.kids.isEmpty())
				m.setContent(body.getBodyPart(0).getContent(), body.getBodyPart(0).getContentType());
			else
				m.setContent(body);
			m.saveChanges();
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			m.writeTo(o);
			return o.toByteArray();
		} catch (javax.mail.MessagingException e) {
			throw new IOException(e);
		}
	}

	/** Sends a saved item: delivers it to each local recipient and files it in Sent Items. */
	void submit(Item n, String user) throws IOException {
		byte[] raw = mime(n, user);
		try {
			MimeMessage m = new MimeMessage(MAIL, new ByteArrayInputStream(raw));
			List<String> done = new ArrayList<>();
			String bcc = n.get(HM + "bcc");
			Address[] all = m.getAllRecipients(), more = bcc == null ? new Address[0] : InternetAddress.parse(bcc, false);
			List<Address> rcpts = new ArrayList<>(all == null ? List.of() : List.of(all));
			rcpts.addAll(List.of(more));
			// Only addresses that map to a local user get a copy. External recipients are dropped
			// without any delivery or non-delivery report, whereas the real server would route or
			// bounce them.
			for (Address a : rcpts) {
				String u = userByEmail(((InternetAddress) a).getAddress());
				if (u != null && !done.contains(u)) {
					done.add(u);
					deliver(u, raw);
				}
			}
		} catch (javax.mail.MessagingException e) {
			throw new IOException(e);
		}
		n.moveTo(n.mailbox().folder("Sent Items"));
	}

	// ---- small helpers ----

	static String newId(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Base64.getEncoder().encodeToString(b);
	}

	static String newName() {
		return String.format("%032x", new java.math.BigInteger(1, Base64.getDecoder().decode(newId(16))));
	}

	static String iso(long t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(t));
	}

	private static final Pattern DATE = Pattern.compile(
			"(\\d{4})[-/]?(\\d\\d)[-/]?(\\d\\d)(?:[T ](\\d\\d):?(\\d\\d)(?::?(\\d\\d)(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d\\d:?\\d\\d)?");

	/** ISO 8601 and its compact forms; a date without zone is UTC. Null if the text is no date. */
	static Instant date(String s) {
		Matcher m = s == null ? null : DATE.matcher(s.trim());
		if (m == null || !m.matches())
			return null;
		String frac = m.group(7) == null ? "0" : (m.group(7) + "00").substring(0, 3);
		try {
			return java.time.LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
					m.group(4) == null ? 0 : Integer.parseInt(m.group(4)), m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
					m.group(6) == null ? 0 : Integer.parseInt(m.group(6)), Integer.parseInt(frac) * 1000000)
					.toInstant(m.group(8) == null ? ZoneOffset.UTC : ZoneOffset.of(m.group(8)));
		} catch (java.time.DateTimeException e) {
			return null;
		}
	}

	static String dec(String s) {
		byte[] b = s.getBytes(UTF_8);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '%' && i + 2 < b.length) {
				try {
					o.write(Integer.parseInt(new String(b, i + 1, 2, ISO_8859_1), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			o.write(b[i]);
		}
		return o.toString(UTF_8);
	}

	static String enc(String s) {
		StringBuilder o = new StringBuilder();
		for (byte c : s.getBytes(UTF_8))
			if (c > 32 && c < 127 && "\"%<>\\^`{|}#?[]".indexOf(c) < 0)
				o.append((char) c);
			else
				o.append(String.format("%%%02X", c & 0xff));
		return o.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Element xml(byte[] b) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(b)).getDocumentElement();
	}

	static List<Element> kids(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node c = e == null ? null : e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				l.add((Element) c);
		return l;
	}

	/** The elements below e with this local name, in document order. */
	static List<Element> all(Element e, String local) {
		List<Element> l = new ArrayList<>();
		if (e != null) {
			org.w3c.dom.NodeList nl = e.getElementsByTagNameNS("*", local);
			for (int i = 0; i < nl.getLength(); i++)
				l.add((Element) nl.item(i));
		}
		return l;
	}

	static Element first(Element e, String local) {
		List<Element> l = all(e, local);
		return l.isEmpty() ? null : l.get(0);
	}

	static String ns(Element e) {
		return e.getNamespaceURI() == null ? "" : e.getNamespaceURI();
	}
}
