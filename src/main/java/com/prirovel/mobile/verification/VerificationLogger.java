package com.prirovel.mobile.verification;

import android.content.Context;

/** Logging of verification activity. */
interface VerificationLogger {

	/** Logs error-level messages. */
	void logError(String tag, String msg, Throwable t);

	/** Logs info-level messages. */
	void logInfo(String tag, String msg);

	/** Logs warning-level messages. */
	void logWarning(String tag, String msg, Throwable t);

	/** Logs debug-level messages. */
	void logDebug(String tag, String msg);

	/** Logs verbose-level messages. */
	void logVerbose(String tag, String msg);

	/** Specifies whether logging is active. */
	void setEnabled(Boolean enabled);

	/** Clears logs for the specified Android app context. */
	void cleanup(Context context);

}
