package com.prirovel.mobile.verification;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

/** Crash report persistent storage. Messages are read from it and passed to the crash reporter. */
interface LogStore {

	/** All crash report message elements must start with a LogId to identify the report. */
	void addLogMessage(@NonNull String logId, int errorCode, String message);

	/**
	 * Retrieves stored list of logged messages.
	 * @return Returns empty collection if no logs are available.
	 */
	List<ErrorMessage> getLogMessages();

	/** Optional parameters accociated with logged message elements. */
	void addOptionalParam(@NonNull String id, @NonNull String key, String value);

	/** Delete all elements in the list, including optional parameters. */
	void deleteLogs(@NonNull String logId);

	/** Optional paramters are accessed by logId. Use this logId to iterate over. */
	List<String> getLogIds();

	/**
	 * Gets the optional parameters corresponding the specified logId.
	 * @param logId Key of the set of optional parameters.
	 * @return Returns empty collection if there are none for the specified logId.
	 */
	Map<String, String> getOptionalParams(@NonNull String logId);

}
