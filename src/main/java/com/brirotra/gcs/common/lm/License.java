/*
 * Holds the fields of one license and converts them to and from text with one "key=value" line per
 * field. Reading runs readFromFile, readFromStream, parseContents and parseLine, and each
 * recognised line sets one field through its setter. Writing runs writeToFile,
 * getSignatureContents, getContentsAsString and getKeyValue. Both directions use the
 * LicenseUtils.charsetName encoding and the shared dateFormat, so written text parses back into
 * the same field values. isLicenseExpiringSoon and isLicenseExpiringVerySoon compare the whole
 * days left against thresholds held by each instance.
 */
package com.brirotra.gcs.common.lm;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * License object consisting of the contents of a license file; each data member
 * corresponds to an item written to the file.
 * 
 * 
 */
public class License {
	/**
	 * parseLine splits at the first occurrence of this separator, so a value may contain "=" but a
	 * key may not.
	 */
	private static final String token = "=";

	/**
	 * Used both to write and to parse the expiry date, which keeps only month, day and year, so
	 * the time of day is lost when a license is written and read back.
	 */
	final static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

	// Constant keys used in the String contents to store the values
	public static String productIdKey = "productId";
	public static String productVersionKey = "productVersion";
	public static String serialNumberKey = "serialNumber";
	public static String customerNameKey = "customerName";
	public static String customerOrganizationKey = "customerOrganization";
	public static String featuresKey = "features";
	public static String expiryDateKey = "expiryDate";
	public static String numberOfCopiesKey = "numberOfCopies";
	public static String commentsKey = "comments";
	public static String licenseVersionKey = "licenseVersion";
	public static String licenseKeyKey = "licenseKey";

	/**
	 * Each instance starts with these day counts and can change its own copy through the setters.
	 */
	public static final int DAYS_REMAINING_EXPIRING_SOON_DEFAULT = 60;
	public static final int DAYS_REMAINING_EXPIRING_VERY_SOON_DEFAULT = 30;

	private String productId;
	private String productVersion;
	private String serialNumber;
	private String customerName;
	private String customerOrganization;
	private String features;
	private Date expiryDate;
	private int numberOfCopies;
	private String comments;
	private int licenseVersion;
	private String licenseKey;
	private int daysRemainingExpiringSoon = DAYS_REMAINING_EXPIRING_SOON_DEFAULT;
	private int daysRemainingExpiringVerySoon = DAYS_REMAINING_EXPIRING_VERY_SOON_DEFAULT;

	public boolean isLicenseExpiringSoon() {
		// This is a strict comparison on truncated whole days, so with the default of 60, an
		// expiry 59.9 days away counts as 59 and returns true. A license that has already expired
		// also returns true. An unset expiry date makes getTime throw NullPointerException.
		return ((differenceDaysFromNow(getExpiryDate()) < this.getDaysRemainingExpiringSoon()) ? true : false);
	}

	public boolean isLicenseExpiringVerySoon() {
		// With the defaults of 30 and 60, any license for which this returns true also makes
		// isLicenseExpiringSoon return true.
		return ((differenceDaysFromNow(getExpiryDate()) < this.getDaysRemainingExpiringVerySoon()) ? true : false);
	}

	private int differenceDaysFromNow(Date goalDate) {
		// This is the difference in milliseconds; a negative value means the goal date has already
		// passed.
		final long diff = goalDate.getTime() - new Date().getTime();
		// Integer division by 86,400,000 ms per day truncates toward zero, so 36 hours ahead gives
		// 1, 36 hours ago gives -1, and anything under a day either way gives 0.
		return (int) (diff / (24 * 60 * 60 * 1000));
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

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	/**
	 * Adds calendar days to the current moment in the default time zone and keeps the current time
	 * of day. A negative count gives a past date.
	 */
	public void setExpiresFromNowInDays(int countInDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, countInDays);
		this.expiryDate = cal.getTime();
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

	public int getDaysRemainingExpiringSoon() {
		return daysRemainingExpiringSoon;
	}

	public void setDaysRemainingExpiringSoon(int daysRemainingExpiringSoon) {
		this.daysRemainingExpiringSoon = daysRemainingExpiringSoon;
	}

	public int getDaysRemainingExpiringVerySoon() {
		return daysRemainingExpiringVerySoon;
	}

	public void setDaysRemainingExpiringVerySoon(
			int daysRemainingExpiringVerySoon) {
		this.daysRemainingExpiringVerySoon = daysRemainingExpiringVerySoon;
	}

	/**
	 * Fields that the contents don't mention keep their previous values.
	 */
	public void setContents(byte[] contents) {
		parseContents(contents);
	}

	/**
	 * Writes the full text including licenseVersion and licenseKey, replacing any existing file.
	 * Any failure is wrapped in LicenseException, while an error on close is ignored.
	 */
	protected void writeToFile(File file) throws LicenseException {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			byte[] contents = getSignatureContents(true);
			os.write(contents);
		} catch (Exception e) {
			throw new LicenseException(e);
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Reads the whole stream in 2048-byte chunks before parsing and closes the stream, so the
	 * caller must not reuse it.
	 */
	public void readFromStream(InputStream is) throws LicenseException {
		byte[] buf = new byte[2048];
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The loop ends when read returns -1 at the end of the stream.
			for (int read = is.read(buf); 0 < read; read = is.read(buf)) {
				bos.write(buf, 0, read);
			}
			is.close();
			parseContents(bos.toByteArray());

		} catch (Exception e) {
			throw new LicenseException(e);
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				throw new LicenseException(e);
			}
		}
	}

	public void readFromFile(File file) throws LicenseException {
		try {
			FileInputStream fis = new FileInputStream(file);
			// readFromStream closes the stream opened here.
			readFromStream(fis);
		} catch (FileNotFoundException fnfe) {
			throw new LicenseException(fnfe);
		}

	}

	/**
	 * Decodes with LicenseUtils.charsetName, as getSignatureContents encodes. Lines without a
	 * recognised key are ignored, and a later duplicate key overwrites an earlier one.
	 */
	private void parseContents(byte[] contents) {
		// readLine splits on "\n", "\r" or "\r\n", so any of these line endings parses.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(contents), Charset.forName(LicenseUtils.charsetName)));
		String line = null;
		try {
			while ((line = reader.readLine()) != null)
				parseLine(line);
		} catch (Exception e) {
			// Don't throw the exception here; parsing stops at the bad line
		}

	}

	protected byte[] getSignatureContents(boolean keyIncluded) {
		// Encoding with the same charset that parseContents decodes with is what lets a written
		// file be read back.
		String licenseStr = getContentsAsString(keyIncluded);
		return licenseStr.getBytes(Charset.forName(LicenseUtils.charsetName));
	}

	/**
	 * Fields appear in this fixed order, each as key, separator, value and LicenseUtils.newLine. A
	 * productId of P1 becomes the line "productId=P1". A null string field is written as the text
	 * "null" and reads back as that string.
	 */
	public String getContentsAsString(boolean keyIncluded) {
		// Update this when the contents change
		StringBuffer licenseStr = new StringBuffer();
		licenseStr.append(getKeyValue(productIdKey, productId));
		licenseStr.append(getKeyValue(productVersionKey, productVersion));
		licenseStr.append(getKeyValue(serialNumberKey, serialNumber));
		licenseStr.append(getKeyValue(customerNameKey, customerName));
		licenseStr.append(getKeyValue(customerOrganizationKey,
				customerOrganization));
		licenseStr.append(getKeyValue(featuresKey, features));
		licenseStr.append(getKeyValue(expiryDateKey, dateFormat
				.format(expiryDate)));
		licenseStr
				.append(getKeyValue(numberOfCopiesKey, String
						.valueOf(numberOfCopies)));
		licenseStr.append(getKeyValue(commentsKey, comments));

		// With keyIncluded false, the text ends after the comments line and leaves out
		// licenseVersion and licenseKey.
		if (keyIncluded) {
			licenseStr.append(getKeyValue(licenseVersionKey, String
					.valueOf(licenseVersion)));
			licenseStr.append(getKeyValue(licenseKeyKey, licenseKey));
		}

		return licenseStr.toString();
	}

	/**
	 * Values are not escaped, so they must not contain line breaks, because parseContents reads
	 * each line as a separate entry.
	 */
	private String getKeyValue(String key, String value) {
		return key + token + value + LicenseUtils.newLine;
	}

	private void parseLine(String line) throws ParseException {
		String key;
		String value;

		int index = line.indexOf(token);
		// Skips lines with no separator and lines that start with it, since such a line has an
		// empty key.
		if (index <= 0)
			return;
		key = line.substring(0, index);
		// "comments=a=b" gives the key "comments" and the value "a=b".
		value = line.substring(index + 1);

		// Keys match exactly and are case-sensitive, with no trimming, so " productId" is ignored.
		// A bad date throws ParseException and a bad number throws NumberFormatException, and
		// either one ends parsing in parseContents.
		if (productIdKey.equals(key))
			setProductId(value);
		else if (productVersionKey.equals(key))
			setProductVersion(value);
		else if (serialNumberKey.equals(key))
			setSerialNumber(value);
		else if (customerNameKey.equals(key))
			setCustomerName(value);
		else if (customerOrganizationKey.equals(key))
			setCustomerOrganization(value);
		else if (featuresKey.equals(key))
			setFeatures(value);
		else if (expiryDateKey.equals(key))
			setExpiryDate(dateFormat.parse(value));
		else if (numberOfCopiesKey.equals(key))
			setNumberOfCopies(Integer.parseInt(value));
		else if (commentsKey.equals(key))
			setComments(value);
		else if (licenseVersionKey.equals(key))
			setLicenseVersion(Integer.parseInt(value));
		else if (licenseKeyKey.equals(key))
			setLicenseKey(value);
	}
}
