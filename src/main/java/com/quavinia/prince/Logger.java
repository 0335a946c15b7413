/*
 * Sends non-null throwables to Crashlytics as non-fatal reports and ignores null.
 */
package com.quavinia.prince;

import com.crashlytics.android.Crashlytics;

public class Logger
{
    public static void reportException(String tag, Throwable e)
    {
        if(e == null)
            return;
        Crashlytics.logException(e);
    }
}
