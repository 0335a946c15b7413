/*
 * Foreground service that watches for new images through one FileWatcher and one MediaStore
 * content observer and hands them to ScreenshotMover or the mover overlay. start and stop send a
 * command intent and persist "toggle_service_toggle"; onStartCommand then either stops or rebuilds
 * both sources from the saved FolderSettings, stopping itself if nothing could be watched. Both
 * sources can report the same image, so pendingPaths and ignoredPaths, shared under the service's
 * monitor, let whichever source reports a URI first claim it. The instance registers on the
 * EventBus in onCreate to answer running checks and reload requests, and unregisters in onDestroy.
 */
package com.quavinia.prince.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import com.quavinia.prince.AppComponent;
import com.quavinia.prince.OverlayHelper;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.NotificationFactory;
import com.quavinia.prince.events.ReloadEvent;
import com.quavinia.prince.events.RunningCheckEvent;
import com.quavinia.prince.events.ServiceStateEvent;
import com.quavinia.prince.widget.FileMoverLayout;
import com.quavinia.prince.widget.FileWatcher;
import com.quavinia.prince.widget.FolderSettings;
import com.quavinia.prince.widget.MediaChangeObserver;
import com.quavinia.prince.widget.ScreenshotMover;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.ImageFile;

import java.util.ArrayList;
import java.util.HashSet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MonitorService extends Service implements MediaChangeObserver.ScreenshotListener, FileWatcher.ImageListener {

    /**
     * Each holds at most one element; null means not started, which is what startWatchers and
     * startObservers test before building.
     */
    private ArrayList<FileWatcher> watchers;
    private ArrayList<MediaChangeObserver> observers;

    /**
     * URIs first reported by the file watcher; onScreenshotAdded skips these. Cleared only in
     * stopWatchers.
     */
    private HashSet<String> pendingPaths = new HashSet<>();
    /**
     * URIs first reported by the media observer; onImageAdded and onImageChanged skip these.
     * Cleared only in stopObservers.
     */
    private HashSet<String> ignoredPaths = new HashSet<>();

    /**
     * Sets "toggle_service_toggle" right after sending the intent, whether or not monitoring then
     * starts; stopService does not clear it.
     */
    public static void start(Context context) {
        Intent intent = new Intent("ACTION_START", null, context, MonitorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        AppComponent.getInstance().getPreferences().setFlag("toggle_service_toggle", true);
    }

    /**
     * The stop request travels as a start command with action ACTION_STOP, so onStartCommand
     * handles it; the toggle is cleared at once.
     */
    public static void stop(Context context) {
        Intent intent = new Intent("ACTION_STOP", null, context, MonitorService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        AppComponent.getInstance().getPreferences().setFlag("toggle_service_toggle", false);
    }

    // A running instance answers the posted event synchronously.
    public static boolean isRunning() {
        RunningCheckEvent check = new RunningCheckEvent();
        EventBus.getDefault().post(check);
        // Stays false when no instance is registered, because only the subscriber below sets it.
        return check.running;
    }

    @Subscribe
    public void onEvent(RunningCheckEvent check) {
        check.running = true;
    }

    @Subscribe
    public void onEvent(ReloadEvent event) {
        // Rebuilds watchers from the saved settings; without folders the service stops, as on start.
        if (!startMonitoring()) stopService();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration lets isRunning and ReloadEvent reach this instance; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the action check for every command, stop included, because start and stop
        // both use startForegroundService on Android O and later, which requires the service to
        // call startForeground.
        startForeground(1, NotificationFactory.buildMonitorNotification());
        // A null intent, as on a sticky restart, is treated as a start.
        if (intent != null && TextUtils.equals(intent.getAction(), "ACTION_STOP")) {
            stopService();
        } else {
            if (startMonitoring()) {
                EventBus.getDefault().post(new ServiceStateEvent(true));
                AppComponent.getInstance().getPreferences().setFlag("toggle_boot_start_service", true);
            } else {
                stopService();
            }
        }
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }


    /**
     * Tears down first, since the start helpers do nothing while their lists are non-null; a
     * second call therefore rebuilds rather than stacking watchers. Returns true only if the
     * watcher list exists and is non-empty. Example: settings with an input but no output skip
     * both start helpers, watchers stays null after stopWatchers, and the result is false, so the
     * caller stops the service.
     */
    private boolean startMonitoring() {
        stopWatchers();
        stopObservers();
        FolderSettings source = AppComponent.getInstance().getPreferences().loadMonitorData();
        if (source.hasInput(true) && source.hasOutput(false)) {
            startWatchers(source);
            startObservers(source);
        }
        return watchers != null && !watchers.isEmpty();
    }

    private void stopService() {
        // Clearing this flag keeps BootReceiver from restarting the service; stopForeground(true)
        // also removes the notification.
        AppComponent.getInstance().getPreferences().setFlag("toggle_boot_start_service", false);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering first means no RunningCheckEvent reaches this instance while it shuts
        // down, so isRunning already answers false when the false state event goes out.
        EventBus.getDefault().unregister(this);
        stopWatchers();
        stopObservers();
        EventBus.getDefault().post(new ServiceStateEvent(false));
    }

    private void startWatchers(FolderSettings source) {
        // Guarded by the service's monitor, like every access to the lists and path sets, since
        // the watcher and observer callbacks share them.
        synchronized (this) {
            if (watchers == null) {
                watchers = new ArrayList<>();
                watchers.add(new FileWatcher(source, this));
                for (FileWatcher f : watchers) {
                    f.startWatching();
                }
            }
        }
    }

    private void stopWatchers() {
        synchronized (this) {
            if (watchers != null) {
                for (FileWatcher f : watchers) {
                    f.stopWatching();
                }
                watchers.clear();
                watchers = null;
                // Forgets the watcher's claims so a rebuilt watcher starts with no record of
                // earlier reports.
                pendingPaths.clear();
            }
        }
    }

    private void startObservers(FolderSettings source) {
        synchronized (this) {
            if (observers == null) {
                observers = new ArrayList<>();
                observers.add(new MediaChangeObserver(source, this));
                for (MediaChangeObserver f : observers) {
                    // Each observer watches the external images table, including descendant URIs.
                    getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, f);
                }
            }
        }
    }

    private void stopObservers() {
        synchronized (this) {
            if (observers != null) {
                for (MediaChangeObserver f : observers) {
                    getContentResolver().unregisterContentObserver(f);
                }
                observers.clear();
                observers = null;
                ignoredPaths.clear();
            }
        }
    }


    @Override
    public void onImageAdded(ImageFile file, Folder folder) {
        // Only the check-and-record step is locked; the overlay work below runs outside the
        // monitor.
        synchronized (this) {
            String path = file.toUri().toString();
            // Example: if the media observer already reported URI X, X is in ignoredPaths and this
            // report is dropped; otherwise X is recorded so a later onScreenshotAdded for X
            // returns early.
            if (ignoredPaths.contains(path)) {
                return;
            }
            pendingPaths.add(path);
        }
        // A new image only surfaces the mover overlay while the application reports itself paused,
        // and nothing is moved here: a new overlay is prepared then refreshed, an existing one
        // only refreshed.
        if (MainApplication.getInstance().getPaused()) {
            OverlayHelper.addOverlay(FileMoverLayout.getLayout(), FileMoverLayout.getParam(), new OverlayHelper.OverlayCallback<FileMoverLayout>() {
                @Override
                public void onAdded(FileMoverLayout container, WindowManager.LayoutParams params) {
                    container.prepare();
                    container.refresh();
                }

                @Override
                public void onAlreadyAdded(FileMoverLayout container, FileMoverLayout unused) {
                    container.refresh();
                }
            });
        }
    }

    @Override
    public void onImageChanged(ImageFile source, Folder folder) {
        synchronized (this) {
            String path = source.toUri().toString();
            if (ignoredPaths.contains(path)) {
                return;
            }
            pendingPaths.add(path);
        }
        // Unlike onImageAdded, a change report posts a ScreenshotMover straight to the
        // application's worker handler.
        MainApplication.getInstance().getWorkerHandler().post(new ScreenshotMover(source, folder));
    }

    @Override
    public void onScreenshotAdded(ImageFile file, Folder folder) {
        synchronized (this) {
            String path = file.toUri().toString();
            // Mirror of the watcher-side check: a URI the file watcher already claimed is skipped,
            // otherwise it is claimed here so later watcher reports for it are dropped.
            if (pendingPaths.contains(path)) {
                return;
            }
            ignoredPaths.add(path);
        }
        MainApplication.getInstance().getWorkerHandler().post(new ScreenshotMover(file, folder));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

}
