/*
 * Covers the app-wide parts beyond the main screen. It delivers messaging pushes to the declared
 * service and checks their effect on the licence-check flag. It also tests the exception report
 * screen, the default crash handler, analytics logging, remote config and the instance-id service.
 * The push helper resolves the service the manifest declares for the messaging action, starts it
 * with the given extras, drains the worker looper and returns the activity it started. That lets
 * tests check both the stored flag and the follow-up intent.
 */
package com.quavinia.prince;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.quavinia.prince.analytics.AnalyticsTracker;
import com.quavinia.prince.ex.CrashHandler;
import com.quavinia.prince.ex.ExceptionReportActivity;
import com.quavinia.prince.storage.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class PushAndServicesTest extends AppTestCase {

    private final MainApplication app = MainApplication.getInstance();
    /**
     * The shared preference store the push handler writes the licence flag to.
     */
    private final PreferenceStore cache = AppComponent.getInstance().getPreferences();

    /** Delivers a push as Firebase would: to the service declared for MESSAGING_EVENT. */
    private Intent push(String... pairs) throws Exception {
        // setPackage limits resolution to this app's own manifest.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // resolveService returns null when no service is declared for the action, and the class
        // lookup below then fails.
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // Arguments alternate key and value; an odd count throws on the last unpaired key.
        for (int i = 0; i < pairs.length; i += 2)
            intent.putExtra(pairs[i], pairs[i + 1]);
        Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), intent)
                .create().startCommand(0, 1);
        // Push handling continues on the worker looper, so it is drained before the started
        // activity is read.
        shadowOf(app.getWorkerHandler().getLooper()).idle();
        // Null when the push started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushForThisInstallationTurnsLicenseCheckOff() throws Exception {
        // The flag is set to true first so the test can see it cleared.
        cache.setFlag("toggle_license_check", true);
        Intent started = push("messaging_action", "disable_licensing_check", "installation_id", DeviceInfo.getInstallationId());
        assertFalse(cache.getFlag("toggle_license_check", true));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("action_show_disable_license_check_dialog", started.getAction());
        assertEquals("true", started.getDataString());
    }

    @Test
    public void pushForOtherInstallationOrOtherActionChangesNothing() throws Exception {
        cache.setFlag("toggle_license_check", true);
        Intent started = push("messaging_action", "disable_licensing_check", "installation_id", "someone-else");
        // A foreign installation id still starts the result screen, but with "false" as the data.
        assertEquals("false", started.getDataString());
        // Pushes with another action, or with no extras at all, start nothing.
        assertNull(push("messaging_action", "other", "installation_id", DeviceInfo.getInstallationId()));
        assertNull(push());
        // The default is false, so reading true proves the stored value stayed true.
        assertTrue(cache.getFlag("toggle_license_check", false));
    }

    @Test
    public void exceptionReportShowsAndSharesTrace() {
        Exception e = new IllegalStateException("boom");
        // The exception travels as a Serializable extra.
        Intent intent = new Intent(app, ExceptionReportActivity.class).putExtra("throwable", e);
        Activity activity = Robolectric.buildActivity(ExceptionReportActivity.class, intent).setup().get();
        String shown = ((TextView) activity.findViewById(R.id.info)).getText().toString();
        assertTrue(shown.startsWith("java.lang.IllegalStateException: boom"));
        // The text begins with the exception's toString and includes its stack trace, which names
        // this test method.
        assertTrue(shown.contains("exceptionReportShowsAndSharesTrace"));
        TextView btn = activity.findViewById(R.id.btn);
        int bg = ((ColorDrawable) btn.getBackground()).getColor();
        // The button background must be fully opaque and differ from the text colour, so the label
        // stays readable.
        assertEquals(0xff, Color.alpha(bg));
        assertNotEquals(btn.getCurrentTextColor(), bg);
        // Sharing wraps an ACTION_SEND carrying the shown text in a chooser and finishes the
        // report screen.
        btn.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exceptionReportWithoutThrowableCloses() {
        // Only create runs, because the activity must already be finishing when the throwable
        // extra is missing.
        ActivityController<ExceptionReportActivity> c = Robolectric.buildActivity(ExceptionReportActivity.class,
                new Intent(app, ExceptionReportActivity.class)).create();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void appInstallsCrashHandler() {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }

    @Test
    public void analyticsEventIsLogged() {
        // The event is written to the Analytics log tag. "screen=events" is not an argument, so
        // the tracker supplies it.
        AnalyticsTracker.trackEvent("screenshot", "moved", "main", 42L);
        ShadowLog.LogItem hit = ShadowLog.getLogsForTag("Analytics").get(0);
        for (String part : new String[]{"category=screenshot", "action=moved", "label=main", "value=42", "screen=events"})
            assertTrue(hit.msg, hit.msg.contains(part));
    }

    @Test
    public void remoteConfigReadsDefaultsAndFailedFetchIsHarmless() {
        assertNotNull(AppComponent.getInstance().getRemoteConfig());
        // Idling runs any fetch callbacks; the test passes as long as nothing throws.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void instanceIdServiceDeclaredAndTokenGiven() {
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals("com.quavinia.prince.service.MyFirebaseInstanceIDService",
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // The token must be non-empty and the same on a second call.
        String token = MessagingUtils.getFcmToken();
        assertFalse(token.isEmpty());
        assertEquals(token, MessagingUtils.getFcmToken());
    }
}
