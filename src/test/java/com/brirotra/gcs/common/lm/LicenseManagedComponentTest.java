/*
 * Checks that each kind of licensed component (a jar, an Integration Server asset and a package)
 * finds its license and public key in its own place, then passes or fails validation. The jar case
 * relies on a license and key on the test classpath. The asset and package cases first write a
 * newly signed license and key under packages/<name>/config in the working directory.
 */
package com.brirotra.gcs.common.lm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;

import org.junit.Test;

/**
 * Runs in the working directory of an installed server, where packages/<name> is looked up.
 */
public class LicenseManagedComponentTest {

	/** Names the product as a jar manifest would; test classes have none. */
	static class JarProduct extends LicenseManagedJar {
		public String getProductId() {
			return "JarProduct";
		}

		public String getProductVersion() {
			return "1.0";
		}
	}

	@Test
	public void jarFindsLicenseAndKeyOnClasspath() throws Exception {
		// The one-argument form checks no feature; the next two calls show the classpath license
		// grants "import" but not "print".
		assertTrue(LicenseUtils.validateComponentLicense(new JarProduct()));
		assertTrue(LicenseUtils.validateComponentLicense(new JarProduct(), "import"));
		assertFalse(LicenseUtils.validateComponentLicense(new JarProduct(), "print"));
	}

	@Test
	public void isAssetFindsLicenseAndKeyInItsPackage() throws Exception {
		savePackageLicense("AssetPackage", "AssetProduct", "1.0");
		LicenseManagedIsAsset asset = new LicenseManagedIsAsset() {
			public String getProductId() {
				return "AssetProduct";
			}

			public String getProductVersion() {
				return "1.0";
			}
		};
		// The package name decides where the asset's license and key are looked up, so it must be
		// set before validation.
		asset.setPackageName("AssetPackage");
		assertTrue(LicenseUtils.validateComponentLicense(asset, "export"));
	}

	@Test
	public void packageIsNamedAndVersionedByServer() throws Exception {
		savePackageLicense("GcsPackage", "GcsPackage", "2.0");
		// The version checked comes from the package's manifest.v3, not from the component: 2.1
		// reaches the licensed 2.0 and passes, while 1.5 falls below it and fails.
		assertTrue(LicenseUtils.validateComponentLicense(packageOfVersion("2.1")));
		assertFalse(LicenseUtils.validateComponentLicense(packageOfVersion("1.5")));
	}

	private LicenseManagedPackage packageOfVersion(String version) throws Exception {
		// Each call overwrites the manifest, so only the version written last is read back; the
		// packages/GcsPackage folder already exists because savePackageLicense made it.
		Files.write(new File("packages/GcsPackage/manifest.v3").toPath(), ("<Values version=\"2.0\">\n"
				+ "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">" + version
				+ "</value>\n</Values>\n").getBytes(StandardCharsets.UTF_8));
		LicenseManagedPackage gcsPackage = new LicenseManagedPackage();
		gcsPackage.setPackageName("GcsPackage");
		return gcsPackage;
	}

	private void savePackageLicense(String packageName, String productId, String version) throws Exception {
		KeyPair keys = LicenseTestSupport.keyPair();
		License license = LicenseTestSupport.signedLicense(keys, productId, version, "export");
		File config = new File("packages/" + packageName + "/config");
		// The license goes to license.txt and the key to keys/publicKey.txt inside the package's
		// config folder, where the component reads them.
		LicenseTestSupport.save(keys, license, new File(config, "license.txt"), new File(config, "keys/publicKey.txt"));
	}
}
