/*
 * Manages views shown above other apps through the window manager, at most one per view class.
 * attachedViews maps a class name to the view added for it. addOverlay checks the overlay
 * permission, moves to the main thread if needed, and adds only when no view of that class is on
 * record; otherwise it reports the existing view through OverlayCallback. removeOverlay looks the
 * view up by class and reports through RemoveCallback. canDrawOverlays and
 * getOverlayPermissionIntent give the permission state and a settings screen for it, branching by
 * API level.
 */
package com.quavinia.prince;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;

public class OverlayHelper
{
    /**
     * Keyed by the view's class name, so at most one view per class is on record; this map, not
     * the window manager, decides whether a class counts as shown.
     */
    private static final HashMap<String, View> attachedViews = new HashMap<>();

    public static int getOverlayType()
    {
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY; the older system types are refused
        // there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        else
        {
            return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
    }

    public static int getOverlayGravity()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // String.valueOf guards against a null manufacturer; the lower-cased name puts the two
            // listed makers at the top and all others at the bottom.
            switch(String.valueOf(Build.MANUFACTURER).toLowerCase())
            {
                case "samsung":
                case "htc":
                    return Gravity.TOP;
                default:
                    return Gravity.BOTTOM;
            }
        }
        else
        {
            return Gravity.BOTTOM;
        }
    }

    private static View getAttachedView(Class<?> clazz)
    {
        return attachedViews.get(clazz.getName());
    }

    private static View removeAttachedView(Class<?> clazz)
    {
        synchronized(attachedViews)
        {
            return attachedViews.remove(clazz.getName());
        }
    }

    private static void putAttachedView(View view)
    {
        synchronized(attachedViews)
        {
            attachedViews.put(view.getClass().getName(), view);
        }
    }

    private static WindowManager getWindowManager()
    {
        final MainApplication context = MainApplication.getInstance();
        return (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Empty default methods let callers override only the events they need.
     */
    public static abstract class OverlayCallback<T>
    {
        public void onAlreadyAdded(T oldView, T newView)
        {
        }

        public void onAdded(T view, WindowManager.LayoutParams params)
        {
        }

        public void onAddFailed(T view)
        {
        }
    }

    public static abstract class RemoveCallback<T>
    {
        public void onRemoved()
        {
        }

        public void onRemoveFailed()
        {
        }
    }

    public static <T extends View> void addOverlay(final T view, final WindowManager.LayoutParams params, final OverlayCallback<T> callback)
    {
        // Checked on the calling thread before the hop to the main thread, so this onAddFailed may
        // run off the main thread, unlike the other callbacks.
        if(!canDrawOverlays())
        {
            if(callback != null)
                callback.onAddFailed(view);
            return;
        }

        if(!UiUtils.isMainThread())
        {
            // The whole call is reposted, so the permission check runs again on the main thread.
            MainApplication.getInstance().getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    addOverlay(view, params, callback);
                }
            });
            return;
        }

        // Lookup is by runtime class: when a view of that class is on record, the new view is not
        // added and both go to onAlreadyAdded.
        View old = getAttachedView(view.getClass());
        if(old == null)
        {
            try
            {
                getWindowManager().addView(view, params);
                // Recorded only after addView returns, so a failed add leaves no record.
                putAttachedView(view);
                if(callback != null)
                    callback.onAdded(view, params);
            }
            catch(Throwable ex)
            {
                // The catch covers both addView and onAdded; either way the record for the class
                // is dropped and onAddFailed follows.
                Logger.reportException("PrinceLogCommon", ex);
                removeAttachedView(view.getClass());
                if(callback != null)
                    callback.onAddFailed(view);
            }
        }
        else if(callback != null)
        {
            // The map is keyed by class name, so old has the same class as view and the cast
            // holds.
            callback.onAlreadyAdded((T)old, view);
        }
    }

    public static <T extends View> void removeOverlay(T view, RemoveCallback<T> callback)
    {
        // Removes whichever view of this runtime class is on record, which need not be the
        // instance passed.
        removeOverlay(view.getClass(), callback);
    }

    public static <T extends View> void removeOverlay(final Class<?> clazz, final RemoveCallback<T> callback)
    {
        // When called off the main thread, the reposted call repeats this lookup.
        final View view = getAttachedView(clazz);

        if(!UiUtils.isMainThread())
        {
            MainApplication.getInstance().getMainHandler().post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeOverlay(clazz, callback);
                }
            });
            return;
        }

        if(view == null)
        {
            if(callback != null)
                callback.onRemoveFailed();
        }
        else
        {
            try
            {
                getWindowManager().removeView(view);
                // The record is dropped only after removeView succeeds; on failure it is kept.
                removeAttachedView(clazz);
                if(callback != null)
                    callback.onRemoved();
            }
            catch(Throwable ex)
            {
                Logger.reportException("PrinceLogCommon", ex);
                if(callback != null)
                    callback.onRemoveFailed();
            }
        }
    }

    public static boolean canDrawOverlays()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.canDrawOverlays(MainApplication.getInstance());

        // Before API 23 the system alert window app op (24) is checked through reflection.
        int result = AppOpsManager.MODE_ERRORED;
        try
        {
            AppOpsManager manager = (AppOpsManager)MainApplication.getInstance().getSystemService(Context.APP_OPS_SERVICE);
            // Outside a binder call, Binder.getCallingUid returns this process's own uid.
            result = (int)AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class)
                    .invoke(manager, 24, Binder.getCallingUid(), "com.quavinia.prince");
        }
        catch(Throwable ex)
        {
            Logger.reportException("PrinceLogCommon", ex);
        }
        return result == AppOpsManager.MODE_ALLOWED;
    }

    public static Intent getOverlayPermissionIntent()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Intent result = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.quavinia.prince"));
            result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            return result;
        }

        // Each candidate screen is tried in turn and the first that resolves to an activity is
        // returned; the result is null when none does.
        final int flag = PackageManager.GET_META_DATA;
        PackageManager packageManager = MainApplication.getInstance().getPackageManager();

        Intent result;

        // App ops details screen.
        result = new Intent();
        result.setClassName("com.android.settings", "com.android.settings.Settings$AppOpsDetailsActivity");
        result.setData(Uri.parse("package:com.quavinia.prince"));
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(packageManager.resolveActivity(result, flag) != null)
            return result;

        // For Huawei devices.
        result = new Intent();
        result.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.addviewmonitor.AddViewMonitorActivity");
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(packageManager.resolveActivity(result, flag) != null)
            return result;

        // Fall back to application settings.
        result = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        result.setData(Uri.parse("package:" + MainApplication.getInstance().getPackageName()));
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if(packageManager.resolveActivity(result, flag) != null)
            return result;

        return null;
    }
}
