package com.brirotra.gcs.common.lm;

/**
 * Receives the messages of a license check; the library's caller hands one in.
 */
public interface LogWriter {

	/**
	 * The license check calls this once per failed check; a valid license logs nothing.
	 */
	void logMessage(String message);
}
