/*
 * An Ant task that checks its attributes, builds a License from them, signs it with a key pair
 * read from files and writes it to a license file. execute first calls prepare, which rejects
 * missing or invalid attributes and fills in a random serial number when none is given. It then
 * loads both keys, copies every attribute into the License, signs it and saves it. Expiry comes
 * either from a day count relative to now or from an absolute date, and the -1 sentinel decides
 * which one is used.
 */
package com.brirotra.gcs.common.lm.ant;

import com.brirotra.gcs.common.lm.License;
import com.brirotra.gcs.common.lm.LicenseUtils;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CreateLicense extends Task {
	public final static String publicKeyFileNameId="publicKeyFileName";
	public final static String privateKeyFileNameId="privateKeyFileName";
	public final static String licenseFileNameId="licenseFileName";
	public final static String dateFormat="yyyy-MM-dd";
	/**
	 * Sentinel meaning no day count was given, so the absolute expiry date becomes required;
	 * explicitly passing -1 behaves exactly like omitting the attribute.
	 */
	private static final int DEFAULT_EXPIRES_IN_DAYS = -1;

	private String productId;
	private String productVersion;
	private String serialNumber;
	private String customerName;
	private String customerOrganization;
	private String features;
	private Date expiryDate;
	/**
	 * Starts at the sentinel because an int attribute cannot be null, so this is the only way to
	 * tell that Ant never set it.
	 */
	private int expiresFromNowInDays = DEFAULT_EXPIRES_IN_DAYS;
	/**
	 * An omitted attribute leaves 0 here, which passes the non-negative check in prepare.
	 */
	private int numberOfCopies;
	private String comments;
	private int licenseVersion;
	private String licenseKey;
	private String publicKeyFileName,privateKeyFileName,licenseFileName;

	public void execute() throws BuildException {
		// Runs outside the try, so validation errors reach Ant as they are rather than wrapped,
		// and the serial number is filled in before it is copied below.
		prepare();
		try {
			// Both keys are loaded before the license is built, so an unreadable key file stops
			// the task before any file is written.
			PublicKey publicKey=LicenseUtils.getPublicKeyFromFile(getPublicKeyFileName());
			PrivateKey privateKey=LicenseUtils.getPrivateKeyFromFile(getPrivateKeyFileName());
			
			License lic=new License();
			
			lic.setComments(getComments());
			lic.setCustomerName(getCustomerName());
			lic.setCustomerOrganization(getCustomerOrganization());
			// A day count takes precedence: with expiresFromNowInDays=30 and an expiryDate also
			// set, the date is ignored.
			if (getExpiresFromNowInDays()!=DEFAULT_EXPIRES_IN_DAYS)
				lic.setExpiresFromNowInDays(getExpiresFromNowInDays());
			else
				lic.setExpiryDate(getExpiryDate());
			lic.setFeatures(getFeatures());
			lic.setLicenseVersion(getLicenseVersion());
			lic.setNumberOfCopies(getNumberOfCopies());
			lic.setProductId(getProductId());
			lic.setProductVersion(getProductVersion());
			lic.setSerialNumber(getSerialNumber());
			
			LicenseUtils.signLicense(lic,privateKey,publicKey);
			LicenseUtils.saveLicense(lic,new File(getLicenseFileName()),publicKey,true);
			
		}
		catch (Exception e) {
			// Wraps checked failures from key loading, signing and saving so Ant reports them as a
			// build failure.
			throw new BuildException(e);
		}
	}
	
	protected void prepare() throws BuildException {
		checkRequiredStringAttribute(License.productIdKey,getProductId());
		checkRequiredStringAttribute(License.customerNameKey,getCustomerName());
		checkRequiredStringAttribute(License.customerOrganizationKey,getCustomerOrganization());
		checkRequiredStringAttribute(License.featuresKey,getFeatures());
		// The date is checked only when no day count was given, matching the choice made in
		// execute.
		if (expiresFromNowInDays==DEFAULT_EXPIRES_IN_DAYS)
			checkRequiredAttribute(License.expiryDateKey,getExpiryDate());
		// Only negative values are rejected, so 0 copies or license version 0 pass.
		checkRequiredNumericalAttribute(License.numberOfCopiesKey,getNumberOfCopies());
		checkRequiredStringAttribute(License.commentsKey, getComments());
		checkRequiredNumericalAttribute(License.licenseVersionKey,getLicenseVersion());
		checkRequiredStringAttribute(publicKeyFileNameId, getPublicKeyFileName());
		checkRequiredStringAttribute(privateKeyFileNameId, getPrivateKeyFileName());
		checkRequiredStringAttribute(licenseFileNameId, getLicenseFileName());
		// The serial number is optional; a null or whitespace-only value is replaced by a fresh
		// random UUID string, so two runs without it produce different serials.
		if (isEmptyOrNullString(getSerialNumber()))
			setSerialNumber(UUID.randomUUID().toString());
	}
	
	protected void checkRequiredNumericalAttribute(String attributeName,
			int attributeValue) throws BuildException {
		// For example, numberOfCopies=-1 fails with "Attribute 'numberOfCopiesKey-value' missing"
		// style text built from the key name.
		if (attributeValue<0)
			throwBuildException(attributeName);
	}

	protected void checkRequiredStringAttribute(String attributeName,
			String attributeValue) throws BuildException {
		// A null message selects the default "Attribute '<name>' missing" text.
		checkRequiredStringAttribute(attributeName,attributeValue,null);
	}
	  
	protected void checkRequiredAttribute(String attributeName,
			Object attributeValue) throws BuildException {
		if (attributeValue==null)
			throwBuildException(attributeName);
	}

	protected void checkRequiredStringAttribute(String attributeName,
			String attributeValue,String message) throws BuildException {
		if (isEmptyOrNullString(attributeValue)) {
			// When the task has a name, it prefixes the message, e.g. "mytask:Attribute 'x'
			// missing"; otherwise the bare message is used.
			final String taskName = getTaskName();
			if (taskName == null) {
				throw new BuildException(message!=null?message:"Attribute '"+ attributeName + "' missing");
			} else {
				throw new BuildException(taskName + ":" + (message!=null?message:"Attribute '"+ attributeName + "' missing"));
			}
		}
	}
	
	protected boolean isEmptyOrNullString(String str) {
		// Whitespace-only text counts as empty, so "   " is treated as missing.
		return str==null || str.trim().length()==0;
	}
	
	/**
	 * Builds the same default message as the string check, for the non-string checks that have no
	 * custom text.
	 */
	protected void throwBuildException(String attributeName) {
		final String taskName = getTaskName();
		if (taskName == null) {
			throw new BuildException("Attribute '" + attributeName	+ "' missing");
		} else {
			throw new BuildException(taskName + ":" + "Attribute '"	+ attributeName + "' missing");
		}
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerOrganization() {
		return customerOrganization;
	}

	public void setCustomerOrganization(String customerOrganization) {
		this.customerOrganization = customerOrganization;
	}

	public String getFeatures() {
		return features;
	}

	public void setFeatures(String features) {
		this.features = features;
	}

	/**
	 * Returns the parsed Date; Ant sets this through the String setter below, which does the
	 * parsing.
	 */
	public Date getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Ant passes the raw attribute text; it must parse as yyyy-MM-dd, e.g. "2030-01-31".
	 * The parse is strict, so a value such as month 13 fails; trailing text after a valid date is
	 * ignored.
	 */
	public void setExpiryDate(String expiryDate) {
		DateFormat formatter = new SimpleDateFormat(dateFormat);
		formatter.setLenient(false);
		try {
			this.expiryDate = formatter.parse(expiryDate);
		} catch (ParseException e) {
			// Unparseable text fails right away during attribute setting, before execute runs, and
			// the message names both the bad value and the expected pattern.
			throw new BuildException("Invalid date format (value was "+expiryDate+"); format must be "+dateFormat);
		}
	}

	public int getExpiresFromNowInDays() {
		return expiresFromNowInDays;
	}

	/**
	 * Any value other than -1, including 0 or negatives, selects the relative expiry path in
	 * execute.
	 */
	public void setExpiresFromNowInDays(int expiresFromNowInDays) {
		this.expiresFromNowInDays = expiresFromNowInDays;
	}

	public int getNumberOfCopies() {
		return numberOfCopies;
	}

	public void setNumberOfCopies(int numberOfCopies) {
		this.numberOfCopies = numberOfCopies;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public int getLicenseVersion() {
		return licenseVersion;
	}

	public void setLicenseVersion(int licenseVersion) {
		this.licenseVersion = licenseVersion;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getPublicKeyFileName() {
		return publicKeyFileName;
	}

	public void setPublicKeyFileName(String publicKeyFileName) {
		this.publicKeyFileName = publicKeyFileName;
	}

	public String getPrivateKeyFileName() {
		return privateKeyFileName;
	}

	public void setPrivateKeyFileName(String privateKeyFileName) {
		this.privateKeyFileName = privateKeyFileName;
	}

	public String getLicenseFileName() {
		return licenseFileName;
	}

	public void setLicenseFileName(String licenseFileName) {
		this.licenseFileName = licenseFileName;
	}
}
