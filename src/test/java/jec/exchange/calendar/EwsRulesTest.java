/*
 * Checks how ExchangeEventService turns a map of EWS field names into ExchangeEventDTO values and
 * builds the ItemChange update XML. It also checks the bodies EwsRequestBuilder makes for calendar
 * views, deletes, item reads and folder searches. The tests use the shared service instance and
 * the builder instance from getInstance, and no server is started. Most assertions also check how
 * ids and text are XML-escaped inside attributes and element content.
 */
package jec.exchange.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import jec.dto.ExchangeEventDTO;
import jec.exchange.EwsRequestBuilder;

/** The EWS request bodies and the mapping of EWS item fields onto events. */
public class EwsRulesTest {
	private final ExchangeEventService service = new ExchangeEventService("http://127.0.0.1/", "127.0.0.1", "u", "p", "u", false, null, "u");

	@Test
	public void mapsIdsImportanceAllDayAndRecurrence() {
		HashMap map = new HashMap();
		map.put("Id", "AAMk=");
		map.put("ChangeKey", "DwAA");
		map.put("t:Importance", "High");
		map.put("t:IsAllDayEvent", "true");
		map.put("t:IsRecurring", "false");
		map.put("t:Start", "2008-06-13T11:00:00Z");
		// Importance High maps to 2, Normal to 1 and Low to 0, and IsAllDayEvent and IsRecurring
		// are read from their text values.
		ExchangeEventDTO e = service.toEventDTO(map);
		assertEquals("AAMk= DwAA 2", e.getId() + " " + e.getChangeKey() + " " + e.getImportance());
		assertTrue(e.getIsAllDayEvent());
		assertFalse(e.getIsRecurrent());
		// t:Start ends in Z, so it is read as UTC, and the expected value is that instant in epoch
		// milliseconds.
		assertEquals(1213354800000L, e.getStartDate().getTime());
		map.put("t:Importance", "Normal");
		map.put("t:IsAllDayEvent", "false");
		// An empty IsRecurring is expected to count as recurrent, not as false.
		map.put("t:IsRecurring", "");
		e = service.toEventDTO(map);
		assertEquals(1, e.getImportance());
		assertFalse(e.getIsAllDayEvent());
		assertTrue(e.getIsRecurrent());
		map.put("t:Importance", "Low");
		assertEquals(0, service.toEventDTO(map).getImportance());
	}

	@Test
	public void updateBodyEscapesAndNeedsIdAndChangeKey() {
		ExchangeEventDTO e = new ExchangeEventDTO();
		e.setId("a\"b");
		// An id without a change key makes the builder return the marker missingID instead of XML.
		assertEquals("missingID", service.buildUpdateXml(e, null, null));
		e.setChangeKey("c&d");
		e.setSubject("R&D <plan>");
		e.setLocation("x");
		// The " in the id becomes &quot;, the & signs become &amp;, and the < and > in the subject
		// become &lt; and &gt;. The third argument supplies the calendar:End update.
		assertEquals("<t:ItemId Id=\"a&quot;b\" ChangeKey=\"c&amp;d\"/><t:Updates>"
				+ "<t:SetItemField><t:FieldURI FieldURI=\"item:Subject\"/><t:Message><t:Subject>R&amp;D &lt;plan&gt;</t:Subject></t:Message></t:SetItemField>"
				+ "<t:SetItemField><t:FieldURI FieldURI=\"calendar:Location\"/><t:CalendarItem><t:Location>x</t:Location></t:CalendarItem></t:SetItemField>"
				+ "<t:SetItemField><t:FieldURI FieldURI=\"calendar:End\"/><t:CalendarItem><t:End>2008-06-13T12:00:00Z</t:End></t:CalendarItem></t:SetItemField>"
				+ "</t:Updates></t:ItemChange>", service.buildUpdateXml(e, null, "2008-06-13T12:00:00Z"));
	}

	@Test
	public void requestBodies() {
		EwsRequestBuilder b = EwsRequestBuilder.getInstance();
		// A negative count with no dates leaves out CalendarView. With dates, -1 becomes 10000
		// entries, and a positive count such as 5 is used as given.
		assertFalse(b.getCalendarView(-1, null, null).contains("CalendarView"));
		assertTrue(b.getCalendarView(-1, "2008-01-01T00:00:00Z", "2008-02-01T00:00:00Z")
				.contains("<CalendarView MaxEntriesReturned=\"10000\" StartDate=\"2008-01-01T00:00:00Z\" EndDate=\"2008-02-01T00:00:00Z\"/><ParentFolderIds>"));
		assertTrue(b.getCalendarView(5, "s", "e").contains("MaxEntriesReturned=\"5\""));
		// < and " in the item id attributes become &lt; and &quot;, and the three option strings
		// are copied into DeleteItem's attributes in order.
		assertTrue(b.deleteItem("a<b", "c\"d", "HardDelete", "SendToNone", "AllOccurrences")
				.contains("<DeleteItem DeleteType=\"HardDelete\" SendMeetingCancellations=\"SendToNone\" AffectedTaskOccurrences=\"AllOccurrences\" "
						+ "xmlns=\"http://schemas.microsoft.com/exchange/services/2006/messages\"><ItemIds><t:ItemId Id=\"a&lt;b\" ChangeKey=\"c&quot;d\"/>"));
		assertTrue(b.getItem("i&d").contains("<t:ItemId Id=\"i&amp;d\"/>"));
		assertTrue(b.findItemsWithProperties("inbox").contains("<t:BaseShape>IdOnly</t:BaseShape><t:AdditionalProperties>"
				+ "<t:FieldURI FieldURI=\"item:Subject\"/><t:FieldURI FieldURI=\"item:DateTimeReceived\"/><t:FieldURI FieldURI=\"item:DisplayTo\"/>"
				+ "<t:FieldURI FieldURI=\"item:DisplayCc\"/></t:AdditionalProperties></ItemShape><ParentFolderIds><t:DistinguishedFolderId Id=\"inbox\"/>"));
		// An apostrophe in a folder id becomes &apos;.
		assertTrue(b.findItemsByFolderId("f'1").contains("<t:FolderId Id=\"f&apos;1\"/>"));
	}
}
