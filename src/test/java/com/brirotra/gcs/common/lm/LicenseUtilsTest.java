/*
 * Exercises LicenseUtils end to end: keys are written to and read from files, and licenses are
 * signed, saved, loaded and tampered with. It also runs license checks that report why they fail.
 * Each check helper passes the message list as the LogWriter, so a test can compare both the
 * result and the logged reason.
 */
package com.brirotra.gcs.common.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brirotra.gcs.common.lm.LicenseUtils.RESULT_LICENSE_CHECK;

public class LicenseUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final KeyPair keys;
	/**
	 * JUnit makes a new instance for each test method, so this list and the key pair start fresh
	 * in every test.
	 */
	private final List<String> messages = new ArrayList<String>();

	public LicenseUtilsTest() throws Exception {
		keys = LicenseTestSupport.keyPair();
	}

	@Test
	public void keysWrittenToFilesReadBackAndSignAndVerify() throws Exception {
		String publicKeyFile = new File(folder.getRoot(), "publicKey.txt").getPath();
		String privateKeyFile = new File(folder.getRoot(), "privateKey.txt").getPath();
		LicenseUtils.writeKeyToFile(keys.getPublic(), publicKeyFile);
		LicenseUtils.writeKeyToFile(keys.getPrivate(), privateKeyFile);

		PublicKey publicKey = LicenseUtils.getPublicKeyFromFile(publicKeyFile);
		PrivateKey privateKey = LicenseUtils.getPrivateKeyFromFile(privateKeyFile);
		License license = LicenseTestSupport.signedLicense(keys, "Tool", "1.0", "all");
		// Re-signing with the keys read back from files shows they match the pair in memory;
		// verifySignature then reads the public key from its path.
		LicenseUtils.signLicense(license, privateKey, publicKey);
		assertTrue(LicenseUtils.verifySignature(license, publicKeyFile));
	}

	@Test
	public void savedLicenseLoadsVerifiedAndTamperedOneLoadsAsNull() throws Exception {
		License license = LicenseTestSupport.signedLicense(keys, "Tool", "1.0", "all");
		// The non-ASCII name tests that signing and saving agree on one charset; the license is
		// signed again because the name changed after signing.
		license.setCustomerName("J\u00fcrgen M\u00fcller");
		LicenseUtils.signLicense(license, keys.getPrivate(), keys.getPublic());
		File file = folder.newFile("license.txt");
		LicenseUtils.saveLicense(license, file, keys.getPublic(), true);

		License loaded = LicenseUtils.getLicense(file, keys.getPublic(), true);
		assertNotNull("a license with non-ASCII text must verify whatever the default charset", loaded);
		assertEquals("J\u00fcrgen M\u00fcller", loaded.getCustomerName());

		String contents = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// One field is changed in the saved text without re-signing, so verification fails and
		// getLicense returns null rather than throwing.
		Files.write(file.toPath(), contents.replace("numberOfCopies=1", "numberOfCopies=9")
				.getBytes(StandardCharsets.UTF_8));
		assertNull(LicenseUtils.getLicense(file, keys.getPublic(), true));
	}

	@Test
	public void checkLicenseWithResultGivesEachReasonAndLogsIt() throws Exception {
		License license = LicenseTestSupport.signedLicense(keys, "Tool", "1.0", "export, Import");
		// Feature matching ignores case and the space after the comma, since "import" is found in
		// "export, Import"; a valid result logs nothing.
		assertEquals(RESULT_LICENSE_CHECK.LICENSE_VALID, check(license, "Tool", "1.0", "import"));
		assertEquals(Collections.emptyList(), messages);

		assertEquals(RESULT_LICENSE_CHECK.FEATURE_MISMATCH, check(license, "Tool", "1.0", "print"));
		// Each failed check logs one line with the product, version, range and feature asked for,
		// followed by the reason; a missing range shows as [null-null].
		assertEquals(RESULT_LICENSE_CHECK.PRODUCT_MISMATCH, check(license, "Other", "1.0", null));
		assertEquals(RESULT_LICENSE_CHECK.VERSION_MISMATCH, check(license, "Tool", "0.9", null));
		// Changing the expiry breaks the signature, so the license is signed again to isolate the
		// expiry check.
		license.setExpiresFromNowInDays(-1);
		LicenseUtils.signLicense(license, keys.getPrivate(), keys.getPublic());
		assertEquals(RESULT_LICENSE_CHECK.LICENSE_EXPIRED, check(license, "Tool", "1.0", null));
		// The license is still expired here, so getting INVALID_SIGNATURE shows the signature is
		// checked before expiry.
		license.setComments("changed");
		assertEquals(RESULT_LICENSE_CHECK.INVALID_SIGNATURE, check(license, "Tool", "1.0", null));
		assertEquals(Arrays.asList(
				"License Check Product:Tool, Version:1.0 [null-null], Features:print : Feature mismatch",
				"License Check Product:Other, Version:1.0 [null-null], Features:null : Product mismatch",
				"License Check Product:Tool, Version:0.9 [null-null], Features:null : Version mismatch",
				"License Check Product:Tool, Version:1.0 [null-null], Features:null : License expired",
				"License Check Product:Tool, Version:1.0 [null-null], Features:null : Invalid Signature"),
				messages);

		License all = LicenseTestSupport.signedLicense(keys, "Tool", "1.0", "all");
		// A license whose features are "all" grants any feature asked for.
		assertEquals(RESULT_LICENSE_CHECK.LICENSE_VALID, check(all, "Tool", "1.0", "anything"));
	}

	@Test
	public void versionMustReachLicenseVersionWithinRange() throws Exception {
		License license = LicenseTestSupport.signedLicense(keys, "Tool", "1.9", null);
		assertEquals(RESULT_LICENSE_CHECK.LICENSE_VALID, checkVersion(license, "1.9", null, null));
		// The product version must reach the licensed 1.9: 1.9.1 does, while 1.8 below falls
		// short.
		assertEquals(RESULT_LICENSE_CHECK.LICENSE_VALID, checkVersion(license, "1.9.1", null, null));
		// Parts compare as numbers, so 1.10 is above 1.9; the range 1.0 to 2.0 bounds the
		// license's own version, and 1.9 falls within it.
		assertEquals(RESULT_LICENSE_CHECK.LICENSE_VALID, checkVersion(license, "1.10", "1.0", "2.0"));
		assertEquals(RESULT_LICENSE_CHECK.VERSION_MISMATCH, checkVersion(license, "1.8", null, null));
		// Product 2.0 is high enough, so the mismatch comes from the range: the licensed 1.9 lies
		// below the minimum 1.10 here and above the maximum 1.8 on the next line.
		assertEquals(RESULT_LICENSE_CHECK.VERSION_MISMATCH, checkVersion(license, "2.0", "1.10", null));
		assertEquals(RESULT_LICENSE_CHECK.VERSION_MISMATCH, checkVersion(license, "2.0", null, "1.8"));
	}

	@Test
	public void licenseForAnyVersionPassesVersionRange() throws Exception {
		License license = LicenseTestSupport.signedLicense(keys, "Tool", "any", null);
		// A license version of "any" passes even a range as narrow as 1.0 to 1.0.
		assertTrue(LicenseUtils.checkLicense(license, "Tool", "1.0", "1.0", "1.0", null, true, keys.getPublic()));
	}

	private RESULT_LICENSE_CHECK checkVersion(License license, String productVersion, String minVersion,
			String maxVersion) {
		// Only the versions vary between calls; the product is always Tool and no feature is asked
		// for.
		return LicenseUtils.checkLicenseWithResult(license, "Tool", productVersion, minVersion, maxVersion, null,
				true, keys.getPublic(), messages::add);
	}

	private RESULT_LICENSE_CHECK check(License license, String productId, String productVersion, String feature) {
		return LicenseUtils.checkLicenseWithResult(license, productId, productVersion, null, null, feature, true,
				keys.getPublic(), messages::add);
	}
}
