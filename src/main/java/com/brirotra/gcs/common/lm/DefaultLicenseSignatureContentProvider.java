/*
 * Builds the bytes a license signature covers by turning selected license fields to text, joining
 * them and encoding the result with the charset named in LicenseUtils.
 */
package com.brirotra.gcs.common.lm;

import java.nio.charset.Charset;

public class DefaultLicenseSignatureContentProvider implements
		LicenseSignatureContentProvider {

	public byte[] getSignatureContents(License license) {
		StringBuilder builder = new StringBuilder();
		
		// Fields are appended in this fixed order with no separators, so reordering them or
		// changing how one prints changes the bytes.
		builder.append(license.getProductId());
		builder.append(license.getProductVersion());
		builder.append(license.getSerialNumber());
		builder.append(license.getCustomerName());
		builder.append(license.getCustomerOrganization());
		builder.append(license.getFeatures());
		builder.append(License.dateFormat.format(license.getExpiryDate()));
		builder.append(license.getNumberOfCopies());
		builder.append(license.getComments());
		
		return builder.toString().getBytes(Charset.forName(LicenseUtils.charsetName));
	}

}
