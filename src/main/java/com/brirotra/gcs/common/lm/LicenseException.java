/*
 * Checked exception for license failures, which either wraps a cause or carries a message.
 */
package com.brirotra.gcs.common.lm;

/**
 * Exception in License Management
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = -6627647879228050267L;

	private String message;

	public LicenseException(Throwable exc) {
		super(exc);
	}

	public LicenseException(String string) {
		super();
		message = string;
	}

	/**
	 * Returns only the string given to the String constructor, so this is null for wrapped causes.
	 */
	public String getMessage() {
		return message;
	}
}
