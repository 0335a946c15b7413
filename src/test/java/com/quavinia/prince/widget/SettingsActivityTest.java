/*
 * Robolectric tests of SettingsActivity's five-row list: the text each row shows, where a tap on
 * each row leads, and how a folder picker result updates the row and the dynamic shortcut. The
 * second test also checks that ShortcutFolderViewerActivity, started from that shortcut, forwards
 * to FolderViewerActivity for the saved folder and finishes. Rows are read by child index after
 * idling the main looper, and tap returns the activity a click started, or null.
 */
package com.quavinia.prince.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.quavinia.prince.AppComponent;
import com.quavinia.prince.AppTestCase;
import com.quavinia.prince.R;
import com.quavinia.prince.shortcut.ShortcutFolderViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class SettingsActivityTest extends AppTestCase {

    private SettingsActivity activity;
    private RecyclerView list;

    private void open() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        list = activity.findViewById(R.id.recycle_view);
    }

    private String text(int row, int id) {
        // Idles the main looper first so posted list updates are bound before the row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt takes the on-screen child index, which matches the row number only while the
        // list is unscrolled.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private Intent tap(int row) {
        list.getChildAt(row).performClick();
        // Null when the click started no activity, as for the version row.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsRowsAndRoutesTaps() {
        // Set before open so the version row shows "(licence check off)".
        AppComponent.getInstance().getPreferences().putBoolean("toggle_license_check", false);
        open();
        assertEquals(5, list.getChildCount());
        assertEquals("Input folder", text(0, R.id.title));
        assertEquals("Tap to set up", text(0, R.id.description));
        assertEquals("Internal storage/PrinceScreenshots", text(1, R.id.description));
        assertEquals("Terms and privacy policy", text(2, R.id.title));
        assertEquals("Contact us", text(3, R.id.title));
        assertEquals("1.4.180902 GENERIC RELEASE (licence check off)", text(4, R.id.description));

        for (int row = 0; row < 2; row++) {
            Intent picker = tap(row);
            assertEquals(FolderPickerActivity.class.getName(), picker.getComponent().getClassName());
            // Row 0 opens the picker with EXTRA_TYPE 1 and row 1 with 2.
            assertEquals(row + 1, picker.getIntExtra("EXTRA_TYPE", 0));
        }
        assertEquals("http://www.appmaker.example/redirect.php?action=pinsync&type=policy",
                tap(2).getDataString());
        Intent mail = tap(3);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support"));
        assertNull(tap(4));
    }

    @Test
    public void pickerResultRefreshesRowAndShortcut() {
        open();
        Intent picker = tap(1);
        File out = new File(SDCARD.toFile(), "Out");
        out.mkdir();
        // Instead of running the picker, the test saves settings with an empty first path and Out
        // as the second, then delivers RESULT_OK with no data, after which the row shows the saved
        // folder.
        FolderSettings.fromPaths("", out.getPath()).save();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals("Internal storage/Out", text(1, R.id.description));

        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        Intent shortcut = shortcuts.getDynamicShortcuts().get(0).getIntent();
        // For both shortcut actions, create alone starts FolderViewerActivity for Out with the
        // action as its "source" extra and finishes the shortcut activity.
        for (String action : new String[]{"action_dynamic_shortcut", "action_pinned_shortcut"}) {
            ActivityController<ShortcutFolderViewerActivity> viewer = Robolectric.buildActivity(
                    ShortcutFolderViewerActivity.class, new Intent(shortcut).setAction(action)).create();
            Intent opened = shadowOf(viewer.get()).getNextStartedActivity();
            assertEquals(FolderViewerActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(Uri.fromFile(out), opened.getData());
            assertEquals(action, opened.getStringExtra("source"));
            assertTrue(viewer.get().isFinishing());
        }

        // With the folder gone, the next result removes the dynamic shortcut.
        out.delete();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
    }
}
