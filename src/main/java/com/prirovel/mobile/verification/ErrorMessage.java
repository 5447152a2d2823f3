package com.prirovel.mobile.verification;

/** One stored log message of an error report. */
final class ErrorMessage {

	final String logId;
	final int severity;
	final String message;
	final String createdOnUtc;

	ErrorMessage(String logId, int severity, String message, String createdOnUtc) {
		this.logId = logId;
		this.severity = severity;
		this.message = message;
		this.createdOnUtc = createdOnUtc;
	}

}
