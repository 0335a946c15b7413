/*
 * Exercises MonitorService under Robolectric: its foreground notification, and moving images from
 * the input folder to the output folder. It also covers moves triggered by new media-store rows,
 * the fallback when a move fails, the overlay shown after a move, start and stop against saved
 * folders, and restarts on boot or update. setUp installs MediaStoreRows as the media provider and
 * saves folders under SDCARD. Tests feed file events straight into the service's first
 * FileObserver, read by reflection, or send change notifications on the image URI. settle then
 * drains the worker and main loopers.
 */
package com.quavinia.prince.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.Uri;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavinia.prince.*;
import com.quavinia.prince.events.ResetEvent;
import com.quavinia.prince.storage.PreferenceStore;
import com.quavinia.prince.widget.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class MonitorServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The input folder is created in setUp; the output folder is left for the service to create.
     */
    private final File in = SDCARD.resolve("in").toFile(), out = SDCARD.resolve("out").toFile();
    /**
     * Volatile because the count may be bumped on whichever thread posts the event.
     */
    private volatile int resets;
    private MediaStoreRows media;

    @Subscribe
    public void on(ResetEvent event) {
        resets++;
    }

    @Before
    public void setUp() throws Exception {
        // Registered under the media store's own authority, so the service's queries and deletes
        // reach MediaStoreRows.
        media = Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        // Overlays are allowed so that a move can add its overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        in.mkdirs();
        FolderSettings.fromPaths(in.getPath(), out.getPath()).save();
    }

    private ServiceController<MonitorService> start() {
        // Each call builds a fresh service instance started with ACTION_START and startId 1.
        return Robolectric.buildService(MonitorService.class, new Intent("ACTION_START")).create().startCommand(0, 1);
    }

    /** Runs the worker and then the main looper, the clock moved past the media cleanup delay. */
    private void settle() {
        ShadowLooper worker = shadowOf(MainApplication.getInstance().getWorkerHandler().getLooper());
        worker.idle();
        // The first worker pass schedules delayed work. Moving the clock makes it due, so the
        // second pass runs it, and the main looper then applies UI changes.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        worker.idle();
        ShadowLooper.idleMainLooper();
    }

    private File shot(String name) throws Exception {
        File file = new File(in, name);
        // Fixed decoded bytes are written under the given name, replacing any earlier file.
        Files.write(file.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        return file;
    }

    private static FileObserver watcher(MonitorService service) throws Exception {
        // The watcher list is private, so it is read by reflection. The first entry watches the
        // input folder, and a rename or an empty list throws.
        java.lang.reflect.Field f = MonitorService.class.getDeclaredField("watchers");
        f.setAccessible(true);
        return ((List<FileObserver>) f.get(service)).get(0);
    }

    /** Writes an image into the input folder and sends the events the system's watcher gives. */
    private void written(MonitorService service, String name) throws Exception {
        shot(name);
        for (int event : new int[]{FileObserver.CREATE, FileObserver.MODIFY, FileObserver.CLOSE_WRITE})
            watcher(service).onEvent(event, name);
        settle();
    }

    /** A new media-store row for the file at path, as the system's scanner adds it. */
    private void rowAdded(String path) {
        // The provider's single row now points at the path, which the service reads back on its
        // next query.
        media.row = path;
        // Row id 7 is appended to the image URI, and query ignores the id.
        app.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), null);
        settle();
    }

    private List<View> overlays() {
        // The window manager shadow lists every view added as a window, which is where the overlay
        // goes.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void foregroundNotificationOpensOutputFolder() {
        MonitorService service = start().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The notification must use the "monitorService" channel, and that channel must have been
        // created.
        assertEquals("monitorService", n.getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("monitorService"));
        assertEquals(app.getString(R.string.notification_title), shadowOf(n).getContentTitle());
        assertEquals(app.getString(R.string.notification_content), shadowOf(n).getContentText());
        // Tapping the notification opens MainActivity with the output-folder action.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("action_open_output_folder", open.getAction());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void writtenImageIsMovedAndShownInOverlay() throws Exception {
        EventBus.getDefault().register(this);
        MonitorService service = start().get();
        written(service, "a.png");
        assertFalse(new File(in, "a.png").exists());
        assertTrue(new File(out, "a.png").exists());
        assertEquals(1, resets);
        // The row for the old path is deleted as the URI, the "_data=?" selection and the input
        // path, in the format that IMAGE_ROW builds.
        assertEquals(Arrays.asList(MediaStoreRows.IMAGE_ROW + new File(in, "a.png").getPath()), media.deleted);
        // The new path is handed to the media scanner so it is indexed again.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(out, "a.png").getPath()));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.contains("category=screenshot")));
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertTrue(overlay.isAttachedToWindow());
        // The overlay names the moved file and shows a thumbnail of it.
        assertEquals("a.png", ((TextView) overlay.findViewById(R.id.mover_file_name)).getText().toString());
        assertNotNull(((ImageView) overlay.findViewById(R.id.mover_thumbnail)).getDrawable());
    }

    @Test
    public void newMediaRowInInputFolderIsMoved() throws Exception {
        // The file exists before the service starts, so only the row notification can trigger its
        // move.
        File shot = shot("b.png");
        start();
        rowAdded(shot.getPath());
        assertTrue(new File(out, "b.png").exists());
    }

    @Test
    public void mediaRowsOutsideInputAreLeftAndRowsOfMissingFilesDropped() throws Exception {
        start();
        File other = SDCARD.resolve("o.png").toFile();
        Files.write(other.toPath(), new byte[1]);
        rowAdded(other.getPath());
        // A row outside the input folder leaves both the file and the media store alone.
        assertTrue(other.exists());
        assertTrue(media.deleted.isEmpty());
        rowAdded(new File(in, "gone.png").getPath());
        // A row whose file is missing is deleted, with media.row still holding that missing path.
        assertEquals(Arrays.asList(MediaStoreRows.IMAGE_ROW + media.row), media.deleted);
    }

    @Test
    public void failedMoveFallsBackToScreenshotFolder() throws Exception {
        // out is made a plain file, so creating out/x fails. The move then falls back to the
        // system screenshot folder and keeps the leading-dot name.
        Files.write(out.toPath(), new byte[0]);
        FolderSettings.fromPaths(in.getPath(), new File(out, "x").getPath()).save();
        written(start().get(), ".c.png");
        assertTrue(new File(StoragePaths.screenshotDir.toUri().getPath(), ".c.png").exists());
    }

    @Test
    public void overlayFollowsMovesAndOpensTheFile() throws Exception {
        MonitorService service = start().get();
        written(service, "a.png");
        written(service, "b.png");
        View overlay = overlays().get(0);
        // The second move updates the existing overlay rather than adding one.
        assertEquals("b.png", ((TextView) overlay.findViewById(R.id.mover_file_name)).getText().toString());
        // Closing removes the window without starting any activity, though its buttons still work
        // below.
        overlay.findViewById(R.id.mover_close).performClick();
        assertTrue(overlays().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        int[] ids = {R.id.mover_view, R.id.mover_draw, R.id.mover_crop, R.id.mover_share};
        String[] actions = {"ACTION_VIEW", "ACTION_DRAW", "ACTION_CROP", "ACTION_SHARE"};
        // Each button starts FolderViewerActivity with its own action and the moved file's URI.
        for (int i = 0; i < ids.length; i++) {
            overlay.findViewById(ids[i]).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(actions[i], open.getAction());
            assertEquals(Uri.fromFile(new File(out, "b.png")), open.getData());
            assertEquals(FolderViewerActivity.class.getName(), open.getComponent().getClassName());
        }
    }

    @Test
    public void serviceRunsOnlyWithBothFoldersAndFollowsSavedFolders() throws Exception {
        // An empty output path makes the service stop itself as soon as it starts.
        FolderSettings.fromPaths(in.getPath(), "").save();
        ServiceController<MonitorService> c = start();
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertFalse(MonitorService.isRunning());
        FolderSettings.fromPaths(in.getPath(), out.getPath()).save();
        c = start();
        assertTrue(MonitorService.isRunning());
        File sub = new File(in, "sub");
        sub.mkdirs();
        FolderSettings.fromPaths(sub.getPath(), out.getPath()).save();
        // Saving new folders while the service runs retargets the watcher; the check relies on the
        // observer's toString starting with its path and a space.
        assertTrue(watcher(c.get()).toString().startsWith(sub.getPath() + " "));
        MonitorService.stop(app);
        // The stop intent is delivered as a second start command. The service stops itself and
        // clears the boot-start flag.
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertFalse(AppComponent.getInstance().getPreferences().getFlag("toggle_boot_start_service", true));
        c.destroy();
        assertFalse(MonitorService.isRunning());
    }

    @Test
    public void bootAndUpdateRestartTheServiceUnderTheirFlags() {
        PreferenceStore store = AppComponent.getInstance().getPreferences();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED), update = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        store.setFlag("toggle_service_toggle", true);
        app.sendBroadcast(boot);
        app.sendBroadcast(update);
        ShadowLooper.idleMainLooper();
        // With only the service toggle set, neither boot nor update starts the service.
        assertNull(shadowOf(app).getNextStartedService());
        store.setFlag("toggle_boot_start_service", true);
        app.sendBroadcast(boot);
        ShadowLooper.idleMainLooper();
        // Setting the boot-start flag makes a boot broadcast start it.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        store.setFlag("toggle_boot_start_service", false);
        store.setFlag("toggle_show_privacy_dialog", false);
        app.sendBroadcast(update);
        ShadowLooper.idleMainLooper();
        // With the boot flag off, the privacy flag false and the toggle still set, an update
        // broadcast starts it.
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
