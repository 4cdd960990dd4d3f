/*
 * Checks that a license written to a file reads back with every field intact, and that its two
 * expiry warnings switch at the expected day counts.
 */
package com.brirotra.gcs.common.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesAndReadsBackAllFieldsIncludingValueHoldingEquals() throws Exception {
		License license = LicenseTestSupport.signedLicense(LicenseTestSupport.keyPair(), "Tool", "1.0", "a, b");
		// The value holds two "=" signs, so reading must keep everything after the key's own
		// separator.
		license.setComments("key=value=more");
		File file = folder.newFile("license.txt");
		license.writeToFile(file);

		License read = new License();
		read.readFromFile(file);
		assertEquals("key=value=more", read.getComments());
		// Comparing the full contents covers every field at once instead of asserting each one.
		assertEquals(license.getContentsAsString(true), read.getContentsAsString(true));
	}

	@Test
	public void expiryWarningsUseExclusiveThresholds() {
		License license = new License();
		// The thresholds lie between these counts: 61 days is not soon but 45 is, and 45 is not
		// very soon but 10 is.
		license.setExpiresFromNowInDays(61);
		assertFalse(license.isLicenseExpiringSoon());
		license.setExpiresFromNowInDays(45);
		assertTrue(license.isLicenseExpiringSoon());
		assertFalse(license.isLicenseExpiringVerySoon());
		license.setExpiresFromNowInDays(10);
		assertTrue(license.isLicenseExpiringVerySoon());
	}
}
