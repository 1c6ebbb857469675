/*
 * EWS SOAP side of the Exchange stand-in (stubs/, not part of the library): FindItem (with
 * CalendarView), GetItem, CreateItem, UpdateItem, DeleteItem and FindFolder on the same store as
 * WebDAV. Responses carry no whitespace between elements and put ChangeKey before Id.
 */
package stubs.exchange;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.exchange.ExchangeStandIn.*;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.InternetAddress;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

import stubs.exchange.ExchangeStandIn.Item;

/**
 * Parses the SOAP envelope, takes the first element of its Body as the operation, and answers each
 * requested id or folder with its own success or error message, all inside one response. FIELDS
 * maps EWS element names to store properties in both directions: set() converts incoming values
 * and item() with ews() formats outgoing ones.
 */
class Ews {
	static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages", T = "http://schemas.microsoft.com/exchange/services/2006/types";
	/** EWS field, store property, kind: s text, d date, b boolean, i importance, f free/busy, e email entry, p phone entry. */
	static final String[][] FIELDS = { { "Subject", HM + "subject", "s" }, { "Sensitivity", EX + "sensitivity", "s" },
			{ "Body", HM + "textdescription", "s" }, { "DateTimeReceived", HM + "datereceived", "d" }, { "Importance", HM + "importance", "i" },
			{ "IsRead", HM + "read", "b" }, { "Start", CAL + "dtstart", "d" }, { "End", CAL + "dtend", "d" },
			{ "IsAllDayEvent", CAL + "alldayevent", "b" }, { "LegacyFreeBusyStatus", CAL + "busystatus", "f" },
			{ "Location", CAL + "location", "s" }, { "GivenName", CT + "givenName", "s" }, { "MiddleName", CT + "middlename", "s" },
			{ "Surname", CT + "sn", "s" }, { "CompanyName", CT + "o", "s" }, { "JobTitle", CT + "title", "s" },
			{ "BusinessHomePage", CT + "businesshomepage", "s" }, { "EmailAddress1", CT + "email1", "e" },
			{ "EmailAddress2", CT + "email2", "e" }, { "EmailAddress3", CT + "email3", "e" }, { "BusinessPhone", CT + "telephoneNumber", "p" },
			{ "BusinessPhone2", CT + "telephonenumber2", "p" }, { "HomePhone", CT + "homePhone", "p" }, { "MobilePhone", CT + "mobile", "p" } };
	static final Map<String, String> DISTINGUISHED = Map.of("calendar", "Calendar", "contacts", "Contacts", "inbox", "Inbox", "tasks", "Tasks",
			"drafts", "Drafts", "sentitems", "Sent Items", "deleteditems", "Deleted Items");
	final ExchangeStandIn s;

	Ews(ExchangeStandIn s) {
		this.s = s;
	}

	/** Answers one SOAP request; returns the operation and folder ids, for the request log. */
	String handle(HttpExchange x, String user, byte[] body) throws Exception {
		Element env;
		try {
			env = xml(body);
		} catch (Exception e) {
			fault(x, "ErrorSchemaValidation", "The request failed schema validation: " + e.getMessage());
			return "";
		}
		Element op = kids(first(env, "Body")).isEmpty() ? null : kids(first(env, "Body")).get(0);
		String name = op == null ? "" : op.getLocalName(), note = name;
		for (Element f : all(op, "DistinguishedFolderId"))
			note += " " + f.getAttribute("Id");
		StringBuilder r = new StringBuilder();
		switch (name) {
		case "FindItem":
			findItem(op, user, r);
			break;
		case "FindFolder":
			for (Element f : kids(first(op, "ParentFolderIds"))) {
				Item p = folder(f, user);
				if (p == null) {
					r.append(error(name, "ErrorFolderNotFound"));
					continue;
				}
				StringBuilder fs = new StringBuilder();
				int n = 0;
				for (Item k : p.kids.values())
					if (k.col) {
						String c = String.valueOf(k.get(FOLDERCLASS)), t = c.equals("IPF.Contact") ? "ContactsFolder"
								: c.equals("IPF.Appointment") ? "CalendarFolder" : c.equals("IPF.Task") ? "TasksFolder" : "Folder";
						fs.append("<t:").append(t).append('>').append(id("FolderId", k)).append(el("DisplayName", k.name))
								.append(el("TotalCount", "" + k.kids.values().stream().filter(i -> !i.col).count()))
								.append(el("ChildFolderCount", "" + k.kids.values().stream().filter(i -> i.col).count())).append("</t:").append(t).append('>');
						n++;
					}
				r.append(ok(name, "<m:RootFolder TotalItemsInView=\"" + n + "\" IncludesLastItemInRange=\"true\"><t:Folders>" + fs
						+ "</t:Folders></m:RootFolder>"));
			}
			break;
		case "GetItem":
			for (Element i : all(first(op, "ItemIds"), "ItemId")) {
				Item n = s.byId.get(i.getAttribute("Id"));
				// GetItem ignores the request's ItemShape and always returns every stored field,
				// whereas the real service returns only what the shape asks for.
				r.append(n == null || n.col ? error(name, "ErrorItemNotFound") : ok(name, "<m:Items>" + item(n, false, Set.of()) + "</m:Items>"));
			}
			break;
		case "CreateItem":
			Element saved = kids(first(op, "SavedItemFolderId")).isEmpty() ? null : kids(first(op, "SavedItemFolderId")).get(0);
			for (Element i : kids(first(op, "Items"))) {
				String t = i.getLocalName();
				Item f = saved != null ? folder(saved, user)
						: s.root.kid(user).folder(t.equals("CalendarItem") ? "Calendar" : t.equals("Contact") ? "Contacts" : t.equals("Task") ? "Tasks" : "Drafts");
				if (f == null) {
					r.append(error(name, "ErrorFolderNotFound"));
					continue;
				}
				Item n = f.child(newName() + ".EML", false);
				n.set(CLASS, t.equals("CalendarItem") ? "IPM.Appointment" : t.equals("Contact") ? "IPM.Contact" : t.equals("Task") ? "IPM.Task" : "IPM.Note");
				n.set(HM + "datereceived", iso(System.currentTimeMillis()));
				if (t.equals("CalendarItem"))
					for (String[] kv : new String[][] { { CAL + "organizer", s.email(user) }, { CAL + "busystatus", "BUSY" }, { CAL + "alldayevent", "0" },
							{ HM + "importance", "1" }, { EX + "sensitivity", "Normal" }, { CAL + "location", "" }, { HM + "textdescription", "" } })
						n.set(kv[0], kv[1]);
				apply(n, i);
				r.append(ok(name, "<m:Items><t:" + type(n) + ">" + id("ItemId", n) + "</t:" + type(n) + "></m:Items>"));
			}
			break;
		case "UpdateItem":
			for (Element c : all(op, "ItemChange")) {
				Item n = s.byId.get(first(c, "ItemId").getAttribute("Id"));
				if (n == null || n.col) {
					r.append(error(name, "ErrorItemNotFound"));
					continue;
				}
				for (Element u : kids(first(c, "Updates")))
					for (Element v : kids(u))
						if (u.getLocalName().equals("DeleteItemField") && v.getLocalName().equals("FieldURI"))
							set(n, v.getAttribute("FieldURI").replaceAll(".*:", ""), null);
						else if (!v.getLocalName().endsWith("FieldURI"))
							apply(n, v);
				n.touch();
				r.append(ok(name, "<m:Items><t:" + type(n) + ">" + id("ItemId", n) + "</t:" + type(n) + "></m:Items>"));
			}
			break;
		case "DeleteItem":
			for (Element i : all(first(op, "ItemIds"), "ItemId")) {
				Item n = s.byId.get(i.getAttribute("Id"));
				if (n == null || n.col)
					r.append(error(name, "ErrorItemNotFound"));
				else {
					Item bin = n.mailbox().folder("Deleted Items");
					// Any DeleteType other than MoveToDeletedItems, SoftDelete included, removes
					// the item outright here, while the real service keeps soft-deleted items
					// recoverable.
					if (op.getAttribute("DeleteType").equals("MoveToDeletedItems") && n.parent != bin)
						n.moveTo(bin);
					else
						n.remove();
					r.append(ok(name, ""));
				}
			}
			break;
		default:
			fault(x, "ErrorInvalidRequest", "The request is invalid: " + name);
			return note;
		}
		send(x, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><m:" + name + "Response xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\"><m:ResponseMessages>" + r + "</m:ResponseMessages></m:"
				+ name + "Response></soap:Body></soap:Envelope>").getBytes(UTF_8));
		return note;
	}

	void findItem(Element op, String user, StringBuilder r) {
		Element shape = first(op, "ItemShape"), view = first(op, "CalendarView");
		boolean idOnly = first(shape, "BaseShape") != null && first(shape, "BaseShape").getTextContent().trim().equals("IdOnly");
		Set<String> extra = new HashSet<>();
		for (Element f : all(shape, "FieldURI"))
			extra.add(f.getAttribute("FieldURI").replaceAll(".*:", ""));
		for (Element f : kids(first(op, "ParentFolderIds"))) {
			Item p = folder(f, user);
			if (p == null) {
				r.append(error("FindItem", "ErrorFolderNotFound"));
				continue;
			}
			List<Item> items = new ArrayList<>();
			for (Item k : p.kids.values())
				if (!k.col)
					items.add(k);
			// Only a CalendarView filters, sorts or caps the result. Other views such as
			// IndexedPageItemView are never read, so every item in the folder comes back and
			// IncludesLastItemInRange is always true, unlike the paging the real service does.
			if (view != null) {
				Instant a = date(view.getAttribute("StartDate")), b = date(view.getAttribute("EndDate"));
				items.removeIf(n -> date(n.get(CAL + "dtstart")) == null || date(n.get(CAL + "dtend")) == null
						|| (b != null && !date(n.get(CAL + "dtstart")).isBefore(b)) || (a != null && !date(n.get(CAL + "dtend")).isAfter(a)));
				items.sort(Comparator.comparing(n -> date(n.get(CAL + "dtstart"))));
				String max = view.getAttribute("MaxEntriesReturned");
				if (!max.isEmpty() && items.size() > Integer.parseInt(max))
					items = items.subList(0, Integer.parseInt(max));
			}
			StringBuilder it = new StringBuilder();
			for (Item n : items)
				it.append(item(n, idOnly, extra));
			r.append(ok("FindItem", "<m:RootFolder TotalItemsInView=\"" + items.size() + "\" IncludesLastItemInRange=\"true\"><t:Items>" + it
					+ "</t:Items></m:RootFolder>"));
		}
	}

	/** A DistinguishedFolderId (calendar, contacts, inbox, ..., publicfoldersroot; with a Mailbox, another user's) or FolderId. */
	Item folder(Element f, String user) {
		if (f.getLocalName().equals("FolderId")) {
			Item n = s.byId.get(f.getAttribute("Id"));
			return n != null && n.col ? n : null;
		}
		String d = f.getAttribute("Id");
		Element mb = first(f, "EmailAddress");
		String owner = mb != null ? s.userByEmail(mb.getTextContent()) : user;
		if (d.equals("publicfoldersroot"))
			return s.root.kid("public");
		if (owner == null)
			return null;
		if (d.equals("msgfolderroot") || d.equals("root"))
			return s.root.kid(owner);
		return DISTINGUISHED.containsKey(d) ? s.root.kid(owner).folder(DISTINGUISHED.get(d)) : null;
	}

	static String type(Item n) {
		String c = n.cls();
		return c.startsWith("IPM.Appointment") ? "CalendarItem" : c.startsWith("IPM.Contact") ? "Contact" : c.startsWith("IPM.Task") ? "Task" : "Message";
	}

	/** An item's XML; with idOnly, only its id and the named fields. */
	String item(Item n, boolean idOnly, Set<String> extra) {
		Map<String, String> f = new java.util.LinkedHashMap<>();
		f.put("ItemClass", el("ItemClass", n.cls()));
		StringBuilder mails = new StringBuilder(), phones = new StringBuilder();
		for (String[] d : FIELDS) {
			String v = n.get(d[1]);
			if (v == null)
				continue;
			if (d[2].equals("e") || d[2].equals("p"))
				(d[2].equals("e") ? mails : phones).append("<t:Entry Key=\"").append(d[0]).append("\">").append(esc(v)).append("</t:Entry>");
			else
				f.put(d[0], d[0].equals("Body") ? "<t:Body BodyType=\"Text\">" + esc(v) + "</t:Body>" : el(d[0], ews(d[2], v)));
		}
		String t = type(n), to = n.get(HM + "to"), cc = n.get(HM + "cc");
		if (t.equals("Message")) {
			f.put("DisplayTo", el("DisplayTo", names(to)));
			f.put("DisplayCc", el("DisplayCc", names(cc)));
			f.put("HasAttachments", el("HasAttachments", "1".equals(s.dav.prop(n, HM + "hasattachment")) ? "true" : "false"));
		}
		if (t.equals("CalendarItem")) {
			// IsRecurring is always false here, even for items the real service would report as
			// recurring, since FIELDS keeps no recurrence property.
			f.put("IsRecurring", el("IsRecurring", "false"));
			if (n.get(CAL + "organizer") != null)
				f.put("Organizer", "<t:Organizer>" + mailboxes(n.get(CAL + "organizer")).replaceAll("</?t:Attendee>", "") + "</t:Organizer>");
			if (to != null)
				f.put("RequiredAttendees", "<t:RequiredAttendees>" + mailboxes(to) + "</t:RequiredAttendees>");
			if (cc != null)
				f.put("OptionalAttendees", "<t:OptionalAttendees>" + mailboxes(cc) + "</t:OptionalAttendees>");
		}
		if (t.equals("Contact")) {
			f.put("DisplayName", el("DisplayName", (String.valueOf(n.get(CT + "givenName")) + " " + n.get(CT + "sn")).replace("null", "").trim()));
			if (mails.length() > 0)
				f.put("EmailAddresses", "<t:EmailAddresses>" + mails + "</t:EmailAddresses>");
			if (phones.length() > 0)
				f.put("PhoneNumbers", "<t:PhoneNumbers>" + phones + "</t:PhoneNumbers>");
		}
		StringBuilder b = new StringBuilder("<t:" + t + ">" + id("ItemId", n));
		f.forEach((k, v) -> {
			if (!idOnly || extra.contains(k))
				b.append(v);
		});
		return b.append("</t:").append(t).append('>').toString();
	}

	String mailboxes(String list) {
		StringBuilder b = new StringBuilder();
		try {
			for (InternetAddress a : InternetAddress.parse(list, false)) {
				String u = s.userByEmail(a.getAddress());
				b.append("<t:Attendee><t:Mailbox>").append(el("Name", a.getPersonal() != null ? a.getPersonal() : u != null ? u : a.getAddress()))
						.append(el("EmailAddress", a.getAddress())).append(el("RoutingType", "SMTP")).append("</t:Mailbox></t:Attendee>");
			}
		} catch (javax.mail.internet.AddressException e) {
		}
		return b.toString();
	}

	static String names(String list) {
		StringBuilder b = new StringBuilder();
		try {
			for (InternetAddress a : list == null ? new InternetAddress[0] : InternetAddress.parse(list, false))
				b.append(b.length() > 0 ? "; " : "").append(a.getPersonal() != null ? a.getPersonal() : a.getAddress());
		} catch (javax.mail.internet.AddressException e) {
			return list;
		}
		return b.toString();
	}

	/** Sets an item's fields from the children of an EWS item element. */
	void apply(Item n, Element item) throws Exception {
		for (Element c : kids(item)) {
			String k = c.getLocalName();
			if (k.equals("RequiredAttendees") || k.equals("OptionalAttendees")) {
				List<String> l = new ArrayList<>();
				for (Element mb : all(c, "Mailbox")) {
					l.add(s.addr(first(mb, "EmailAddress").getTextContent().trim(), first(mb, "Name") != null ? first(mb, "Name").getTextContent() : null));
				}
				n.set(HM + (k.startsWith("R") ? "to" : "cc"), l.isEmpty() ? null : String.join(", ", l));
			} else if (k.equals("EmailAddresses") || k.equals("PhoneNumbers"))
				for (Element e : kids(c))
					set(n, e.getAttribute("Key"), e.getTextContent());
			else
				set(n, k, c.getTextContent());
		}
	}

	void set(Item n, String field, String v) {
		for (String[] d : FIELDS)
			if (d[0].equals(field)) {
				Instant t = d[2].equals("d") && v != null ? date(v) : null;
				n.set(d[1], v == null ? null : t != null ? iso(t.toEpochMilli()) : d[2].equals("b") ? (v.trim().matches("(?i)true|1") ? "1" : "0")
						: d[2].equals("f") ? v.trim().toUpperCase() : d[2].equals("i") ? "" + List.of("low", "normal", "high").indexOf(v.trim().toLowerCase()) : v);
			}
	}

	static String ews(String kind, String v) {
		Instant t = kind.equals("d") ? date(v) : null;
		if (t != null)
			return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC).format(t);
		if (kind.equals("b"))
			return v.matches("(?i)true|1") ? "true" : "false";
		if (kind.equals("i"))
			return v.equals("0") ? "Low" : v.equals("2") ? "High" : "Normal";
		if (kind.equals("f"))
			return v.equalsIgnoreCase("OOF") ? "OOF" : v.isEmpty() ? v : v.substring(0, 1).toUpperCase() + v.substring(1).toLowerCase();
		return v;
	}

	static String el(String name, String v) {
		return "<t:" + name + ">" + esc(v) + "</t:" + name + ">";
	}

	static String id(String el, Item n) {
		return "<t:" + el + " Id=\"" + esc(n.id) + "\" ChangeKey=\"" + esc(n.ck) + "\"/>";
	}

	static String ok(String op, String inner) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + inner + "</m:" + op + "ResponseMessage>";
	}

	static String error(String op, String code) {
		return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + (code.equals("ErrorItemNotFound")
				? "The specified object was not found in the store." : "The specified folder could not be found in the store.")
				+ "</m:MessageText><m:ResponseCode>" + code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + op + "ResponseMessage>";
	}

	static void fault(HttpExchange x, String code, String text) throws java.io.IOException {
		send(x, 500, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><soap:Fault><faultcode xmlns:a=\"" + T + "\">a:" + code + "</faultcode><faultstring xml:lang=\"en-US\">" + esc(text)
				+ "</faultstring></soap:Fault></soap:Body></soap:Envelope>").getBytes(UTF_8));
	}
}
