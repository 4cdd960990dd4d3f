package com.brirotra.gcs.common.lm;

import java.io.File;
import java.security.PublicKey;

public class Sample {
	/**
	 * Sample class for demonstrating the validation 
	 * of License signatures
	 * 
	 */
	// The hard-coded ID of this component
	private static final String productId = 			"MyToolNameInLicenseFile"; //$NON-NLS-1$
	// The hard-coded version of this component
	private static final String productVersion = 		"1.0"; //$NON-NLS-1$
	/**
	 * With min and max both "1.0", only a license version of 1.0 or "any" is accepted.
	 */
	private static final String minVersion = 			"1.0"; //$NON-NLS-1$
	private static final String maxVersion =  "1.0";


	public static void main(String[] args) throws LicenseException {
		// Demo validation of a license file
		// Need to retrieve the public key from the publicKey.txt
		PublicKey publicKey = LicenseUtils.getPublicKeyFromFile("publicKey.txt"); //$NON-NLS-1$
		File licenseFile = new File("license.txt"); //$NON-NLS-1$
		// Read the license from the file.  The license is signed so validation is performed
		License license = LicenseUtils.getLicense(licenseFile, publicKey, true);
		// Check that the product and the version match
		boolean licenseValid = LicenseUtils.checkLicense(license, 
				productId, 
				productVersion, 
				minVersion, 
				maxVersion, 
				null, 
				true, 
				publicKey);
		System.out.println("License valid :" + licenseValid); //$NON-NLS-1$
	}


}
