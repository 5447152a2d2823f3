package com.prirovel.mobile.verification;

import android.content.Context;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/** Provides the application context on demand and without additional parameters. */
abstract class ContextHolder {

	/**
	 * This must be assigned before getContext is called. Once the context is collected, getContext
	 * returns null.
	 */
	static WeakReference<Context> appContext;

	@Nullable
	protected static Context getContext() { return appContext.get(); }

}
