/*
 * WebDAV side of the Exchange stand-in (stubs/, not part of the library): PROPFIND, PROPPATCH,
 * SEARCH (Exchange SQL), BMOVE, MOVE (also to the mail submission URI), DELETE, PUT, GET (raw
 * message, ?Cmd=accept of a meeting request) and the public free/busy page, on the stand-in's store.
 */
package stubs.exchange;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.exchange.ExchangeStandIn.*;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import stubs.exchange.ExchangeStandIn.Item;

/**
 * Dispatches one WebDAV request by its method over the shared ExchangeStandIn item tree, resolving
 * both the request path and its parent path with resolve(). PROPFIND, PROPPATCH, SEARCH and BMOVE
 * answer with a 207 multistatus. For each of these, a fresh Pfx hands out a short prefix to every
 * namespace as properties are written, and multistatus() then declares all of those prefixes on
 * the root element.
 */
class Dav {
	static final List<String> STANDARD = List.of(DAV + "href", DAV + "displayname", DAV + "resourcetype", DAV + "getcontentlength",
			DAV + "getcontenttype", DAV + "creationdate", DAV + "getlastmodified", DAV + "ishidden", DAV + "isfolder", DAV + "iscollection",
			DAV + "uid", DAV + "id", DAV + "contentclass", DAV + "hassubs");
	static final List<String> DATES = List.of("dtstart", "dtend", "dtdue", "datereceived", "date", "creationdate", "getlastmodified", "datecompleted");
	static final List<String> BOOLEANS = List.of("alldayevent", "read", "hasattachment", "is_complete", "ishidden", "isfolder", "iscollection");
	final ExchangeStandIn s;

	Dav(ExchangeStandIn s) {
		this.s = s;
	}

	void handle(HttpExchange x, String user, byte[] body) throws Exception {
		String m = x.getRequestMethod().toUpperCase(), q = x.getRequestURI().getRawQuery();
		List<String> segs = segs(x.getRequestURI().getRawPath());
		if (q != null && q.contains("Cmd=freebusy")) {
			freebusy(x, q);
			return;
		}
		String prefix = segs.isEmpty() ? "exchange" : segs.get(0);
		Item n = resolve(segs), parent = segs.isEmpty() ? null : resolve(segs.subList(0, segs.size() - 1));
		String last = segs.isEmpty() ? "" : segs.get(segs.size() - 1);
		Element req = body.length > 0 && List.of("PROPFIND", "PROPPATCH", "SEARCH", "BMOVE").contains(m) ? xml(body) : null;
		switch (m) {
		case "OPTIONS":
			x.getResponseHeaders().add("DAV", "1, 2");
			x.getResponseHeaders().add("MS-Author-Via", "DAV");
			send(x, 200, null, null);
			return;
		case "PROPFIND":
			if (n == null) {
				send(x, 404, null, null);
				return;
			}
			List<String> keys = new ArrayList<>();
			for (Element e : kids(first(req, "prop")))
				keys.add(ns(e) + e.getLocalName());
			Pfx px = new Pfx();
			StringBuilder sb = new StringBuilder();
			response(sb, x, prefix, n, keys, px);
			if (!"0".equals(x.getRequestHeaders().getFirst("Depth")))
				for (Item k : n.kids.values())
					response(sb, x, prefix, k, keys, px);
			multistatus(x, sb, px);
			return;
		case "PROPPATCH":
			if (n == null && (parent == null || !parent.col)) {
				send(x, 409, null, null);
				return;
			}
			if (n == null)
				n = parent.child(last, false);
			Pfx pp = new Pfx();
			StringBuilder ok = new StringBuilder();
			for (Element op : kids(req))
				for (Element e : kids(first(op, "prop"))) {
					n.set(ns(e) + e.getLocalName(), op.getLocalName().equals("remove") ? null : e.getTextContent());
					ok.append('<').append(pp.of(ns(e))).append(':').append(e.getLocalName()).append("/>");
				}
			n.touch();
			multistatus(x, new StringBuilder("<a:response><a:href>").append(esc(href(x, prefix, n)))
					.append("</a:href><a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>").append(ok)
					.append("</a:prop></a:propstat></a:response>"), pp);
			return;
		case "SEARCH":
			search(x, prefix, first(req, "sql").getTextContent());
			return;
		case "BMOVE":
			bmove(x, prefix, req);
			return;
		case "MOVE":
			List<String> ds = segs(path(x.getRequestHeaders().getFirst("Destination")));
			Item to = ds.isEmpty() ? null : resolve(ds.subList(0, ds.size() - 1));
			if (n == null) {
				send(x, 404, null, null);
			} else if (ds.stream().anyMatch(g -> g.equalsIgnoreCase("##DavMailSubmissionURI##"))) {
				s.submit(n, user);
				send(x, 201, null, null);
			} else if (to == null || !to.col) {
				send(x, 409, null, null);
			} else {
				n.parent.kids.remove(n.name.toLowerCase());
				n.name = ds.get(ds.size() - 1);
				to.attach(n);
				n.touch();
				send(x, 201, null, null);
			}
			return;
		case "DELETE":
			if (n != null)
				n.remove();
			send(x, n == null ? 404 : 200, null, null);
			return;
		case "PUT":
			if (parent == null) {
				send(x, 409, null, null);
				return;
			}
			boolean existed = n != null;
			if (n == null)
				n = parent.child(last, false);
			n.raw = body;
			if (parent.col)
				s.parseMime(n, body);
			n.touch();
			parent.touch();
			send(x, existed ? 200 : 201, null, null);
			return;
		case "GET":
			if (n != null && !n.col && q != null && q.contains("Cmd=accept"))
				accept(x, prefix, n);
			else if (n == null)
				send(x, 404, null, null);
			else if (n.col)
				send(x, 200, "text/html", n.name.getBytes(UTF_8));
			else if (n.parent.col)
				send(x, 200, "message/rfc822", s.mime(n, user));
			else
				send(x, 200, "application/octet-stream", n.raw);
			return;
		default:
			send(x, 501, null, null);
		}
	}

	// ---- paths ----

	static List<String> segs(String rawPath) {
		List<String> l = new ArrayList<>();
		for (String g : rawPath.split("/"))
			if (!g.isEmpty())
				l.add(dec(g));
		return l;
	}

	/** The path of a URL (or of a path). */
	static String path(String url) {
		if (url == null)
			return "";
		int i = url.indexOf("://");
		return i < 0 ? url : url.indexOf('/', i + 3) < 0 ? "/" : url.substring(url.indexOf('/', i + 3));
	}

	/** /prefix/mailbox/folder/.../item(/attachment), or /public/folder/...: folders are made on first use. */
	Item resolve(List<String> segs) {
		int i = !segs.isEmpty() && segs.get(0).equalsIgnoreCase("public") ? 0 : 1;
		if (segs.size() <= i)
			return null;
		Item n = s.root.kid(segs.get(i));
		for (i++; n != null && i < segs.size(); i++) {
			String g = segs.get(i);
			Item k = n.kid(g);
			n = k != null ? k : n.col && !g.toLowerCase().endsWith(".eml") ? n.child(g, true) : null;
		}
		return n;
	}

	String href(HttpExchange x, String prefix, Item n) {
		String host = x.getRequestHeaders().getFirst("Host");
		String r = n.rel();
		return (x instanceof HttpsExchange ? "https://" : "http://") + (host != null ? host : x.getLocalAddress().getHostString())
				+ (r.startsWith("public") ? "/" : "/" + enc(prefix) + "/") + r;
	}

	// ---- properties and multistatus ----

	/** Exchange's prefixes: a DAV:, b datatypes, c xml:, then d, e, ... in the order namespaces first appear. */
	static final class Pfx {
		final Map<String, String> m = new LinkedHashMap<>(Map.of(DAV, "a"));

		Pfx() {
			m.put("urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/", "b");
			m.put("xml:", "c");
		}

		String of(String ns) {
			return m.computeIfAbsent(ns, k -> m.size() < 26 ? String.valueOf((char) ('a' + m.size())) : "ns" + m.size());
		}
	}

	static String[] split(String key) {
		int i = Math.max(key.lastIndexOf(':'), key.lastIndexOf('/')) + 1;
		return new String[] { key.substring(0, i), key.substring(i) };
	}

	/** A property as stored, else as Exchange computes it; null if the item has none. */
	String prop(Item n, String k) {
		String v = n.get(k);
		if (v != null)
			return v;
		switch (k) {
		case DAV + "displayname":
			return n.name;
		case DAV + "uid":
		case DAV + "id":
			return n.id;
		case DAV + "ishidden":
			return "0";
		case DAV + "isfolder":
		case DAV + "iscollection":
			return n.col ? "1" : "0";
		case DAV + "hassubs":
			return n.kids.values().stream().anyMatch(c -> c.col) ? "1" : "0";
		case DAV + "creationdate":
			return iso(n.created);
		case DAV + "getlastmodified":
			return iso(n.modified);
		case DAV + "getcontentlength":
			return String.valueOf(n.raw == null ? 0 : n.raw.length);
		case DAV + "getcontenttype":
			return n.col ? "httpd/unix-directory" : n.parent.col ? "message/rfc822" : "application/octet-stream";
		case DAV + "contentclass":
			String c = n.cls();
			return n.col ? "urn:content-classes:folder" : c.startsWith("IPM.Appointment") ? "urn:content-classes:appointment"
					: c.startsWith("IPM.Task") ? "urn:content-classes:task" : c.startsWith("IPM.Contact") ? "urn:content-classes:person"
					: "urn:content-classes:message";
		case HM + "hasattachment":
			return n.col ? null : n.kids.isEmpty() ? "0" : "1";
		}
		return null;
	}

	void response(StringBuilder sb, HttpExchange x, String prefix, Item n, List<String> keys, Pfx px) {
		String href = href(x, prefix, n);
		List<String> ks = keys;
		if (ks.isEmpty()) {
			ks = new ArrayList<>(STANDARD);
			ks.addAll(n.p.keySet());
		}
		StringBuilder ok = new StringBuilder(), nf = new StringBuilder();
		for (String k : ks) {
			String[] q = split(k);
			String tag = px.of(q[0]) + ":" + q[1], v = k.equals(DAV + "href") ? href : prop(n, k);
			if (k.equals(DAV + "resourcetype"))
				ok.append(n.col ? "<a:resourcetype><a:collection/></a:resourcetype>" : "<a:resourcetype/>");
			else if (v == null)
				nf.append('<').append(tag).append("/>");
			else
				ok.append('<').append(tag).append('>').append(esc(out(q[1], v))).append("</").append(tag).append('>');
		}
		sb.append("<a:response><a:href>").append(esc(href)).append("</a:href>");
		if (ok.length() > 0)
			sb.append("<a:propstat><a:status>HTTP/1.1 200 OK</a:status><a:prop>").append(ok).append("</a:prop></a:propstat>");
		if (nf.length() > 0)
			sb.append("<a:propstat><a:status>HTTP/1.1 404 Resource Not Found</a:status><a:prop>").append(nf).append("</a:prop></a:propstat>");
		sb.append("</a:response>");
	}

	/** Dates as ISO 8601 UTC, booleans as 1/0. */
	static String out(String local, String v) {
		Instant d = DATES.contains(local) ? date(v) : null;
		if (d != null)
			return iso(d.toEpochMilli());
		return BOOLEANS.contains(local) && v.matches("(?i)true|false") ? v.equalsIgnoreCase("true") ? "1" : "0" : v;
	}

	static void multistatus(HttpExchange x, StringBuilder body, Pfx px) throws java.io.IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><a:multistatus");
		px.m.forEach((ns, p) -> sb.append(" xmlns:").append(p).append("=\"").append(esc(ns)).append('"'));
		send(x, 207, "text/xml; charset=\"utf-8\"", sb.append('>').append(body).append("</a:multistatus>").toString().getBytes(UTF_8));
	}

	// ---- SEARCH: the Exchange SQL ----

	void search(HttpExchange x, String prefix, String sql) throws Exception {
		Sql q = new Sql(sql);
		Item scope = resolve(segs(path(q.from)));
		if (scope == null) {
			send(x, 404, null, null);
			return;
		}
		List<Item> res = new ArrayList<>();
		for (Item k : q.deep ? scope.all() : scope.kids.values())
			if (q.where.test(k))
				res.add(k);
		for (int i = q.order.size() - 1; i >= 0; i--) {
			String key = q.order.get(i)[0];
			Comparator<Item> c = Comparator.comparing(n -> prop(n, key), Comparator.nullsFirst(Dav::cmp));
			res.sort(q.order.get(i)[1] != null ? c.reversed() : c);
		}
		String range = x.getRequestHeaders().getFirst("Range");
		Matcher rm = Pattern.compile("rows=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
		int total = res.size();
		if (rm.find()) {
			int a = Math.min(Integer.parseInt(rm.group(1)), total);
			int b = rm.group(2).isEmpty() ? total : Math.min(Integer.parseInt(rm.group(2)) + 1, total);
			res = res.subList(a, Math.max(a, b));
			x.getResponseHeaders().add("Content-Range", "rows " + a + "-" + (a + res.size() - 1) + "; total=" + total);
		}
		Pfx px = new Pfx();
		StringBuilder sb = new StringBuilder();
		for (Item n : res)
			response(sb, x, prefix, n, q.select, px);
		multistatus(x, sb, px);
	}

	/** Compares as dates, numbers or booleans where both sides are such, else as text. */
	static int cmp(String a, String b) {
		Instant x = date(a), y = date(b);
		if (x != null && y != null)
			return x.compareTo(y);
		a = a.replaceAll("(?i)^true$", "1").replaceAll("(?i)^false$", "0");
		b = b.replaceAll("(?i)^true$", "1").replaceAll("(?i)^false$", "0");
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	/** SELECT "p", ... FROM "url" | scope('shallow|deep traversal of "url"') [WHERE ...] [ORDER BY "p" [ASC|DESC], ...] */
	final class Sql {
		final List<String> t = new ArrayList<>(), select = new ArrayList<>();
		final List<String[]> order = new ArrayList<>();
		int i;
		String from;
		boolean deep;
		Predicate<Item> where = n -> true;

		Sql(String sql) {
			Matcher m = Pattern.compile("\"[^\"]*\"|'[^']*'|<=|>=|<>|!=|[(),=<>*]|[^\\s(),=<>\"']+").matcher(sql);
			while (m.find())
				t.add(m.group());
			eat("SELECT");
			do
				select.add(unq(t.get(i++)));
			while (eat(","));
			eat("FROM");
			if (eat("scope")) {
				eat("(");
				String sc = t.get(i++);
				eat(")");
				deep = sc.toLowerCase().contains("deep");
				from = sc.substring(sc.indexOf('"') + 1, sc.lastIndexOf('"'));
			} else
				from = unq(t.get(i++));
			if (eat("WHERE"))
				where = or();
			if (eat("ORDER") && eat("BY"))
				do {
					order.add(new String[] { unq(t.get(i++)), eat("DESC") ? "desc" : null });
					eat("ASC");
				} while (eat(","));
		}

		boolean eat(String w) {
			if (i < t.size() && t.get(i).equalsIgnoreCase(w)) {
				i++;
				return true;
			}
			return false;
		}

		String unq(String k) {
			return k.length() > 1 && (k.startsWith("\"") || k.startsWith("'")) ? k.substring(1, k.length() - 1) : k;
		}

		Predicate<Item> or() {
			Predicate<Item> p = and();
			while (eat("OR"))
				p = p.or(and());
			return p;
		}

		Predicate<Item> and() {
			Predicate<Item> p = term();
			while (eat("AND"))
				p = p.and(term());
			return p;
		}

		Predicate<Item> term() {
			if (eat("NOT"))
				return term().negate();
			if (eat("(")) {
				Predicate<Item> p = or();
				eat(")");
				return p;
			}
			Function<Item, String> l = operand();
			String op = t.get(i++);
			Function<Item, String> r = operand();
			return n -> {
				String a = l.apply(n), b = r.apply(n);
				if (a == null || b == null)
					return false;
				int c = cmp(a, b);
				// Any operator token other than the five handled here falls to the default and
				// counts as not-equal, so a LIKE condition, which the real server's query language
				// evaluates as a pattern match, acts here as a plain inequality.
				switch (op) {
				case "=":
					return c == 0;
				case "<":
					return c < 0;
				case ">":
					return c > 0;
				case "<=":
					return c <= 0;
				case ">=":
					return c >= 0;
				default:
					return c != 0;
				}
			};
		}

		Function<Item, String> operand() {
			String k = t.get(i++);
			if (k.equalsIgnoreCase("CAST")) {
				eat("(");
				String v = unq(t.get(i++));
				// The target type of the CAST is skipped unread, so the value stays text and cmp()
				// guesses date, number or text for it, rather than converting it to the named type
				// as the real server does.
				i += 2; // as 'type'
				eat(")");
				return n -> v;
			}
			String v = unq(k);
			return k.startsWith("\"") ? n -> prop(n, v) : n -> v;
		}
	}

	// ---- BMOVE ----

	void bmove(HttpExchange x, String prefix, Element req) throws Exception {
		Item to = resolve(segs(path(x.getRequestHeaders().getFirst("Destination"))));
		List<String> hrefs = new ArrayList<>();
		for (Element h : all(req, "href"))
			hrefs.add(h.getTextContent().trim());
		if (hrefs.isEmpty())
			hrefs.add(x.getRequestURI().getRawPath());
		StringBuilder sb = new StringBuilder();
		for (String h : hrefs) {
			Item n = resolve(segs(path(h)));
			boolean ok = n != null && to != null && to.col;
			if (ok)
				n.moveTo(to);
			sb.append("<a:response><a:href>").append(esc(ok ? href(x, prefix, n) : h)).append("</a:href><a:status>")
					.append(ok ? "HTTP/1.1 201 Created" : "HTTP/1.1 404 Resource Not Found").append("</a:status></a:response>");
		}
		multistatus(x, sb, new Pfx());
	}

	// ---- meeting accept and free/busy ----

	/** Books the meeting of a request message into its mailbox's Calendar; 302 to the booked item. */
	void accept(HttpExchange x, String prefix, Item msg) throws Exception {
		String ics = null;
		for (javax.mail.Part p : parts(new MimeMessage(MAIL, new java.io.ByteArrayInputStream(s.mime(msg, msg.mailbox().name)))))
			if (p.isMimeType("text/calendar"))
				ics = new String(p.getInputStream().readAllBytes(), UTF_8);
		if (ics == null) {
			send(x, 400, null, null);
			return;
		}
		Map<String, String> tz = new HashMap<>(), ev = new HashMap<>();
		List<String> stack = new ArrayList<>(), to = new ArrayList<>(), cc = new ArrayList<>();
		String tzid = null;
		for (String line : ics.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
			Matcher m = Pattern.compile("([^;:]+)((?:;(?:[^\":]|\"[^\"]*\")*)?):(.*)").matcher(line);
			if (!m.matches())
				continue;
			String name = m.group(1).toUpperCase(), params = m.group(2), v = m.group(3);
			String top = stack.isEmpty() ? "" : stack.get(stack.size() - 1);
			if (name.equals("BEGIN"))
				stack.add(v.trim().toUpperCase());
			else if (name.equals("END") && !stack.isEmpty())
				stack.remove(stack.size() - 1);
			else if (top.equals("VTIMEZONE") && name.equals("TZID"))
				tzid = v.trim();
			else if (top.equals("STANDARD") && name.equals("TZOFFSETTO") && tzid != null)
				tz.put(tzid, v.trim().replace(".", ""));
			else if (top.equals("VEVENT") && name.equals("ATTENDEE")) {
				String mail = v.replaceAll("(?i)^mailto:", "").trim();
				Matcher cn = Pattern.compile("(?i);CN=(\"[^\"]*\"|[^;:]*)").matcher(params);
				(params.toUpperCase().contains("OPT-PARTICIPANT") ? cc : to).add(s.addr(mail, cn.find() ? cn.group(1) : null));
			} else if (top.equals("VEVENT"))
				ev.put(name, name.startsWith("DT") ? time(params, v, tz) : v.replaceAll("(?i)^mailto:", "").replaceAll("\\\\[nN]", "\n")
						.replaceAll("\\\\([,;\\\\])", "$1"));
		}
		Item cal = msg.mailbox().folder("Calendar"), e = null;
		for (Item k : cal.kids.values())
			if (ev.get("UID") != null && ev.get("UID").equals(k.get(CAL + "uid")))
				e = k;
		if (e == null)
			e = cal.child(newName() + ".EML", false);
		String[][] set = { { CLASS, "IPM.Appointment" }, { CAL + "uid", ev.get("UID") }, { HM + "subject", ev.get("SUMMARY") },
				{ CAL + "location", ev.getOrDefault("LOCATION", "") }, { HM + "textdescription", ev.getOrDefault("DESCRIPTION", "") },
				{ CAL + "dtstart", ev.get("DTSTART") }, { CAL + "dtend", ev.getOrDefault("DTEND", ev.get("DTSTART")) },
				{ CAL + "organizer", ev.get("ORGANIZER") }, { CAL + "busystatus", "BUSY" }, { CAL + "alldayevent", "0" },
				{ HM + "importance", "1" }, { HM + "to", to.isEmpty() ? null : String.join(", ", to) },
				{ HM + "cc", cc.isEmpty() ? null : String.join(", ", cc) } };
		for (String[] kv : set)
			e.set(kv[0], kv[1]);
		e.touch();
		msg.set(HM + "read", "1");
		msg.touch();
		x.getResponseHeaders().add("Location", href(x, prefix, e));
		send(x, 302, null, null);
	}

	static List<javax.mail.Part> parts(javax.mail.Part p) throws Exception {
		List<javax.mail.Part> l = new ArrayList<>();
		if (p.isMimeType("multipart/*")) {
			javax.mail.Multipart mp = (javax.mail.Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				l.addAll(parts(mp.getBodyPart(i)));
		} else
			l.add(p);
		return l;
	}

	/** An iCalendar date-time, in UTC ISO form: Z, else its TZID as a zone, a VTIMEZONE offset or "GMT+hh.mm". */
	static String time(String params, String v, Map<String, String> tz) {
		v = v.trim();
		Matcher t = Pattern.compile("(?i)TZID=(\"[^\"]*\"|[^;:]*)").matcher(params);
		String id = t.find() ? t.group(1).replace("\"", "") : null;
		ZoneId z = ZoneOffset.UTC;
		if (id != null) {
			Matcher g = Pattern.compile("GMT([+-]\\d{1,2})[.:]?(\\d\\d)?").matcher(id);
			try {
				z = tz.containsKey(id) ? ZoneOffset.of(tz.get(id)) : ZoneId.of(id);
			} catch (java.time.DateTimeException e) {
				if (g.find())
					z = ZoneOffset.ofHoursMinutes(Integer.parseInt(g.group(1)), (g.group(1).startsWith("-") ? -1 : 1)
							* (g.group(2) == null ? 0 : Integer.parseInt(g.group(2))));
			}
		}
		if (v.endsWith("Z") || v.length() == 8)
			return iso(date(v).toEpochMilli());
		return iso(LocalDateTime.parse(v, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).atZone(z).toInstant().toEpochMilli());
	}

	/** OWA free/busy: one digit per interval for each u=SMTP:address (0 free, 1 tentative, 2 busy, 3 away, 4 no data); start and end in the server's zone. */
	void freebusy(HttpExchange x, String query) throws Exception {
		Map<String, String> p = new HashMap<>();
		List<String> us = new ArrayList<>();
		for (String kv : query.split("&")) {
			String k = kv.contains("=") ? kv.substring(0, kv.indexOf('=')) : kv, v = dec(kv.substring(k.length() + (kv.contains("=") ? 1 : 0)));
			p.put(k.toLowerCase(), v);
			if (k.equalsIgnoreCase("u"))
				us.add(v.replaceAll("(?i)^SMTP:", ""));
		}
		Instant a = LocalDateTime.parse(p.get("start")).atZone(ZoneId.systemDefault()).toInstant();
		Instant b = LocalDateTime.parse(p.get("end")).atZone(ZoneId.systemDefault()).toInstant();
		long iv = Long.parseLong(p.getOrDefault("interval", "30")) * 60000L;
		int slots = (int) Math.max(0, (b.toEpochMilli() - a.toEpochMilli() + iv - 1) / iv);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><a:response xmlns:a=\"WM\"><a:recipients>");
		for (String mail : us) {
			String user = s.userByEmail(mail);
			char[] fb = new char[slots];
			java.util.Arrays.fill(fb, user == null ? '4' : '0');
			for (Item e : user == null ? List.<Item>of() : s.root.kid(user).all()) {
				Instant es = date(e.get(CAL + "dtstart")), ee = date(e.get(CAL + "dtend"));
				if (es == null || ee == null || !e.cls().startsWith("IPM.Appointment"))
					continue;
				char d = (char) ('0' + List.of("FREE", "TENTATIVE", "BUSY", "OOF").indexOf(String.valueOf(e.get(CAL + "busystatus")).toUpperCase()));
				d = d < '0' ? '2' : d;
				for (int j = 0; j < slots; j++)
					if (es.toEpochMilli() < a.toEpochMilli() + (j + 1) * iv && ee.toEpochMilli() > a.toEpochMilli() + j * iv && d > fb[j])
						fb[j] = d;
			}
			sb.append("<a:item><a:displayname>").append(esc(user == null ? mail : user)).append("</a:displayname><a:email type=\"SMTP\">")
					.append(esc(mail)).append("</a:email><a:type>1</a:type><a:fbdata>").append(fb).append("</a:fbdata></a:item>");
		}
		send(x, 200, "text/xml", sb.append("</a:recipients></a:response>").toString().getBytes(UTF_8));
	}
}
