/*
 * Robolectric tests that drive FolderViewerActivity end to end over real image files written into
 * an "Out" folder on the test storage: the browse grid with its empty row and reloads, the
 * full-screen preview and its swipes, multi-select delete, the draw and crop editors that save an
 * "_edited" copy beside the original, sharing, and the shortcut menu. Each test first writes
 * solid-colour pictures with image(), then calls open() to build and resume the activity, which
 * fills the controller and activity fields that every view helper reads. Loading, thumbnails and
 * saving finish on other threads, so tests wait with until(), which pumps the main looper between
 * short sleeps, rather than asserting right after a click.
 */
package com.quavinia.prince.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.quavinia.prince.AppTestCase;
import com.quavinia.prince.MediaStoreRows;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;
import com.quavinia.prince.events.ResetEvent;
import com.quavinia.prince.shortcut.ShortcutFolderViewerActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.*;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes bitmaps hold real pixels, so compress, decode and getPixel give the
 * colours the assertions compare.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderViewerActivityTest extends AppTestCase {

    /**
     * Folder every test writes into and browses; image() creates it on first use, and the shortcut
     * test creates it empty with mkdirs.
     */
    private final File dir = new File(SDCARD.toFile(), "Out");
    /**
     * Set by open(); the view helpers read activity, so open() must run before any of them.
     */
    private ActivityController<FolderViewerActivity> controller;
    private FolderViewerActivity activity;

    /**
     * Writes a w by h picture of one solid colour into dir; a name ending in ".png" is saved as
     * PNG, any other as JPEG at quality 100, and as JPEG is lossy the exact colour checks below
     * are made on PNG files only.
     */
    private File image(String name, int w, int h, int color) throws Exception {
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return f;
    }

    private static Bitmap decode(File f) throws Exception {
        // BitmapFactory gives null when the bytes do not decode.
        try (InputStream in = new FileInputStream(f)) { return BitmapFactory.decodeStream(in); }
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when open returns.
        controller = Robolectric.buildActivity(FolderViewerActivity.class, intent).setup();
        activity = controller.get();
    }

    private void open(String action, File target) {
        // The action is the literal string the test passes, such as "ACTION_CROP", and the target
        // goes in as a file: Uri.
        open(new Intent(action, Uri.fromFile(target), MainApplication.getInstance(), FolderViewerActivity.class));
    }

    // Runs the main looper (clock included) while the loader and worker threads finish.
    private void until(BooleanSupplier done) throws Exception {
        // At most 400 rounds: each advances the main looper's clock by 50 ms and stops as soon as
        // the condition holds, otherwise sleeps 20 ms of real time for the other threads, so a
        // wait gives up after about 8 s of sleeping and 20 s of looper time.
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) break;
            Thread.sleep(20);
        }
        // Fails the test when the condition never became true within those rounds.
        assertTrue(done.getAsBoolean());
        // A further 500 ms of looper time lets delayed main-thread work due soon after the
        // condition turned true run before the caller's next assertion.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /**
     * The return type is inferred from the caller, so a wrong expected type fails with
     * ClassCastException at the call site.
     */
    private <T extends View> T view(int id) { return activity.findViewById(id); }

    private boolean shown(int id) { return view(id).getVisibility() == View.VISIBLE; }

    private void click(int id) { view(id).performClick(); }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private RecyclerView grid() { return view(R.id.recycle_view); }

    /**
     * Needs a laid-out position: findViewHolderForAdapterPosition returns null otherwise, and this
     * line then throws NullPointerException.
     */
    private View cell(int position) { return grid().findViewHolderForAdapterPosition(position).itemView; }

    private static int pixel(View v) {
        // Samples pixel (5, 5), which assumes a BitmapDrawable at least 6 pixels on each side; the
        // pictures are one solid colour, so any pixel stands for the whole.
        return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getPixel(5, 5);
    }

    private String names() {
        String s = "";
        // Joins the adapter's file names in adapter order, e.g. "c.jpg a.png"; with no data it
        // gives "".
        for (FileChoice c : ((FolderViewerAdapter) grid().getAdapter()).getData()) s += c.location.getName() + " ";
        return s.trim();
    }

    private void menu(int item) {
        // Opens the toolbar popup by a click, then calls its item listener directly with the
        // chosen item instead of tapping a menu row.
        click(R.id.toolbar_browse_menu);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static void drag(View v, float x1, float y1, float x2, float y2) {
        // Down, one move to the midpoint, then up, 10 ms apart and in v's own coordinates;
        // dispatching to v directly bypasses any parent's interception.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Drags the crop rectangle's corner at bitmap point (x1, y1) to (x2, y2), as the user does. */
    private void dragCrop(float x1, float y1, float x2, float y2) {
        ImageView crop = view(R.id.toolbar_crop_content);
        // mapPoints turns both points from picture pixels into view coordinates through the image
        // matrix, so the touch lands on the intended corner whatever the scaling.
        float[] p = {x1, y1, x2, y2};
        crop.getImageMatrix().mapPoints(p);
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, p[2], p[3], 0));
    }

    private static void assertColor(int expected, int actual) {
        // Compares each 8-bit channel of the two ARGB ints within 2, e.g. an expected red channel
        // of 0xea accepts 232 to 236, absorbing rounding from blending and encoding.
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(expected >>> shift & 0xff, actual >>> shift & 0xff, 2);
    }

    /**
     * Browsing: the grid leaves out the dot-file and the text file, shows its empty row, then
     * picks up new pictures on a ResetEvent and again on pause and resume.
     */
    @Test
    public void browseShowsReadableImagesAndReloads() throws Exception {
        image(".hidden.png", 20, 20, Color.RED);
        new File(dir, "notes.txt").createNewFile();
        // start() only launches an intent, so the test takes that started intent from the
        // application's shadow and builds the activity from it.
        FolderViewerActivity.start(MainApplication.getInstance(), Uri.fromFile(dir), "test");
        open(shadowOf(MainApplication.getInstance()).getNextStartedActivity());
        assertEquals("Internal storage/Out", text(R.id.toolbar_browse_path));
        // With only a dot-file and a text file present, cell 0 is the empty row, whose first child
        // holds the message.
        assertEquals("No images in this folder", ((TextView) ((ViewGroup) cell(0)).getChildAt(0)).getText().toString());

        image("a.png", 20, 20, Color.RED);
        image("c.jpg", 20, 20, Color.BLUE);
        EventBus.getDefault().post(new ResetEvent());
        // Waits for both files to be listed, c.jpg first, and for the thumbnail of a.png at
        // position 1 to show red.
        until(() -> names().equals("c.jpg a.png") && pixel(cell(1).findViewById(R.id.thumbnail)) == Color.RED);
        assertEquals(3, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());

        image("b.png", 20, 20, Color.GREEN);
        // b.png was added without a ResetEvent, so only the pause and resume can have reloaded the
        // list.
        controller.pause().resume();
        assertEquals("c.jpg b.png a.png", names());
    }

    /**
     * Preview: b.png opens from the grid, next moves to a.png, the last item, and swipes on the
     * edit area or on the picture step back and forth.
     */
    @Test
    public void previewMovesThroughNeighbours() throws Exception {
        image("a.png", 40, 40, Color.RED);
        image("b.png", 40, 40, Color.GREEN);
        image("c.png", 40, 40, Color.BLUE);
        open("ACTION_BROWSE", dir);
        // Position 1 is b.png, as the grid lists c, b, a.
        cell(1).performClick();
        View content = view(R.id.toolbar_view_content);
        until(() -> shown(R.id.toolbar_view) && pixel(content) == Color.GREEN);
        assertEquals("b.png", text(R.id.toolbar_view_file));
        click(R.id.toolbar_view_next);
        until(() -> text(R.id.toolbar_view_file).equals("a.png") && pixel(content) == Color.RED);
        // a.png is the last file, so the next button is hidden.
        assertFalse(shown(R.id.toolbar_view_next));
        // Through the parent, as a finger does: the picture follows the finger, then the fling flips it.
        ViewGroup area = view(R.id.edit_area);
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 160, 100, 0));
        // The picture follows the finger's whole displacement, 160 − 100 = 60 pixels.
        assertEquals(60, content.getX(), 0.5);
        // A fast move to 300 and release flings right, which flips to the previous file, b.png,
        // and puts the picture back at x 0.
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 300, 100, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 100, 0));
        until(() -> text(R.id.toolbar_view_file).equals("b.png"));
        assertEquals(0, content.getX(), 0);
        // A drag right on the picture goes to the previous file, c.png, which is first, so the
        // previous button hides; the drag left then returns to b.png.
        drag(content, 50, 100, 300, 100);
        until(() -> text(R.id.toolbar_view_file).equals("c.png") && pixel(content) == Color.BLUE);
        assertFalse(shown(R.id.toolbar_view_previous));
        drag(content, 300, 100, 50, 100);
        until(() -> text(R.id.toolbar_view_file).equals("b.png"));
        // Back from the preview returns to the grid toolbar and hides the edit area.
        activity.onBackPressed();
        assertTrue(shown(R.id.toolbar_browse));
        assertFalse(shown(R.id.edit_area));
    }

    /**
     * Delete: the long click starts selection with cell 0 selected, then a.png is selected and
     * c.png unselected, leaving one file to delete; afterwards select-all takes the remaining two.
     */
    @Test
    public void selectionDeletesChosenFiles() throws Exception {
        File a = image("a.png", 20, 20, Color.RED);
        File b = image("b.png", 20, 20, Color.GREEN);
        image("c.png", 20, 20, Color.BLUE);
        // Registers MediaStoreRows under the "media" authority; the test reads its deleted list to
        // see which media rows were removed.
        MediaStoreRows media = Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        open("ACTION_BROWSE", dir);
        cell(0).performLongClick();
        until(() -> shown(R.id.toolbar_delete) && cell(0).findViewById(R.id.select).getVisibility() == View.VISIBLE);
        cell(2).performClick();
        cell(0).performClick();
        assertEquals("1 selected", text(R.id.toolbar_delete_message));
        click(R.id.toolbar_delete_delete);
        until(() -> shown(R.id.toolbar_browse) && names().equals("c.png b.png") && media.deleted.size() == 1);
        assertFalse(a.exists());
        // The removed row is the image row for a's path, recorded as IMAGE_ROW followed by the
        // path.
        assertEquals(MediaStoreRows.IMAGE_ROW + a.getPath(), media.deleted.get(0));

        menu(R.id.menu_select);
        click(R.id.toolbar_delete_select_all);
        assertEquals("2 selected", text(R.id.toolbar_delete_message));
        click(R.id.toolbar_delete_delete);
        until(() -> shown(R.id.toolbar_browse) && names().isEmpty());
        assertFalse(b.exists());
    }

    /**
     * Draw: three horizontal strokes over a white 400 × 400 picture, with the starting tool, the
     * arrow and the pen; undo drops the pen stroke before done saves d_edited.png.
     */
    @Test
    public void drawWritesStrokesOverEditedCopy() throws Exception {
        File d = image("d.png", 400, 400, Color.WHITE);
        open("ACTION_VIEW", d);
        until(() -> shown(R.id.toolbar_view));
        click(R.id.toolbar_view_draw);
        until(() -> shown(R.id.toolbar_draw));
        View canvas = view(R.id.toolbar_draw_content);
        // Strokes are placed at a quarter, half and three quarters of the canvas height, which the
        // checks below find near rows 100, 200 and 300 of the picture.
        float w = canvas.getWidth(), h = canvas.getHeight();
        drag(canvas, w / 10, h / 4, w * 0.9f, h / 4);
        click(R.id.toolbar_draw_arrow);
        drag(canvas, w / 10, h / 2, w * 0.9f, h / 2);
        click(R.id.toolbar_draw_pen);
        drag(canvas, w / 10, h * 3 / 4, w * 0.9f, h * 3 / 4);
        click(R.id.toolbar_draw_undo);
        click(R.id.toolbar_draw_done);
        File edited = new File(dir, "d_edited.png");
        until(() -> edited.exists() && shown(R.id.toolbar_view));
        Bitmap out = decode(edited);
        int red80 = 0xffea605d; // #e53935 at 80 % over white
        // Rows 98 and 101 lie on the first stroke while row 95 is clear of it, bounding the
        // stroke's thickness.
        assertColor(red80, out.getPixel(200, 98));
        assertColor(red80, out.getPixel(200, 101));
        assertColor(Color.WHITE, out.getPixel(200, 95));
        assertColor(red80, out.getPixel(200, 200));
        assertColor(red80, out.getPixel(352, 195)); // arrow head
        // Row 300 stays white because the pen stroke there was undone, and the original file keeps
        // its white.
        assertColor(Color.WHITE, out.getPixel(200, 300));
        assertColor(Color.WHITE, decode(d).getPixel(200, 100));
    }

    @Test
    public void cropWritesCroppedPictureOverEditedCopy() throws Exception {
        File e = image("e.jpg", 200, 100, Color.RED);
        open("ACTION_CROP", e);
        until(() -> shown(R.id.toolbar_crop));
        // Top-left corner to (50, 20) and bottom-right to (150, 70) leave a 100 × 50 region, while
        // the 200 × 100 original is kept.
        dragCrop(0, 0, 50, 20);
        dragCrop(200, 100, 150, 70);
        click(R.id.toolbar_crop_done);
        File edited = new File(dir, "e_edited.jpg");
        until(() -> edited.exists() && shown(R.id.toolbar_view));
        Bitmap out = decode(edited);
        assertEquals(100, out.getWidth());
        assertEquals(50, out.getHeight());
        assertEquals(200, decode(e).getWidth());

        // The neighbour opened after a save gets its own edited copy too.
        click(R.id.toolbar_view_next);
        until(() -> text(R.id.toolbar_view_file).equals("e.jpg"));
        click(R.id.toolbar_view_crop);
        until(() -> shown(R.id.toolbar_crop));
        // Only the bottom-right corner moves, to (100, 50), so e_edited.jpg is again 100 wide
        // while e.jpg keeps its 200.
        dragCrop(200, 100, 100, 50);
        click(R.id.toolbar_crop_done);
        until(() -> shown(R.id.toolbar_view));
        assertEquals(200, decode(e).getWidth());
        assertEquals(100, decode(edited).getWidth());
    }

    /**
     * Share: the chooser wraps an ACTION_SEND with a content Uri from the app's file provider,
     * which serves the picture as ".image.png" with the original's size in bytes.
     */
    @Test
    public void shareOpensChooserWithContentUri() throws Exception {
        File f = image("f.png", 30, 30, Color.BLUE);
        open("ACTION_SHARE", f);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quavinia.prince.fileProvider", uri.getAuthority());
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(".image.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(f.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Shortcut: the menu item pins a shortcut whose intent starts ShortcutFolderViewerActivity.
     */
    @Test
    public void menuRequestsPinnedShortcut() throws Exception {
        dir.mkdirs();
        open("ACTION_BROWSE", dir);
        menu(R.id.menu_create_shortcut);
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(ShortcutFolderViewerActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
    }

    /**
     * Chained editors: the crop to (100, 50) survives switching to draw and back, and share saves
     * g_edited.png before sharing.
     */
    @Test
    public void editorsChainIntoEachOtherAndShare() throws Exception {
        File g = image("g.png", 200, 100, Color.RED);
        open("ACTION_CROP", g);
        until(() -> shown(R.id.toolbar_crop));
        dragCrop(200, 100, 100, 50);
        click(R.id.toolbar_crop_draw);
        until(() -> shown(R.id.toolbar_draw));
        click(R.id.toolbar_draw_crop);
        until(() -> shown(R.id.toolbar_crop));
        click(R.id.toolbar_crop_share);
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File edited = new File(dir, "g_edited.png");
        assertEquals(100, decode(edited).getWidth());
        // The shared copy in Download/.image.png has the edited file's length, so what is shared
        // is the cropped copy, not g.png.
        assertEquals(edited.length(), new File(SDCARD.toFile(), "Download/.image.png").length());
    }
}
