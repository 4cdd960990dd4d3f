/*
 * Checks that LicenseFileManager finds license files in the installation's license folder, which
 * lies one level above the working directory, and falls back to a path given at construction for
 * names it cannot find.
 */
package com.brirotra.gcs.common.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs from <install>/IntegrationServer, so license files lie in <install>/common/conf/gcs-tools.
 */
public class LicenseFileManagerTest {

	@Test
	public void findsLicenseFilesInInstallationOrFallsBack() throws Exception {
		File workingDir = new File("").getAbsoluteFile();
		File licenseDir = new File(workingDir.getParentFile(), LicenseFileManager.LIC_DIR_RELATIVE_PATH);
		licenseDir.mkdirs();
		File licenseFile = new File(licenseDir, "Tool.license");
		licenseFile.createNewFile();
		File otherFile = new File(licenseDir, "notes.txt");
		otherFile.createNewFile();

		LicenseFileManager manager = new LicenseFileManager("config/fallback.license");
		// The name asked for differs in case from the file created, so the lookup must not depend
		// on case to return Tool.license.
		assertEquals(licenseFile.getAbsoluteFile(), manager.getLicenseFile("tool.LICENSE").getAbsoluteFile());
		List<File> licenseFiles = Arrays.asList(manager.getLicenseFiles());
		assertTrue(licenseFiles.contains(licenseFile));
		// notes.txt lies in the same folder but must not be listed, so the listing filters by
		// name.
		assertFalse(licenseFiles.contains(otherFile));
		// A name with no file yields the constructor's relative path, resolved against the working
		// directory rather than the license folder.
		assertEquals(new File(workingDir, "config/fallback.license"), manager.getLicenseFile("missing.license"));
	}
}
