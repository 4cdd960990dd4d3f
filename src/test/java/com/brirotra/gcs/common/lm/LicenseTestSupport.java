/*
 * Builds the DSA key pairs, signed licenses and saved license files the tests share, going through
 * LicenseUtils itself.
 */
package com.brirotra.gcs.common.lm;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Throwaway keys and licenses for the tests, made through the library itself.
 */
public final class LicenseTestSupport {

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
		// Each call makes a new pair, so a license verifies only against the public key of the
		// pair that signed it.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static License signedLicense(KeyPair keys, String productId, String productVersion, String features)
			throws Exception {
		License license = new License();
		license.setProductId(productId);
		license.setProductVersion(productVersion);
		license.setSerialNumber("S-1");
		license.setCustomerName("Jane Doe");
		license.setCustomerOrganization("Example Ltd");
		license.setFeatures(features);
		// An expiry a year ahead keeps the license valid in any check that does not move it.
		license.setExpiresFromNowInDays(365);
		license.setNumberOfCopies(1);
		license.setComments("test");
		license.setLicenseVersion(1);
		// Signing comes after every field is set; a field changed later, as some tests do, breaks
		// the signature until the license is signed again.
		return LicenseUtils.signLicense(license, keys.getPrivate(), keys.getPublic());
	}

	/**
	 * Writes the public key and the signed license, making their folders.
	 */
	public static void save(KeyPair keys, License license, File licenseFile, File publicKeyFile) throws Exception {
		// The parent is taken from the absolute file, because a bare name such as license.txt has
		// no parent of its own.
		licenseFile.getAbsoluteFile().getParentFile().mkdirs();
		publicKeyFile.getAbsoluteFile().getParentFile().mkdirs();
		LicenseUtils.writeKeyToFile(keys.getPublic(), publicKeyFile.getPath());
		LicenseUtils.saveLicense(license, licenseFile, keys.getPublic(), true);
	}
}
