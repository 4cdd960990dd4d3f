/*
 * Contract for a component that exposes and replaces its license and public key, and reports its
 * product id, product version, and minimum and maximum versions.
 */
package com.brirotra.gcs.common.lm;

import java.security.PublicKey;

public interface LicenseManagedComponent {
	
	PublicKey getPublicKey() throws LicenseException;
	
	License getLicense() throws LicenseException;
	
	boolean updatePublicKey(PublicKey publicKey) throws LicenseException;
	
	boolean updateLicense(License license) throws LicenseException;
	
	String getMinimumVersion();
	
	String getMaximumVersion();
	
	String getProductId();
	
	String getProductVersion();
}
