/*
 * Application class that publishes itself as a static instance, sets up crash handling, image
 * loading and analytics in onCreate, and owns two handlers, one for the main thread and one for a
 * dedicated worker thread. runTask keeps at most one DelayedTask current by cancelling the
 * previous one before queueing the new one on the worker. getTracker and runTask use state that
 * onCreate sets, so they need onCreate to have run first.
 */
package com.quavinia.prince;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quavinia.prince.ex.CrashHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.reflect.Method;

public class MainApplication extends MultiDexApplication
{
    private static MainApplication instance;
    private static GoogleAnalytics analytics;
    private static Tracker tracker;
    private Handler mainHandler;
    private Handler workerHandler;
    private DelayedTask task;
    private boolean paused;

    public MainApplication()
    {
        // Setting instance in the constructor makes getInstance usable as soon as the application
        // object exists, ahead of onCreate.
        instance = this;
    }

    public static MainApplication getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Installed first so that failures in the rest of onCreate reach the crash handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        try
        {
            Method getMethod = UserManager.class.getMethod("get", Context.class);
            getMethod.setAccessible(true);
            getMethod.invoke(null, this);
        }
        catch(Throwable ex)
        {
        }

        try
        {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getInstance())
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .showImageOnFail(null)
                            .showImageOnLoading(ContextCompat.getDrawable(this, R.drawable.thumbnail_loading))
                            .cacheInMemory(true)
                            .build())
                    .build();
            ImageLoader.getInstance().init(config);
        }
        catch(Throwable t)
        {
            // A failed image loader setup is reported but does not stop startup.
            Logger.reportException("PrinceLogCommon", t);
        }

        analytics = GoogleAnalytics.getInstance(this);
        analytics.setDryRun(false);

        mainHandler = new Handler(Looper.getMainLooper());
        // A single worker thread runs posted tasks one after another, in posting order.
        HandlerThread workerThread = new HandlerThread("worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public Handler getMainHandler()
    {
        return mainHandler;
    }

    public Handler getWorkerHandler()
    {
        return workerHandler;
    }

    public synchronized Tracker getTracker()
    {
        if(tracker == null)
        {
            // Created once and reused; it reads analytics, which onCreate sets.
            tracker = analytics.newTracker("UA-XXXXXXXXX-X");
            tracker.enableAutoActivityTracking(false);
            tracker.enableExceptionReporting(false);
            tracker.setSessionTimeout(0);
        }
        return tracker;
    }

    public boolean getPaused()
    {
        return paused;
    }

    public void setPaused(boolean paused)
    {
        this.paused = paused;
    }

    public void runTask(DelayedTask task)
    {
        // A cancelled task may still be in its polling loop; it stops at its next check, within
        // about 200 ms, and posts no event, and because the worker runs one task at a time the new
        // task starts only after it returns.
        if(this.task != null)
            this.task.cancel();
        this.task = task;
        workerHandler.post(task);
    }
}
