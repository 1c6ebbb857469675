/*
 * Checks that LicenseChecker refuses with a TrialLicenseException, first when it finds no licence
 * file, then when a jeclicense file holds arbitrary text, telling the cases apart by message
 * prefix.
 */
package jec.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import jec.framework.exchange.exception.TrialLicenseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseCheckerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void refusesWithoutALicenceFileAndWithOne() throws Exception {
		try {
			// Passes only if the no-argument checker finds no licence file where it looks.
			new LicenseChecker().checkLicense("any");
			fail();
		} catch (TrialLicenseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Can't locate Trial License file"));
		}
		Files.write(new File(dir.getRoot(), "jeclicense").toPath(), "some licence text".getBytes());
		try {
			new LicenseChecker(dir.getRoot().getPath()).checkLicense("any");
			fail();
		} catch (TrialLicenseException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("license file corrupted"));
		}
	}
}
