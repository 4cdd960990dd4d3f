/*
 * Loads, stores, signs and checks DSA-signed licenses and the keys used for them. Keys are kept as
 * Base64 text: writeKeyToWriter wraps it into fixed-width lines, and readKeyFromReader joins the
 * lines back before KeyFactory rebuilds an X.509 public key or a PKCS#8 private key. signLicense
 * and verifySignature both give the same bytes from the shared signatureContentProvider to a
 * SHA1withDSA Signature, so a stored license key verifies only while those bytes are unchanged.
 * checkLicenseWithResult tests signature, product, expiry, version range and feature in that order
 * and returns the first failure, and the boolean overloads and validateComponentLicense build on
 * it.
 */
package com.brirotra.gcs.common.lm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;

public class LicenseUtils {
	/**
	 * A license version equal to this, ignoring case, passes every version and range check in
	 * isVersionMatch.
	 */
	private static final String licenseVersionAny = "any";
	/**
	 * A license feature entry equal to this, ignoring case, grants any requested feature.
	 */
	private static final String licenseFeatureAll = "all";
	private static final String keyAlgorithm = "DSA";
	private static final String signatureAlgorithm = "SHA1withDSA";
	/**
	 * Written between the wrapped lines of a key; readKeyFromReader drops line breaks, so changing
	 * it does not affect reading keys back.
	 */
	static public String newLine = "\r\n";
	
	/**
	 * Signing and verifying must use the same charset, or signatures built from non-ASCII fields
	 * stop matching.
	 */
	static public String charsetName = "UTF-8"; //$NON-NLS-1$

	static public int signatureLineLength = 80;
	private static final LicenseSignatureContentProvider signatureContentProvider = new DefaultLicenseSignatureContentProvider();
	/**
	 * Outcomes of checkLicenseWithResult; only LICENSE_VALID means the license applies.
	 */
	public enum RESULT_LICENSE_CHECK {LICENSE_VALID,
		PRODUCT_MISMATCH,
		FEATURE_MISMATCH,
		VERSION_MISMATCH,
		INVALID_SIGNATURE,
		LICENSE_EXPIRED};
		
		/**
		 * Joins lines with no separator, removing the breaks writeKeyToWriter inserts and
		 * restoring one Base64 string. The given reader is closed before returning; an empty
		 * reader gives an empty string.
		 */
		public static String readKeyFromReader(Reader reader) throws IOException {
			String keyString = ""; //$NON-NLS-1$
			BufferedReader bufferedReader = new BufferedReader(reader);
			while (bufferedReader.ready()) {
				keyString += bufferedReader.readLine();
			}
			bufferedReader.close();
			return keyString;
		}

		/**
		 * With no feature the feature test is skipped, so any feature list passes.
		 */
		public static boolean validateComponentLicense(LicenseManagedComponent component) throws LicenseException
		{
			return validateComponentLicense(component, null);
		}
		
		
		/**
		 * Always verifies the signature, using the component's own public key.
		 */
		public static boolean validateComponentLicense(LicenseManagedComponent component, String feature) throws LicenseException
		{
			return checkLicense(
					component.getLicense(),
					component.getProductId(),
					component.getProductVersion(),
					component.getMinimumVersion(),
					component.getMaximumVersion(),
					feature,
					true,
					component.getPublicKey());
		}

		/**
		 * A missing file gives null rather than an exception; read failures are wrapped in
		 * LicenseException.
		 */
		public static String readKeyFromFile(File keyFile) throws LicenseException {
			FileReader fileReader = null;
			try {
				if (!keyFile.exists()) {
					return null;
				}
				fileReader = new FileReader(keyFile);
				return readKeyFromReader(fileReader);
			} catch (Exception ex){  
				throw new LicenseException(ex);				
			} finally {
				try {
					fileReader.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}

		/**
		 * Returns null when verification is requested and fails, so callers must handle null; with
		 * verify false the file contents are returned unchecked.
		 */
		public static License getLicense(File signatureFile, PublicKey publicKey, boolean verify) throws LicenseException {
			License license = new License();
			license.readFromFile(signatureFile);
			if (verify && !verifySignature(license, publicKey))
			{
				return null;
			}
			return license;
		}

		/**
		 * When verification is requested and fails, nothing is written and no error is raised.
		 */
		public static void saveLicense(License license, File signatureFile, PublicKey publicKey, boolean verify) throws LicenseException
		{
			if (verify && !verifySignature(license, publicKey))
			{
				 return;
			}
			license.writeToFile(signatureFile);
		}
		

		/**
		 * The publicKey parameter plays no part in signing. The signature is stored on the same
		 * license object, which is also returned.
		 */
		public static License signLicense(License license, PrivateKey privateKey, PublicKey publicKey) 
		throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
			// Initialize a signature object.
			Signature signature = Signature.getInstance(signatureAlgorithm);
			signature.initSign(privateKey);

			// Calculate the signature
			signature.update(signatureContentProvider.getSignatureContents(license));
			byte[] sigBytes = signature.sign();
			// Stored as Base64 text so it fits a text license file and can be decoded again by
			// verifySignature.
			license.setLicenseKey(new String(Base64.encodeBase64(sigBytes)));
			return license;
		}


		/**
		 * Fields are concatenated with no separators, e.g. product "P", version "1.0" and serial
		 * "7" start the string as "P1.07". The expiry date goes through License.dateFormat, so it
		 * must be non-null.
		 */
		protected static byte[] getSignatureContents(License license)
		{
			StringBuffer licenseStr = new StringBuffer();
			licenseStr.append(license.getProductId());
			licenseStr.append(license.getProductVersion());
			licenseStr.append(license.getSerialNumber());
			licenseStr.append(license.getCustomerName());
			licenseStr.append(license.getCustomerOrganization());
			licenseStr.append(license.getFeatures());
			licenseStr.append(License.dateFormat.format(license.getExpiryDate()));
			licenseStr.append(license.getNumberOfCopies());
			licenseStr.append(license.getComments());
			// Charset UTF-8 is available on all platforms.
			return licenseStr.toString().getBytes(Charset.forName(LicenseUtils.charsetName));
		}

		/**
		 * Any failure, including a missing or unreadable key file, yields false instead of an
		 * exception.
		 */
		public static boolean verifySignature(License license, String publicKeyFilename)
		{
			try {
				PublicKey publicKey = getPublicKeyFromFile(publicKeyFilename);
				return verifySignature(license, publicKey);
			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Any exception, such as a null key, malformed Base64 in the license key or a key of
		 * another algorithm, is reported as false.
		 */
		public static boolean verifySignature(License license, PublicKey publicKey)
		{
			try 
			{
				// Initialize a signature object.
				Signature signature = Signature.getInstance(signatureAlgorithm);
				signature.initVerify(publicKey);
				signature.update(signatureContentProvider.getSignatureContents(license));
				return signature.verify(DatatypeConverter.parseBase64Binary(license.getLicenseKey()));
			} catch (Exception ex) {
				return false;
			}
		}

		/**
		 * Wraps every failure, including parse errors in the key text, in LicenseException.
		 */
		public static PublicKey getPublicKeyFromReader(Reader reader) throws LicenseException
		{
			try {
				String publicKeyString = readKeyFromReader(reader);
				PublicKey publicKey = getPublicKeyFromString(publicKeyString);
				return publicKey;
			} catch (Exception ioe) {
				throw new LicenseException(ioe);
			}
		}

		/**
		 * Expects Base64 of an X.509-encoded DSA public key, the form getKeyAsString gives for a
		 * public key.
		 */
		public static PublicKey getPublicKeyFromString(String publicKeyString) 
		throws InvalidKeySpecException, NoSuchAlgorithmException
		{
			PublicKey publicKey;
			publicKey = KeyFactory.getInstance(keyAlgorithm)
			.generatePublic(new X509EncodedKeySpec(DatatypeConverter.parseBase64Binary(publicKeyString)));
			return publicKey;
		}


		public static PublicKey getPublicKeyFromFile(File file) throws LicenseException
		{
			try {
				return getPublicKeyFromReader(new FileReader(file));
			} catch (Exception e) {
				throw new LicenseException(e);
			}
		}


		public static PublicKey getPublicKeyFromFile(String filename) throws LicenseException
		{
			return getPublicKeyFromFile(new File(filename));
		}

		public static PrivateKey getPrivateKeyFromReader(Reader reader) throws LicenseException
		{
			try {
				String privateKeyString = readKeyFromReader(reader);
				PrivateKey privateKey = getPrivateKeyFromString(privateKeyString);
				return privateKey;
			} catch (Exception ioe) {
				throw new LicenseException(ioe);
			}
		}

		/**
		 * Expects Base64 of a PKCS#8-encoded DSA private key, the form getKeyAsString gives for a
		 * private key.
		 */
		public static PrivateKey getPrivateKeyFromString(String privateKeyString) throws InvalidKeySpecException, NoSuchAlgorithmException
		{
			PrivateKey privateKey;
			privateKey = KeyFactory.getInstance(keyAlgorithm)
			.generatePrivate(new PKCS8EncodedKeySpec(DatatypeConverter.parseBase64Binary(privateKeyString)));
			return privateKey;
		}


		public static PrivateKey getPrivateKeyFromFile(File file) throws LicenseException
		{
			try {
				return getPrivateKeyFromReader(new FileReader(file));
			} catch (Exception e) {
				throw new LicenseException(e);
			}
		}


		public static PrivateKey getPrivateKeyFromFile(String filename) throws LicenseException
		{
			return getPrivateKeyFromFile(new File(filename));
		}

		/**
		 * The writer is closed in every case, so the caller hands over ownership of it.
		 */
		public static void writeKeyToWriter(Key key, Writer writer) throws LicenseException {
			try {
				char[] keyString = getKeyAsString(key);
				// Example with 200 characters and width 80: chunks 0-79, 80-159 and 160-199 are
				// written, with a break after the first two only, so output never ends with a
				// break.
				for (int i=0;i< keyString.length ;i+=signatureLineLength)
				{
					writer.write(keyString, i, Math.min(keyString.length - i, signatureLineLength));
					// skip this if it's the last line
					if (keyString.length - i > signatureLineLength)
					{
						writer.write(newLine);
					}
				}
			} 
			catch (Exception ex) 
			{
				throw new LicenseException(ex);				
			}
			finally 
			{
				try 
				{
					writer.close();
				} catch (Exception ex) {
					// ignore
				}
			}
		}


		public static char[] getKeyAsString(Key key) {
			return DatatypeConverter.printBase64Binary(key.getEncoded()).toCharArray();
		}
        
        
        public static void writeKeyToFile(Key key, String keyFilename) throws LicenseException
        {
            try {
                writeKeyToWriter(key, new FileWriter(keyFilename));
            } catch (Exception e) {
                    throw new LicenseException(e); 
            }
        }
        
        
        
        /**
         * Check that the license is applicable to the current product. 
         * @param license
         * 			Current License
         * 
         * @return boolean
         * 			true if the license is applicable, false otherwise
         */
        public static boolean checkLicense(License license, 
        		String productId, 
        		String productVersion,
        		String minVersion,
        		String maxVersion, 
        		String feature, 
        		boolean verify, 
        		PublicKey publicKey
        		)
        {
			// Without a log writer, failures are not logged.
			return checkLicense(license, productId, productVersion, minVersion, maxVersion, feature, verify, publicKey, null);
        }
        
        
        /**
         * Check that the license is applicable to the current product. 
         * @param license
         * 			Current License
         * 
         * @return boolean
         * 			true if the license is applicable, false otherwise
         */
        public static boolean checkLicense(License license, 
        		String productId, 
        		String productVersion,
        		String minVersion,
        		String maxVersion, 
        		String feature, 
        		boolean verify, 
        		PublicKey publicKey,
        		LogWriter logWriter
        		)
        {
			return checkLicenseWithResult(license, productId, productVersion, minVersion, maxVersion, feature, verify, publicKey, logWriter) == RESULT_LICENSE_CHECK.LICENSE_VALID;
        }
        /**
         * Check that the license is applicable to the current product. 
         * @param license
         * 			Current License
         * 
         * @return RESULT_LICENSE_CHECK
         * 			LICENSE_VALID if the license is applicable, otherwise the reason for the failure
         */
        public static RESULT_LICENSE_CHECK checkLicenseWithResult(License license, 
        		String productId, 
        		String productVersion,
        		String minVersion,
        		String maxVersion, 
        		String feature, 
        		boolean verify, 
        		PublicKey publicKey,
        		LogWriter logWriter
        		)
        {
			// A null license skips every test and is reported as a version mismatch.
			if (license != null)
			{
				// Signature comes first, so an altered license reports INVALID_SIGNATURE even if
				// other fields would also fail.
				if (verify && !verifySignature(license,publicKey))
				{
					logMessage("Invalid Signature", productId, productVersion, minVersion, maxVersion, feature, logWriter);
					return RESULT_LICENSE_CHECK.INVALID_SIGNATURE;
				}
				// productId must be non-null; the comparison is case-sensitive.
				if (!productId.equals(license.getProductId()))
				{
					logMessage("Product mismatch", productId, productVersion, minVersion, maxVersion, feature, logWriter);
					return RESULT_LICENSE_CHECK.PRODUCT_MISMATCH;
				}
				// Compared with the current date and time, so the license fails as soon as its
				// stored expiry moment has passed.
				if (license.getExpiryDate().before(new Date()))
				{
					logMessage("License expired", productId, productVersion, minVersion, maxVersion, feature, logWriter);
					return RESULT_LICENSE_CHECK.LICENSE_EXPIRED;
				}
				// Non-exact matching: the product version must be at or above the license version,
				// and the license version within min and max, where null bounds are open.
				boolean match = isVersionMatch(license.getProductVersion(), productVersion, minVersion, maxVersion, false);
				if (match)
				{
					if (feature != null)
					{
						// Iterate through the license features.
						List features = Arrays.asList(license.getFeatures().split("\\s*,\\s*")); //$NON-NLS-1$
						for (int i=0; i<features.size(); i++)
						{
							String f = (String) features.get(i);
							// Case-insensitive, so a request for "b" matches "B", and an "all"
							// entry accepts any request.
							if (feature.equalsIgnoreCase(f) || f.equalsIgnoreCase(licenseFeatureAll))
							{
								return RESULT_LICENSE_CHECK.LICENSE_VALID;
							}
						}
						logMessage("Feature mismatch", productId, productVersion, minVersion, maxVersion, feature, logWriter);
						return RESULT_LICENSE_CHECK.FEATURE_MISMATCH;
					}
					else
					{
						return RESULT_LICENSE_CHECK.LICENSE_VALID;
					}
				}
			}
			// Reached both for a null license and for a version that fails isVersionMatch.
			logMessage("Version mismatch", productId, productVersion, minVersion, maxVersion, feature, logWriter);
			return RESULT_LICENSE_CHECK.VERSION_MISMATCH;

        }


		private static void logMessage(String message, String productId,
				String productVersion, String minVersion, String maxVersion,
				String feature, LogWriter logWriter) {
			if (logWriter!=null)
			logWriter.logMessage(MessageFormat.format("License Check Product:{0}, Version:{1} [{2}-{3}], Features:{4} : {5}", //$NON-NLS-1$
					productId, productVersion, minVersion, maxVersion, feature, message));
		}

        /*
         * Check that the current version match the current product version and 
         * is >= the minimum version and <= the maximum version.
         * A license for any version matches every version and range.
         * 
         */
        private static boolean isVersionMatch(
        		String licenseVersion, 
        		String productVersion, 
        		String minVersion,
        		String maxVersion,
        		boolean exact)
        {
			// Example: license "1.0", product "1.2", min "1.0", max null: product is above
			// license, min equals license, max is open, so true.
			boolean match = false;
			if (licenseVersion.equalsIgnoreCase(licenseVersionAny))   
			{
				return true;
			}
			else
			{
				if (exact)
					match = productVersion.equals(licenseVersion);
				else
					match = isVersionMatch(licenseVersion, productVersion);
			}
			if (match)
			{
				  // Both bounds are applied to the license version, not to the product version.
				  match = isVersionMatch(minVersion, licenseVersion) &&
				  			 isVersionMatch( licenseVersion, maxVersion);
			}
			return match;
        }
		/**
		 * True when highVersion is at or above lowVersion by dot-separated parts; a null on either
		 * side counts as a match.
		 */
		private static boolean isVersionMatch(String lowVersion,
				String highVersion) {
			if (lowVersion == null || highVersion == null)
			{
				return true;
			}
			String[] highVersionParts = highVersion.split("\\."); //$NON-NLS-1$
			String[] lowVersionParts = lowVersion.split("\\."); //$NON-NLS-1$
			int i=0;
			// Leading parts are compared as strings, so "01" and "1" count as different here and
			// go on to the numeric comparison, where they are equal and the result is false.
			while (i<highVersionParts.length && i<lowVersionParts.length && highVersionParts[i].equals(lowVersionParts[i]))
			{
				i++;
			}
			if (i < highVersionParts.length && i < lowVersionParts.length)
			{
				// Parts are parsed as integers, so "1.10" is above "1.2" because the first
				// differing parts are 10 and 2; a non-numeric part throws NumberFormatException.
				return new Integer(highVersionParts[i]).compareTo(new Integer(lowVersionParts[i])) > 0;
			}
			else
			{
				// all digits match so far, match if more digits available
				// highversion more specific or same length
				return highVersionParts.length >= lowVersionParts.length;
			}
		}
        

        

		
		
}
