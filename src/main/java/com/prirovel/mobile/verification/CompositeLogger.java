/*
 * Fans every logging call out to a fixed list of VerificationLogger instances given at
 * construction, so callers can treat several loggers as one. Each method walks the list in the
 * order the loggers were passed and forwards the same arguments unchanged. If one logger throws,
 * the loggers after it do not receive that call.
 */
package com.prirovel.mobile.verification;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CompositeLogger implements VerificationLogger
{
    /**
     * Filled once by the constructor and not changed afterwards. Duplicates are kept, so a logger
     * passed twice receives every call twice.
     */
    private List<VerificationLogger> loggers = new ArrayList<>();
    
    CompositeLogger(VerificationLogger... loggers)
    {
        Collections.addAll(this.loggers, loggers);
    }
    
    @Override
    public final void logInfo(String tag, String msg)
    {
        for (VerificationLogger l : loggers)
        {
            l.logInfo(tag, msg);
        }
    }
    
    @Override
    public final void logError(String tag, String msg, Throwable tr)
    {
        for (VerificationLogger l : loggers)
        {
            l.logError(tag, msg, tr);
        }
    }
    
    @Override
    public final void logDebug(String tag, String msg)
    {
        for (VerificationLogger sl : loggers)
        {
            sl.logDebug(tag, msg);
        }
    }
    
    @Override
    public final void logWarning(String tag, String msg, Throwable tr)
    {
        for (VerificationLogger sl : loggers)
        {
            sl.logWarning(tag, msg, tr);
        }
    }
    
    @Override
    public final void cleanup(Context context)
    {
        for (VerificationLogger sl : loggers)
        {
            sl.cleanup(context);
        }
    }
    
    /**
     * The flag reaches each wrapped logger, so one call enables or disables all of them together.
     */
    @Override
    public final void setEnabled(Boolean flag)
    {
        for (VerificationLogger sl : loggers)
        {
            sl.setEnabled(flag);
        }
    }
    
    @Override
    public final void logVerbose(String tag, String msg)
    {
        for (VerificationLogger sl : loggers)
        {
            sl.logVerbose(tag, msg);
        }
    }
}
