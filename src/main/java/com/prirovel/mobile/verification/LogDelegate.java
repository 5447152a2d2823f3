/*
 * Adapts the VerificationLogger interface to the static DebugLogger, using the class name as each
 * entry's tag.
 */
package com.prirovel.mobile.verification;

import android.content.Context;

final class LogDelegate implements VerificationLogger {
    /**
     * Starts a new DebugLogger buffer unless customerId matches the current non-null tag.
     */
    LogDelegate(String customerId) {
        DebugLogger.setTag(customerId);
    }

    @Override
    public final void logInfo(String className, String message) {
        DebugLogger.debug(className, message);
    }

    /**
     * Verbose messages are discarded.
     */
    @Override
    public final void logVerbose(String className, String message) {
    }

    @Override
    public final void logDebug(String className, String message) {
        DebugLogger.debug(className, message);
    }

    @Override
    public final void logError(String className, String message, Throwable ex) {
        DebugLogger.error(className, message, ex);
    }

    /**
     * Warnings are recorded at ERROR level, since DebugLogger has no warning level.
     */
    @Override
    public final void logWarning(String className, String message, Throwable ex) {
        DebugLogger.error(className, message, ex);
    }

    @Override
    public final void cleanup(Context applicationContext) {
        // Exports the buffer when logging is enabled and permitted; the buffer itself is not
        // cleared.
        DebugLogger.exportLogs(applicationContext);
    }

    @Override
    public final void setEnabled(Boolean enabled) {
        DebugLogger.setDebugEnabled(enabled);
    }
}
