/*
 * Maps each known request parameter name to the largest length its value may have, filled once in
 * a static initializer. Callers should check hasParam before getMaxLength.
 */
package com.prirovel.mobile.verification;

import java.util.HashMap;

/** Limit parameter value size for various parameters. */
final class ParamLimits {

	private static final HashMap<String, Integer> maxLengths = new HashMap<>();

	static {
		maxLengths.put("app_name", 64);
		maxLengths.put("app_version", 8);
		maxLengths.put("carrier", 32);
		maxLengths.put("mcc", 3);
		maxLengths.put("mnc", 3);
		maxLengths.put("device", 64);
		maxLengths.put("device_icc", 3);
		maxLengths.put("device_id", 16);
		maxLengths.put("device_phone_number", 32);
		maxLengths.put("imsi", 15);
		maxLengths.put("initiate_id", 36);
		maxLengths.put("manufacturer", 64);
		maxLengths.put("model", 64);
		maxLengths.put("os_build_number", 32);
		maxLengths.put("os_version", 8);
		maxLengths.put("phone_number", 32);
		maxLengths.put("platform_version", 8);
		maxLengths.put("jwt", 512);
		maxLengths.put("mv_sdk_version", 16);
		maxLengths.put("session_id", 64);
		maxLengths.put("signal_wait_time_ms", 16);
		maxLengths.put("voice_mail_phone_number", 32);
	}

	/**
	 * The Integer from the map is unboxed, so a name missing from the table throws
	 * NullPointerException rather than returning a default. For example, "mcc" yields 3.
	 */
	static int getMaxLength(String param) { return maxLengths.get(param); }

	static boolean hasParam(String param) { return maxLengths.containsKey(param); }

}
