/*
 * Runs Sample's main method against a license and key written into the working directory, then
 * checks the single line it prints.
 */
package com.brirotra.gcs.common.lm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;

import org.junit.Test;

public class SampleTest {

	@Test
	public void printsValidForMatchingLicenseAndKeyInWorkingDirectory() throws Exception {
		KeyPair keys = LicenseTestSupport.keyPair();
		License license = LicenseTestSupport.signedLicense(keys, "MyToolNameInLicenseFile", "1.0", "all");
		// The files go into the working directory under these names, and the product id matches
		// what Sample checks, since the expected output is valid.
		LicenseTestSupport.save(keys, license, new File("license.txt"), new File("publicKey.txt"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// System.out is swapped for a buffer so the printed result can be asserted, and the
		// finally block restores it even if main throws.
		System.setOut(new PrintStream(out, true));
		try {
			Sample.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		assertEquals("License valid :true", out.toString().trim());
	}
}
