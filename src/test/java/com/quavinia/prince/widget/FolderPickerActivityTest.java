/*
 * Drives FolderPickerActivity, opened with EXTRA_TYPE 1 to pick the source folder or 2 to pick the
 * output folder. It browses, creates, toggles and selects folders, cancels, and handles an SD-card
 * root that needs granted tree access. Tests make folders under SDCARD, open the activity and read
 * its RecyclerView through rows. rows idles the main looper and joins each row's title, marking a
 * checked radio with a star. Docs answers the document calls for the SD card by making or deleting
 * folders under the static sd. Results are read back from the saved FolderSettings.
 */
package com.quavinia.prince.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.quavinia.prince.AppComponent;
import com.quavinia.prince.AppTestCase;
import com.quavinia.prince.R;
import com.quavinia.prince.events.ReloadEvent;
import com.quavinia.prince.widget.file.StorageRoot;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.time.Duration;

public class FolderPickerActivityTest extends AppTestCase {

    /**
     * Static because Robolectric creates the Docs provider, which reads it; the test sets it
     * before use.
     */
    private static File sd;
    private FolderPickerActivity activity;
    private RecyclerView list;
    /**
     * Counts reload events while the test is registered on the bus.
     */
    private int reloads;

    @Subscribe
    public void onReload(ReloadEvent event) {
        reloads++;
    }

    private void open(int type, String... dirs) {
        // Names are relative to SDCARD; a nested name such as "c/d" makes both levels.
        for (String dir : dirs) new File(SDCARD.toFile(), dir).mkdirs();
        activity = Robolectric.buildActivity(FolderPickerActivity.class,
                new Intent().putExtra("EXTRA_TYPE", type)).setup().get();
        list = activity.findViewById(R.id.recycle_view);
    }

    private String rows() {
        // Advances the main looper 60 ms of clock so posted list updates land before the rows are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView radio = list.getChildAt(i).findViewById(R.id.radio);
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText())
                    .append(radio != null && radio.getText().equals("\u25C9") ? "* " : " ");
        }
        return names.toString().trim();
    }

    private void click(int row, int id) {
        (id == 0 ? list.getChildAt(row) : list.getChildAt(row).findViewById(id)).performClick();
        rows();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        rows();
    }

    private FolderSettings saved() {
        return AppComponent.getInstance().getPreferences().loadMonitorData();
    }

    @Test
    public void browsesCreatesTogglesAndSelects() {
        FolderSettings.fromPaths(SDCARD + "/In", "").save();
        EventBus.getDefault().register(this);
        open(2, "In", "b", "A", "c/d", ".hidden", "Android", "DCIM");
        // At first only the storage roots are listed.
        assertEquals("Internal storage", rows());
        click(0, 0);
        // .hidden, Android, DCIM and the saved input In are left out of the output picker, and
        // names are ordered without regard to case.
        assertEquals("A b c", rows());
        click(2, 0);
        assertEquals("d", rows());
        assertEquals("Internal storage/c", ((TextView) activity.findViewById(R.id.path)).getText());
        // Back returns from c to its parent listing.
        activity.onBackPressed();
        assertEquals("A b c", rows());

        click(R.id.create_directory);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edit_text);
        // The create button is enabled only while the name is non-empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("New");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        name.setText("New");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("A b c New", rows());

        // A second click on the same radio clears it, and select is then not clickable.
        click(3, R.id.radio);
        assertEquals("A b c New*", rows());
        click(3, R.id.radio);
        assertEquals("A b c New", rows());
        assertFalse(activity.findViewById(R.id.select).isClickable());
        click(3, R.id.radio);
        // Selecting saves the output folder, posts one reload and logs a settings_folder analytics
        // event.
        click(R.id.select);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(new File(SDCARD.toFile(), "New").getPath(), saved().outputDir.toUri().getPath());
        assertEquals(1, reloads);
        assertTrue(ShadowLog.getLogsForTag("Analytics").get(0).msg.contains("settings_folder"));
    }

    @Test
    public void sourcePickerShowsDcimHidesOutputAndCancels() {
        // With Out saved as the output, the source picker hides Out but lists DCIM.
        FolderSettings.fromPaths("", SDCARD + "/Out").save();
        open(1, "Out", "DCIM", "x");
        click(0, 0);
        assertEquals("DCIM x", rows());
        click(0, R.id.radio);
        click(R.id.cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel saves nothing, so the empty input path saved above loads back as null.
        assertNull(saved().inputDir);
    }

    public static class Docs extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle in) {
            // The method name is ignored; a missing display name means delete, and a present one
            // means create.
            Uri uri = in.getParcelable("uri");
            String name = in.getString("_display_name");
            Bundle out = new Bundle();
            if (name == null) {
                // The document id is taken as a path under sd.
                new File(sd, DocumentsContract.getDocumentId(uri)).delete();
            } else if (new File(sd, name).mkdir()) {
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, name));
            }
            return out;
        }
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void rootWithoutDirectAccessAsksForAccessAndStoresTree() {
        sd = new File(SDCARD.toFile(), "sd");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD card", android.os.Process.myUserHandle(), "mounted")
                        .setIsPrimary(false).setIsRemovable(true).build());
        // The SD root goes first in the roots list, marked without direct access, so picking under
        // it needs a tree grant.
        StoragePaths.getStorageRoots().add(0, new StorageRoot(sd, "SD card", false));
        Robolectric.setupContentProvider(Docs.class, "docs");
        open(2, "sd/Pics");
        // The SD root is listed before internal storage.
        assertEquals("SD card Internal storage", rows());
        click(0, 0);
        click(0, R.id.radio);
        click(R.id.select);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Selecting under a root without direct access asks for directory access instead of saving
        // at once.
        assertEquals("android.os.storage.action.OPEN_EXTERNAL_DIRECTORY", ask.getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri("docs", "sd");
        // The result carries a tree URI for the docs authority with read and write grants.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The granted tree is stored keyed by the SD card's path.
        assertEquals(tree, AppComponent.getInstance().getPreferences().getPermission(sd.getPath()));
        assertEquals(new File(sd, "Pics").getPath(), saved().outputDir.toUri().getPath());
        // Afterwards sd holds exactly Pics, so no folder made through Docs remains.
        assertArrayEquals(new String[]{"Pics"}, sd.list());
    }
}
