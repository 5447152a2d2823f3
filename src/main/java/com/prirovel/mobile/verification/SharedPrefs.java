package com.prirovel.mobile.verification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's default preferences, where TS_INITIATE_URL and TS_FINALIZE_URL may point elsewhere. */
final class SharedPrefs {

	final SharedPreferences preferences;

	SharedPrefs(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

}
