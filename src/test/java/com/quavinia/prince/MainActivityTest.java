/*
 * Drives MainActivity under Robolectric through the privacy dialog, the storage permission and
 * folder choice, the monitor toggle, the overlay permission control, its buttons, the one-time
 * tutorial spotlight, the notification intent and the licence-check push. Every test goes through
 * launch, which can mark the terms as agreed in the shared PreferenceStore, sets up the activity,
 * idles the main looper and keeps the controller for later newIntent calls. Started activities and
 * services are read back from the application's shadow. Folder results are checked against the
 * monitor data loaded from the same store the activity writes.
 */
package com.quavinia.prince;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.quavinia.prince.service.MonitorService;
import com.quavinia.prince.storage.PreferenceStore;
import com.quavinia.prince.widget.FolderViewerActivity;
import com.quavinia.prince.widget.SettingsActivity;
import com.quavinia.prince.widget.StoragePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestCase {

    /**
     * The Robolectric application whose shadow records every activity and service start the tests
     * inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by each launch, so newIntent always reaches the most recently launched activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * Reads and writes go to the same app-wide store the activity uses, so flags and folders it
     * saves are visible here.
     */
    private static PreferenceStore cache() {
        return AppComponent.getInstance().getPreferences();
    }

    /**
     * The intent the home screen sends, used as the plain cold start.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Launches MainActivity; agreed: the privacy terms were agreed to before. */
    private MainActivity launch(Intent intent, boolean agreed) {
        // Only the agreed case writes the flag. With false the stored value is left alone, so a
        // second unagreed launch after agreeing still skips the dialog.
        if (agreed)
            cache().setFlag("toggle_show_privacy_dialog", false);
        // setClass changes the caller's intent in place, so that intent now names MainActivity.
        // setup runs create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        // Idling runs posted work, such as showing dialogs or asking for permissions, before the
        // test looks.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private Intent nextActivity() {
        // Each call removes one recorded start, so the next call returns the following one, or
        // null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog dialog() {
        // The latest dialog shown anywhere in the app. The cast throws if it is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static File dir(String path) {
        // A relative path is resolved under SDCARD; for example, "Pictures/Screenshots" becomes
        // SDCARD/Pictures/Screenshots.
        File dir = new File(path.startsWith("/") ? path : SDCARD + "/" + path);
        // mkdirs returns false for a folder that already exists, so each folder may be made only
        // once per test.
        assertTrue(dir.mkdirs());
        return dir;
    }

    private static String inputPath() {
        // Taken from the saved URI's path, so it compares directly with File.getPath.
        return cache().loadMonitorData().inputDir.toUri().getPath();
    }

    private static void assertOpensOutput(Intent intent) {
        assertEquals(FolderViewerActivity.class.getName(), intent.getComponent().getClassName());
        // The saved output folder must travel as the intent's data URI.
        assertEquals(cache().loadMonitorData().outputDir.toUri(), intent.getData());
    }

    @Test
    public void privacyDialogShowsUntilAgreedAndLinksThePolicy() {
        launch(launcher(), false);
        AlertDialog dialog = dialog();
        // The neutral button opens the policy page as a started activity and leaves the dialog up.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("http://www.appmaker.example/redirect.php?action=pinsync&type=policy", nextActivity().getDataString());
        assertTrue(dialog.isShowing());

        // Agreeing dismisses the dialog and stores the flag as false; the looper idle lets the
        // dismissal finish.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(cache().getFlag("toggle_show_privacy_dialog", true));
        // The stored flag alone must now suppress the dialog. If no new one appears, dialog()
        // returns the dismissed one above, which is not showing.
        launch(launcher(), false);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void storagePermissionIsRequestedAndItsGrantSetsTheSystemScreenshotFolder() {
        MainActivity activity = launch(launcher(), true);
        // With the permission not granted, launching makes the activity request exactly the
        // storage write permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{ WRITE_EXTERNAL_STORAGE }, asked);

        // The first system screenshot folder exists before the grant, so the grant can pick it as
        // the input.
        File screenshots = dir(StoragePaths.screenshotDirs[0].toUri().getPath());
        // The grant is fed back by hand with request code 1, as Robolectric does not answer
        // permission requests itself.
        activity.onRequestPermissionsResult(1, asked, new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals(screenshots.getPath(), inputPath());
    }

    @Test
    public void withoutSystemFolderTheFoundScreenshotFoldersAreOffered() {
        // Granting the permission up front sends the activity straight to looking for screenshot
        // folders.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        File found = dir("Pictures/Screenshots");
        dir("Pictures/Screenshots/Old");
        dir("Android/media/Screenshots");
        dir(StoragePaths.screenshotDir.toUri().getPath());
        launch(launcher(), true);

        AlertDialog dialog = dialog();
        // Four folders are made but the list holds one row, so only Pictures/Screenshots is
        // offered; picking row 0 saves it as the input.
        assertEquals(1, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(found.getPath(), inputPath());
    }

    @Test
    public void toggleStartsAndStopsMonitoringAndShowsItsState() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The system folder is present, so the launch ends with an input folder and the toggle can
        // start monitoring.
        dir(StoragePaths.screenshotDirs[0].toUri().getPath());
        MainActivity activity = launch(launcher(), true);
        View toggle = activity.findViewById(R.id.monitor_toggle);
        View state = activity.findViewById(R.id.monitor_state);
        assertEquals(activity.getString(R.string.monitor_state_off), text(state));

        toggle.performClick();
        // Robolectric only records the start, so the test must create and start the service itself
        // before the state text changes.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_START", start.getAction());
        ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1);
        assertEquals(activity.getString(R.string.monitor_state_on), text(state));
        assertEquals(activity.getString(R.string.monitor_stop), text(toggle));

        // Stopping sends ACTION_STOP, but the toggle label only returns to start once the service
        // is destroyed.
        toggle.performClick();
        assertEquals("ACTION_STOP", shadowOf(app).getNextStartedService().getAction());
        service.destroy();
        assertEquals(activity.getString(R.string.monitor_start), text(toggle));
    }

    @Test
    public void overlayControlAsksPermissionAndHidesWhenTheTaskReportsIt() throws Exception {
        // With overlays denied, the permission control is shown.
        ShadowSettings.setCanDrawOverlays(false);
        View overlay = launch(launcher(), true).findViewById(R.id.overlay_permission);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        overlay.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        // Once the permission flips to granted, a no-op posted to the worker handler runs after
        // any check queued before it. Idling the main looper then delivers that result to the
        // view.
        ShadowSettings.setCanDrawOverlays(true);
        CountDownLatch done = new CountDownLatch(1);
        MainApplication.getInstance().getWorkerHandler().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void buttonsOpenSettingsAndTheOutputFolder() {
        MainActivity activity = launch(launcher(), true);
        activity.findViewById(R.id.open_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
        activity.findViewById(R.id.open_output_folder).performClick();
        assertOpensOutput(nextActivity());
    }

    @Test
    public void tutorialSpotlightsTheOutputButtonOnce() {
        MainActivity activity = launch(launcher(), true);
        View target = activity.findViewById(R.id.open_output_folder);
        View spot = activity.findViewById(R.id.open_screenshots_folder);
        // The spotlight must cover the output button exactly, with the same window position and
        // size. A width above zero shows that layout has run.
        int[] at = new int[2], spotAt = new int[2];
        target.getLocationInWindow(at);
        spot.getLocationInWindow(spotAt);
        assertArrayEquals(at, spotAt);
        assertEquals(target.getWidth(), spot.getWidth());
        assertEquals(target.getHeight(), spot.getHeight());
        assertTrue(target.getWidth() > 0);

        // Clicking the spotlight removes it and opens the output folder as the button would. A
        // fresh launch then shows none, so the tutorial appears only once.
        spot.performClick();
        assertNull(activity.findViewById(R.id.open_screenshots_folder));
        assertOpensOutput(nextActivity());
        assertNull(launch(launcher(), true).findViewById(R.id.open_screenshots_folder));
    }

    @Test
    public void notificationIntentOpensTheOutputFolder() {
        // The notification's saved content intent, launched directly, must make the activity open
        // the output folder.
        Intent intent = shadowOf(NotificationFactory.buildMonitorNotification().contentIntent).getSavedIntent();
        launch(intent, true);
        assertOpensOutput(nextActivity());
    }

    @Test
    public void pushOnLaunchShowsWhetherTheLicenceCheckWasTurnedOff() {
        Intent push = launcher().putExtra("messaging_action", "disable_licensing_check");
        // With the installation id matching this device, the push clears the licence-check flag.
        // The activity then starts itself with "true" as the data.
        MainActivity activity = launch(push.putExtra("installation_id", DeviceInfo.getInstallationId()), true);
        Intent shown = nextActivity();
        assertEquals(Uri.parse("true"), shown.getData());
        assertFalse(cache().getFlag("toggle_license_check", true));
        // Delivering that follow-up intent back to the running activity shows the result dialog.
        controller.newIntent(shown);
        assertEquals(activity.getString(R.string.license_check_disabled), text(dialog().findViewById(android.R.id.message)));

        // The same intent object is reused with a foreign id, so the follow-up it produces must
        // show the not-disabled message.
        controller.newIntent(push.putExtra("installation_id", "other"));
        controller.newIntent(nextActivity());
        assertEquals(activity.getString(R.string.license_check_not_disabled), text(dialog().findViewById(android.R.id.message)));
    }
}
