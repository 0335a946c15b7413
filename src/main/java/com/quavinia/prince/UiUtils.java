/*
 * Assorted UI and intent helpers that mostly act through the application instance from
 * MainApplication: thread checks, image and screen geometry, bar styling, browser tabs, email,
 * store pages and shares, dialog styling and launcher shortcuts. Email, store and share launches
 * go through startActivitySafely, so a missing handler yields false instead of an exception. The
 * shortcut helpers read folder settings from AppComponent's preference store and report pin
 * results through NotificationFactory toasts. The only shared state is navigationBarCache, kept
 * between hasNavigationBar calls.
 */
package com.quavinia.prince;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinia.prince.shortcut.ShortcutFolderViewerActivity;
import com.quavinia.prince.widget.FolderSettings;

import java.util.Arrays;
import java.util.List;

public class UiUtils
{
    /**
     * Candidate browser packages in order of preference; findChromePackage returns the first that
     * can open a web link.
     */
    private static final String[] chromePackages = { "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.google.android.apps.chrome" };
    /**
     * Null means not yet known; reflection overwrites it on each successful call, and the resource
     * fallback fills it only while it is still null, so a value once set is kept when later
     * reflection fails.
     */
    private static Boolean navigationBarCache;

    public static boolean isMainThread()
    {
        // True only on the thread running the main looper; a thread without a looper gets null and
        // so false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns {left, top, width, height} of the drawn image in view pixels, or all zeros when
     * there is no view or drawable. Size is the intrinsic size times the matrix scale, and offsets
     * come from centering that size in the view, not from the matrix translation. Example: a
     * 200x100 drawable at scale 0.5 gives 100x50, and in a 300x300 view left = 100, top = 125.
     */
    public static int[] getImageBounds(ImageView imageView)
    {
        int[] dstRect = new int[4];

        if(imageView == null || imageView.getDrawable() == null)
            return dstRect;

        final float[] v = new float[9];
        imageView.getImageMatrix().getValues(v);

        final float actualScaleX = v[Matrix.MSCALE_X];
        final float actualScaleY = v[Matrix.MSCALE_Y];
        final Drawable d = imageView.getDrawable();
        final int origW = d.getIntrinsicWidth();
        final int origH = d.getIntrinsicHeight();
        final int actW = Math.round(origW * actualScaleX);
        final int actH = Math.round(origH * actualScaleY);

        dstRect[2] = actW;
        dstRect[3] = actH;

        final int imgViewW = imageView.getWidth();
        final int imgViewH = imageView.getHeight();
        final int top = (imgViewH - actH)/2;
        final int left = (imgViewW - actW)/2;

        dstRect[0] = left;
        dstRect[1] = top;

        return dstRect;
    }

    public static Point getScreenSize()
    {
        WindowManager wm = (WindowManager)MainApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Below API 23 the window is left unchanged, since the light status bar flag exists only from
     * 23. Clearing translucent status and drawing bar backgrounds is what lets setStatusBarColor
     * take effect.
     */
    public static void setTransparentStatusBar(Activity activity)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Light navigation bar icons need API 26, so only there is the navigation bar colored too.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_bg));
            window.setNavigationBarColor(ContextCompat.getColor(activity, R.color.status_bar_bg));
            // setSystemUiVisibility replaces all flags at once, so flags set earlier on the decor
            // view are dropped.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        else
        {
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_bg));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    public static void openCustomTab(String url)
    {
        CustomTabsIntent.Builder customTabsBuilder = new CustomTabsIntent.Builder();
        customTabsBuilder.setShowTitle(true);
        customTabsBuilder.setStartAnimations(MainApplication.getInstance(), android.R.anim.fade_in, android.R.anim.fade_out);
        customTabsBuilder.setExitAnimations(MainApplication.getInstance(), android.R.anim.fade_in, android.R.anim.fade_out);
        customTabsBuilder.addDefaultShareMenuItem();
        customTabsBuilder.setToolbarColor(Color.parseColor("#f5f5f5"));
        CustomTabsIntent customTabsIntent = customTabsBuilder.build();
        // The tab starts from the application context, which needs NEW_TASK; CLEAR_TASK also
        // clears the task it lands in.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // When no listed browser resolves, the package is null and the intent stays open to any
        // capable handler.
        customTabsIntent.intent.setPackage(findChromePackage());
        customTabsIntent.launchUrl(MainApplication.getInstance(), Uri.parse(url));
    }

    private static String findChromePackage()
    {
        // The link only asks which packages handle a web ACTION_VIEW; it is never opened.
        String url = "http://www.app.example/redirect.php?action=pinsync&type=policy";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // One intent is reused, with setPackage narrowing it to one candidate per pass; null is
        // returned when none resolve.
        for(String chromePackage : chromePackages)
        {
            intent.setPackage(chromePackage);
            if(canResolveIntent(intent))
                return chromePackage;
        }
        return null;
    }

    public static boolean canResolveIntent(Intent intent)
    {
        try
        {
            // MATCH_DEFAULT_ONLY counts only activities accepting CATEGORY_DEFAULT, the ones
            // startActivity can pick for an implicit intent; any failure of the query counts as no
            // match.
            List<ResolveInfo> resolveInfo = MainApplication.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfo != null && !resolveInfo.isEmpty();
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    public static void sendFeedbackEmail(Context context, String subject, String body)
    {
        String address = "support+" + MainApplication.getInstance().getString(R.string.app_name) + "@support.example";
        // Each part is percent-encoded separately, so characters such as '+', '&' or spaces in the
        // address, subject or body cannot break the mailto query.
        String uriString = "mailto:" + Uri.encode(address) +
                "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode(body);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
        // NEW_TASK lets this start from a non-activity context; whether a mail app opened is not
        // reported.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivitySafely(context, intent);
    }

    public static boolean openStoreListing(Context context, String packageName)
    {
        // The store app's scheme is tried first and the web page second; false means neither could
        // be started.
        if(startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))))
            return true;
        if(startActivitySafely(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName))))
            return true;
        return false;
    }

    /**
     * Returns false for null arguments, a missing handler or a permission refusal; other
     * exceptions still reach the caller.
     */
    public static boolean startActivitySafely(Context context, Intent intent)
    {
        try
        {
            if(context == null || intent == null)
                return false;
            context.startActivity(intent);
            return true;
        }
        catch(ActivityNotFoundException e)
        {
            return false;
        }
        catch(SecurityException e)
        {
            return false;
        }
    }

    public static void shareText(Context context, String title, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lists the apps that accept plain text, with title as its heading.
        startActivitySafely(context, Intent.createChooser(intent, title));
    }

    public static boolean hasNavigationBar()
    {
        // Ask the window manager service through reflection first.
        try
        {
            Class windowManagerStubClass = Class.forName("android.view.IWindowManager$Stub");
            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            IBinder windowManagerBinder = (IBinder)serviceManagerClass.getMethod("getService", String.class).invoke(serviceManagerClass, "window");
            Object windowManagerObj = windowManagerStubClass.getMethod("asInterface", IBinder.class).invoke(windowManagerStubClass, windowManagerBinder);
            // ServiceManager and IWindowManager are hidden platform classes; if any lookup or call
            // fails, the exception is dropped and the cache keeps its prior value.
            navigationBarCache = (Boolean)windowManagerObj.getClass().getMethod("hasNavigationBar").invoke(windowManagerObj);
        }
        catch(Throwable t)
        {
        }

        // Fall back to config_showNavigationBar if the reflection failed.
        if(navigationBarCache == null)
        {
            Resources res = MainApplication.getInstance().getResources();
            int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            // getIdentifier returns 0 when the resource is absent, which counts as no navigation
            // bar.
            navigationBarCache = id > 0 && res.getBoolean(id);
        }
        return navigationBarCache;
    }

    /**
     * s must be non-null, since its length bounds both spans; size 18 is in dip because the second
     * argument is true.
     */
    public static CharSequence createTitleSpan(String s)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder(s);
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MainApplication.getInstance(), R.color.dialog_title_color)), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new AbsoluteSizeSpan(18, true), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * negBtnColor and posBtnColor are color resource ids, resolved here through
     * ContextCompat.getColor.
     */
    public static void styleDialog(AlertDialog dialog, int negBtnColor, int posBtnColor)
    {
        // Shown first because the message view and buttons exist only once the dialog is created;
        // before that the lookups below would return null.
        dialog.show();

        Context context = MainApplication.getInstance();

        TextView msg = dialog.findViewById(android.R.id.message);
        if(msg != null)
        {
            msg.setTextColor(ContextCompat.getColor(context, R.color.dialog_message_color));
            msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        Button negBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(negBtn != null)
        {
            // An unknown color id throws NotFoundException before the typeface is set, so that
            // button keeps both its default color and typeface.
            try
            {
                negBtn.setTextColor(ContextCompat.getColor(context, negBtnColor));
                negBtn.setTypeface(null, Typeface.BOLD);
            }
            catch(Resources.NotFoundException ex)
            {
            }
        }

        Button posBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(posBtn != null)
        {
            try
            {
                posBtn.setTextColor(ContextCompat.getColor(context, posBtnColor));
                posBtn.setTypeface(null, Typeface.BOLD);
            }
            catch(Resources.NotFoundException ex)
            {
            }
        }
    }

    /**
     * Publishes one folder viewer shortcut when settings report an output whose directory exists,
     * and removes all dynamic shortcuts otherwise; setDynamicShortcuts replaces the whole set, so
     * repeated calls do not stack copies.
     */
    public static void updateDynamicShortcuts(Context context)
    {
        // ShortcutManager exists from API 25, so older platforms return without change.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return;
        ShortcutManager shortcutManager = (ShortcutManager)context.getSystemService(Context.SHORTCUT_SERVICE);
        FolderSettings settings = AppComponent.getInstance().getPreferences().loadMonitorData();
        boolean needDynamicShortcut = settings.hasOutput(false) && settings.outputDir.exists();
        if(!needDynamicShortcut)
        {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        String shortLabel = context.getString(R.string.folder_viewer_title);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "dynamicShortcutFolderViewer")
                .setShortLabel(shortLabel)
                .setLongLabel(shortLabel)
                .setIcon(Icon.createWithResource(context, R.drawable.dynamic_shortcut_folder_viewer))
                .setIntent(new Intent("action_dynamic_shortcut", null, context, ShortcutFolderViewerActivity.class))
                .build();

        shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));
    }

    public static void requestPinnedShortcut(Context context)
    {
        // Launchers without pin request support get no request and no toast.
        if(!ShortcutManagerCompat.isRequestPinShortcutSupported(context))
            return;

        String shortLabel = context.getString(R.string.folder_viewer_title);
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, "pinnedShortcutFolderViewer")
                .setShortLabel(shortLabel)
                .setLongLabel(shortLabel)
                .setIcon(IconCompat.createWithResource(context, R.drawable.dynamic_shortcut_folder_viewer))
                .setIntent(new Intent("action_pinned_shortcut", null, context, ShortcutFolderViewerActivity.class))
                .build();

        Intent pinnedShortcutCallbackIntent = ShortcutManagerCompat.createShortcutResultIntent(context, shortcut);
        // The result intent is broadcast back once the user places the shortcut, using request
        // code 0 and no flags.
        PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, 0);
        // True means the launcher accepted the request, not that the user confirmed it; showToast
        // lets the message appear from any thread.
        if(ShortcutManagerCompat.requestPinShortcut(context, shortcut, successCallback.getIntentSender()))
            NotificationFactory.showToast(context.getString(R.string.toast_create_shortcut_success));
        else
            NotificationFactory.showToast(context.getString(R.string.toast_create_shortcut_failed));
    }
}
