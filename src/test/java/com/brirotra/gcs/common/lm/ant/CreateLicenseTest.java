/*
 * Checks the Ant task that signs and writes a license. A full set of attributes yields a license
 * that loads and passes a check, while a missing attribute or an impossible date fails with a
 * BuildException naming the problem.
 */
package com.brirotra.gcs.common.lm.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPair;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.brirotra.gcs.common.lm.License;
import com.brirotra.gcs.common.lm.LicenseTestSupport;
import com.brirotra.gcs.common.lm.LicenseUtils;

public class CreateLicenseTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesSignedLicenseFromAttributes() throws Exception {
		KeyPair keys = LicenseTestSupport.keyPair();
		File publicKeyFile = new File(folder.getRoot(), "publicKey.txt");
		File privateKeyFile = new File(folder.getRoot(), "privateKey.txt");
		File licenseFile = new File(folder.getRoot(), "license.txt");
		LicenseUtils.writeKeyToFile(keys.getPublic(), publicKeyFile.getPath());
		LicenseUtils.writeKeyToFile(keys.getPrivate(), privateKeyFile.getPath());

		CreateLicense task = new CreateLicense();
		// The task is given a Project, as Ant would give it before running it.
		task.setProject(new Project());
		task.setProductId("Tool");
		task.setProductVersion("1.0");
		task.setCustomerName("Jane Doe");
		task.setCustomerOrganization("Example Ltd");
		task.setFeatures("export");
		// Dates use the yyyy-MM-dd form, and a far-off date keeps the license unexpired when it is
		// checked.
		task.setExpiryDate("2099-12-31");
		task.setNumberOfCopies(1);
		task.setComments("test");
		task.setLicenseVersion(1);
		task.setPublicKeyFileName(publicKeyFile.getPath());
		task.setPrivateKeyFileName(privateKeyFile.getPath());
		task.setLicenseFileName(licenseFile.getPath());
		task.execute();

		// Loading with the matching public key and then checking product, version and feature
		// shows the task signed with the private key from the given file.
		License license = LicenseUtils.getLicense(licenseFile, keys.getPublic(), true);
		assertTrue(LicenseUtils.checkLicense(license, "Tool", "1.0", null, null, "export", true, keys.getPublic()));
	}

	@Test
	public void missingAttributeFails() {
		CreateLicense task = new CreateLicense();
		task.setProject(new Project());
		try {
			// With no attributes set, execute fails on productId, so that attribute is checked
			// first.
			task.execute();
			fail();
		} catch (BuildException e) {
			assertEquals("Attribute 'productId' missing", e.getMessage());
		}
	}

	@Test
	public void impossibleExpiryDateFails() {
		try {
			// Month 13 is rejected as soon as the attribute is set, before execute runs, so
			// parsing is strict and does not roll the date into the next year.
			new CreateLicense().setExpiryDate("2030-13-01");
			fail();
		} catch (BuildException e) {
			assertEquals("Invalid date format (value was 2030-13-01); format must be yyyy-MM-dd", e.getMessage());
		}
	}
}
