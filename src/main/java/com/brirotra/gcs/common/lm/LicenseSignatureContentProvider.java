package com.brirotra.gcs.common.lm;

/**
 * Gives the bytes of a license that its signature is computed over.
 */
public interface LicenseSignatureContentProvider {

	/**
	 * Signing and verifying must get the same bytes from an unchanged license.
	 */
	byte[] getSignatureContents(License license);
}
