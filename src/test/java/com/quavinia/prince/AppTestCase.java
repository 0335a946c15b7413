package com.quavinia.prince;

import com.quavinia.prince.storage.DatabaseHelper;
import com.quavinia.prince.widget.StoragePaths;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Base of the tests: Robolectric keeps the app's static state between tests, so each test starts
 * with an emptied shared storage at one fixed path (the app's static paths are taken once), a new
 * database helper, new storage roots, a new event bus and no overlay on record.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final Path SDCARD = Paths.get("target", "sdcard").toAbsolutePath();

    @Before
    public void resetAppState() throws Exception {
        if (Files.exists(SDCARD)) {
            try (Stream<Path> paths = Files.walk(SDCARD)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(SDCARD);
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD);
        setStatic(ShadowEnvironment.class, "EXTERNAL_FILES_DIR", SDCARD);
        MainApplication.getInstance().getExternalFilesDir(null);
        DatabaseHelper.getInstance().close();
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(StoragePaths.class, "storageRoots", null);
        setStatic(EventBus.class, "defaultInstance", null);
        Field overlays = OverlayHelper.class.getDeclaredField("attachedViews");
        overlays.setAccessible(true);
        ((Map<?, ?>) overlays.get(null)).clear();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
