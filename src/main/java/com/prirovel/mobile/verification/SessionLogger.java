/*
 * Records log messages for one session into a LogStore, keying each entry with a random UUID
 * created when the logger is built. Messages reach the store only after setEnabled(true) and only
 * at INFO priority or above, and the tag is dropped. logVerbose instead stores its tag and message
 * as an optional parameter and does not check the enabled flag.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

final class SessionLogger implements VerificationLogger
{
    private boolean enabled = false;
    /**
     * Fixed for the lifetime of the logger, so every entry it writes shares one session key.
     */
    private String sessionId = null;
    private LogStore sink;
    
    SessionLogger(LogStore sink)
    {
        this.sink = sink;
        sessionId = UUID.randomUUID().toString();
    }
    
    private void write(int priority, String message)
    {
        // Debug and warning calls are passed in as INFO, so they clear the priority check. Empty
        // or null messages are dropped here.
        if (enabled && priority >= Log.INFO && !TextUtils.isEmpty(message))
        {
            sink.addLogMessage(sessionId, priority, message);
        }
    }
    
    private static String appendStackTrace(String message, Throwable tr)
    {
        // The result is the message, a newline and the throwable's stack trace, all stored
        // together as one entry.
        return new StringBuilder(message).append("\n").append(Log.getStackTraceString(tr)).toString();
    }
    
    @Override
    public final void logInfo(String tag, String message)
    {
        write(Log.INFO, message);
    }
    
    @Override
    public final void logError(String tag, String message, Throwable t)
    {
        write(Log.ERROR, appendStackTrace(message, t));
    }
    
    @Override
    public final void logDebug(String tag, String message)
    {
        write(Log.INFO, message);
    }
    
    @Override
    public final void logWarning(String tag, String message, Throwable t)
    {
        write(Log.INFO, appendStackTrace(message, t));
    }
    
    @Override
    public final void cleanup(Context context)
    {
    
    }
    
    @Override
    public final void setEnabled(Boolean flag)
    {
        this.enabled = flag;
    }
    
    @Override
    public final void logVerbose(String tag, String message)
    {
        sink.addOptionalParam(sessionId, tag, message);
    }
}
