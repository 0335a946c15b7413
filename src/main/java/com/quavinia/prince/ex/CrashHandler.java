/*
 * Uncaught-exception handler that logs the throwable to Crashlytics, then exits the process with
 * status 1.
 */
package com.quavinia.prince.ex;

import com.crashlytics.android.Crashlytics;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Crashlytics.logException(e);
        System.exit(1);
    }
}
