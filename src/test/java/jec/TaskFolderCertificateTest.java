/*
 * Drives TaskConnector and FolderLister against a server started once per class by
 * ExchangeStandIn, and CertificateFetcher against that server's HTTPS port. The tests write tasks,
 * read them back, move or delete them, list folders and import a certificate. They then check both
 * the returned DTOs and the request log from s.requests() to see which HTTP methods were sent. The
 * server and its base URL are shared static state, so tasks and logged requests from one test stay
 * visible to the later ones. The tests keep apart mostly by user and task id. find picks a task
 * out of a list returned by getTasks.
 */
package jec;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jec.dto.ExchangeTaskDTO;
import jec.dto.FolderDTO;
import jec.exchange.FolderLister;
import jec.exchange.calendar.CalendarTest;
import jec.framework.exchange.exception.AuthenticationException;
import jec.utils.CertificateFetcher;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.exchange.ExchangeStandIn;
import app.exchange.tasks.TaskConnector;

public class TaskFolderCertificateTest {
	static ExchangeStandIn s;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		s = ExchangeStandIn.start(0, 0, -1, "stubs/exchange-data.properties");
		// The port is read back from the started server, so whatever port it bound works.
		base = "http://127.0.0.1:" + s.httpPort() + "/";
	}

	@AfterClass
	public static void stop() {
		s.stop();
	}

	static TaskConnector tasks(String user, String password) {
		return new TaskConnector(base, "Exchange", user, "Tasks", "Deleted Items", user, password, "GMT+02:00", false);
	}

	/**
	 * Ids are compared with equals, so case matters: tasks stored as Report-Q2 are looked up as
	 * report-q2 because the id is expected back in lower case. Returns null when nothing matches,
	 * which the tests use to prove a task is gone.
	 */
	static ExchangeTaskDTO find(List l, String id) {
		for (Object o : l)
			if (((ExchangeTaskDTO) o).getUniqueIdForUrl().equals(id))
				return (ExchangeTaskDTO) o;
		return null;
	}

	@Test
	public void taskIsWrittenReadBackAndMovedToDeletedItems() throws Exception {
		TaskConnector c = tasks("test2", "your_password");
		ExchangeTaskDTO t = new ExchangeTaskDTO();
		t.setUniqueIdForUrl("Report-Q2");
		t.setSubject("Write <report>");
		t.setStatus("2");
		t.setPercentComplete("50");
		Date due = new Date(1210000000000L);
		t.setDueDate(due);
		c.updateTask(t);
		ExchangeTaskDTO back = find(c.getTasks(), "report-q2");
		assertEquals("Write <report>", back.getSubject());
		assertEquals("2", back.getStatus());
		assertEquals("50", back.getPercentComplete());
		assertEquals(due, back.getDueDate());
		// The form login POST must appear among the logged requests, so the task calls went
		// through form-based authentication.
		assertTrue(s.requests().contains("POST /exchweb/bin/auth/owaauth.dll"));
		c.moveTask("Report-Q2");
		assertNull(find(c.getTasks(), "report-q2"));
		// A move is a WebDAV BMOVE on the task's .EML URL, built from the id exactly as given,
		// upper case included.
		assertTrue(s.requests().contains("BMOVE /Exchange/test2/Tasks/Report-Q2.EML"));
		try {
			// An 850-character id (17 characters repeated 50 times) names no task, and the
			// server's 404 must come back as an ExchangeGeneralException whose message is status:
			// 404.
			c.moveTask("Quarterly-report-".repeat(50));
			fail();
		} catch (ExchangeGeneralException e) {
			assertEquals("status: 404", e.getMessage());
		}
		// Reading Deleted Items as the task folder shows that the moved task arrived there with
		// its subject intact.
		TaskConnector deleted = new TaskConnector(base, "Exchange", "test2", "Deleted Items", "Deleted Items", "test2", "your_password", "GMT+02:00", false);
		assertEquals("Write <report>", find(deleted.getTasks(), "report-q2").getSubject());
	}

	@Test
	public void statusOutsideZeroToThreeIsNotSentAndCompletionIsAFlag() throws Exception {
		TaskConnector c = tasks("test3", "test3_password");
		ExchangeTaskDTO t = new ExchangeTaskDTO();
		t.setUniqueIdForUrl("a");
		t.setStatus("1");
		c.updateTask(t);
		// Status 7 lies outside 0 to 3 and must not be sent, which leaves the stored status at 1,
		// while the completed flag is still written.
		t.setStatus("7");
		t.setIsCompleted(true);
		c.updateTask(t);
		// The same DTO with a new id, so task b is created with the completed flag cleared.
		t.setUniqueIdForUrl("b");
		t.setIsCompleted(false);
		c.updateTask(t);
		ArrayList l = c.getTasks();
		assertEquals("1", find(l, "a").getStatus());
		assertTrue(find(l, "a").isCompleted());
		assertFalse(find(l, "b").isCompleted());
	}

	@Test
	public void refusedMoveFallsBackToDelete() throws Exception {
		// Task kept is created with the right password, so the move below can fail only on
		// authentication.
		tasks("test1", "<password>").updateTask(new ExchangeTaskDTO() {{ setUniqueIdForUrl("kept"); }});
		try {
			// With a wrong password the move is refused, the connector falls back to DELETE, and
			// that refusal surfaces as AuthenticationException.
			tasks("test1", "wrong").moveTask("kept");
			fail();
		} catch (AuthenticationException e) {
		}
		List<String> r = s.requests();
		// Searches only from the BMOVE onwards, so the DELETE must come after the refused move,
		// not before it.
		assertTrue(r.subList(r.indexOf("BMOVE /Exchange/test1/Tasks/kept.EML"), r.size()).contains("DELETE /Exchange/test1/Tasks/kept.EML"));
		// Both requests were refused, so the task must still exist.
		assertNotNull(find(tasks("test1", "<password>").getTasks(), "kept"));
		int port = CalendarTest.closedPort();
		TaskConnector down = new TaskConnector("http://127.0.0.1:" + port + "/", "Exchange", "test1", "Tasks", "Deleted Items", "test1", "x", null, false);
		for (int i = 0; i < 2; i++) // no server: first the form login fails, then (without it) the move
			try {
				down.moveTask("kept");
				fail();
			} catch (ExchangeGeneralException e) {
				down.setAuthPath(null);
			}
	}

	@Test
	public void proxyIsUsed() throws Exception {
		// A host under .invalid never resolves, so reading tasks can only succeed by going through
		// the proxy set below.
		TaskConnector c = new TaskConnector("http://exchange.invalid/", "Exchange", "test1", "Tasks", "Deleted Items", "test1", "<password>", null, false);
		c.setUseProxy(true);
		// The proxy host carries the port after a colon and points at the same server.
		c.setProxyHost("127.0.0.1:" + s.httpPort());
		assertNotNull(c.getTasks());
	}

	@Test
	public void foldersOfTheMailboxAndBelowAFolder() throws Exception {
		FolderLister f = new FolderLister(base, "Exchange", "test1", "test1", "<password>", false);
		String urls = "";
		// Strips the mailbox prefix so each folder shows as its relative URL, with spaces encoded
		// as %20 and a trailing slash, in the order the lister returns them.
		for (Object o : f.listAllFolders())
			urls += ((FolderDTO) o).getUrl().replace(base + "Exchange/test1/", "") + " ";
		assertEquals("Calendar/ Contacts/ Deleted%20Items/ Drafts/ Inbox/ Sent%20Items/ Tasks/ ", urls);
		// Writing a task into Tasks/Work is expected to make that subfolder exist, so listFolders
		// below finds exactly one child under Tasks.
		new TaskConnector(base, "Exchange", "test1", "Tasks/Work", "Deleted Items", "test1", "<password>", null, false)
				.updateTask(new ExchangeTaskDTO() {{ setUniqueIdForUrl("x"); }});
		ArrayList under = f.listFolders(base + "Exchange/test1/Tasks");
		assertEquals(1, under.size());
		assertEquals(base + "Exchange/test1/Tasks/Work/", ((FolderDTO) under.get(0)).getUrl());
	}

	@Test
	public void serverCertificateIsImportedOnce() throws Exception {
		// importServerCertificate writes into the privkeystore file on the class path, so its
		// shipped bytes are saved first and written back in finally.
		File ks = new File(ClassLoader.getSystemResource("privkeystore").toURI());
		byte[] shipped = Files.readAllBytes(ks.toPath());
		try {
			new CertificateFetcher("127.0.0.1", s.httpsPort(), "foobar").importServerCertificate();
			KeyStore k = KeyStore.getInstance(KeyStore.getDefaultType());
			k.load(new FileInputStream(ks), "foobar".toCharArray());
			// The imported certificate is stored under the host name followed by -1.
			assertTrue(k.isCertificateEntry("127.0.0.1-1"));
			byte[] imported = Files.readAllBytes(ks.toPath());
			new CertificateFetcher("127.0.0.1", s.httpsPort(), "foobar").importServerCertificate();
			// A second import of the same certificate must leave the keystore file unchanged, byte
			// for byte.
			assertArrayEquals(imported, Files.readAllBytes(ks.toPath()));
		} finally {
			Files.write(ks.toPath(), shipped);
		}
	}
}
