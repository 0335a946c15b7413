/*
 * Browses a folder of images in a three-column grid, previews one image and lets the user draw on
 * it, crop it, share it or delete selected files. The int field mode picks which toolbar and
 * content views are visible: setMode hides them all, then shows the set for the new mode. Slow
 * work (deleting, saving edits, copying for sharing) runs on the application's worker handler and
 * posts its result to the main handler. While it runs, busy is true, so back presses are ignored,
 * and a loading view is shown. Edits are written to temporary files first and then moved over
 * currentFile, after applyPendingChanges has switched currentFile to a copy of the selected file.
 */
package com.quavinia.prince.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.clans.fab.FloatingActionMenu;
import com.quavinia.prince.Logger;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;
import com.quavinia.prince.UiUtils;
import com.quavinia.prince.analytics.AnalyticsTracker;
import com.quavinia.prince.events.ResetEvent;
import com.quavinia.prince.widget.file.Folder;
import com.quavinia.prince.widget.file.ImageFile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FolderViewerActivity extends AppCompatActivity {

  /**
   * The field mode starts at 0, which matches none of these constants, so the first showBrowser
   * call does not return early and really switches the layout to browse mode.
   */
  private static final int MODE_BROWSE = 1;
  private static final int MODE_BROWSE_SELECTION = 2;
  private static final int MODE_VIEW = 3;
  private static final int MODE_DRAW = 4;
  private static final int MODE_CROP = 5;

  /**
   * Both handlers come from the application object in onCreate: the worker one runs file work off
   * the UI thread, and the main one brings results back so views are only touched on the UI
   * thread.
   */
  private Handler backgroundHandler, mainHandler;

  private FolderViewerAdapter adapter;

  private View toolbarBrowse, toolbarDelete, toolbarView, toolbarCrop, toolbarDraw;
  private View previousButton, nextButton;
  private TextView fileNameView, selectedMessageView;
  private View loadingView, editArea;

  private FolderViewerContentImageView contentImage;
  private CanvasView canvasView;
  private FloatingActionMenu drawMenu;
  private CropImageView cropView;

  private Folder rootFile;
  /**
   * paused becomes true at the first onPause and is never reset. pendingUpdate is set whenever a
   * new current file is chosen and cleared only once applyPendingChanges has made its copy. busy
   * covers a load, save, share or animation in progress.
   */
  private boolean paused, pendingUpdate, busy;
  private int mode;
  private ImageFile currentFile;

  /**
   * Runs on the main thread for each ResetEvent and reloads the grid from rootFile.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(ResetEvent event) {
    refreshAdapter();
  }

  /**
   * Builds an intent with the custom action string "ACTION_BROWSE", which loadTarget matches only
   * for its analytics event. FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context
   * that is not itself an activity.
   */
  public static void start(Context context, Uri target, String source) {
    final Intent intent = new Intent("ACTION_BROWSE", target, context, FolderViewerActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("source", source);
    UiUtils.startActivitySafely(context, intent);
  }

  /**
   * Binds every toolbar button to the mode it belongs to and builds the grid adapter. Only then
   * does it call loadTarget, because loadTarget reaches showBrowser, which needs the adapter and
   * the views already found here.
   */
  @Override
  @SuppressLint("ClickableViewAccessibility")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_folder_viewer);
    UiUtils.setTransparentStatusBar(this);

    toolbarBrowse = findViewById(R.id.toolbar_browse);
    findViewById(R.id.toolbar_browse_menu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View anchor) {
        final PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenuInflater().inflate(R.menu.folder_viewer_menu, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
              case R.id.menu_create_shortcut:
                UiUtils.requestPinnedShortcut(FolderViewerActivity.this);
                break;
              case R.id.menu_select:
                // Passes no item, unlike the long-press path below, which passes the item that was
                // pressed.
                startSelection(null);
                break;
            }
            return true;
          }
        });
        menu.show();
      }
    });

    toolbarDelete = findViewById(R.id.toolbar_delete);
    selectedMessageView = findViewById(R.id.toolbar_delete_message);

    findViewById(R.id.toolbar_delete_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) { onBackPressed(); }
    });

    findViewById(R.id.toolbar_delete_select_all).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        adapter.toggleSelectAll();
        adapter.notifyDataSetChanged();
        updateSelectionMessage();
      }
    });

    findViewById(R.id.toolbar_delete_delete).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // busy and the loading view are set on the UI thread before the delete is posted, so back
        // presses are ignored until the main-thread callback clears busy again.
        busy = true;
        showLoading();
        backgroundHandler.post(new Runnable() {
          @Override
          public void run() {
            // The deletion runs on the worker thread. The count it reports is not used; the
            // callback only hops back to the main thread to leave selection mode.
            adapter.removeSelected(new FolderViewerAdapter.SelectionCallback() {
              @Override
              public void onCount(int count) {
                mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    busy = false;
                    // Mode is still MODE_BROWSE_SELECTION here, so showBrowser does not return
                    // early: it turns off selection mode and reloads the grid without the deleted
                    // files.
                    showBrowser();
                    hideLoading();
                  }
                });
              }
            });
          }
        });
      }
    });

    toolbarView = findViewById(R.id.toolbar_view);
    fileNameView = findViewById(R.id.toolbar_view_file);

    findViewById(R.id.toolbar_view_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) { onBackPressed(); }
    });

    findViewById(R.id.toolbar_view_draw).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openDrawEditor();
        AnalyticsTracker.trackEvent("screenshot", "draw", "toolbar_view", 1L);
      }
    });

    findViewById(R.id.toolbar_view_crop).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openCropEditor();
        AnalyticsTracker.trackEvent("screenshot", "crop", "toolbar_view", 1L);
      }
    });

    findViewById(R.id.toolbar_view_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        shareFile();
        AnalyticsTracker.trackEvent("screenshot", "share", "toolbar_view", 1L);
      }
    });

    contentImage = findViewById(R.id.toolbar_view_content);
    contentImage.setSwipeListener(new FolderViewerContentImageView.SwipeListener() {
      @Override
      public void onSwipeNext() {
        // A swipe is acted on only when the matching arrow button is visible. setMode shows a
        // button only when a neighbour exists, and callOnClick runs the FileClickListener it
        // attached.
        if (nextButton.getVisibility() == View.VISIBLE)
          nextButton.callOnClick();
      }
      @Override
      public void onSwipePrevious() {
        if (previousButton.getVisibility() == View.VISIBLE)
          previousButton.callOnClick();
      }
    });

    toolbarDraw = findViewById(R.id.toolbar_draw);

    findViewById(R.id.toolbar_draw_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With nothing drawn, Done goes straight back to the preview without writing any file.
        if (canvasView.hasDrawing())
          saveDrawing(100);
        else
          showPreview(null);
      }
    });

    findViewById(R.id.toolbar_draw_crop).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The int passed to saveDrawing and saveCrop picks what follows a successful save: 101
        // opens the draw editor, 102 opens the cropper, 103 shares. Anything else, such as 100, or
        // any failure, reloads the browser and then shows the preview.
        saveDrawing(102);
        AnalyticsTracker.trackEvent("screenshot", "crop", "toolbar_draw", 1L);
      }
    });

    findViewById(R.id.toolbar_draw_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveDrawing(103);
        AnalyticsTracker.trackEvent("screenshot", "share", "toolbar_draw", 1L);
      }
    });

    canvasView = findViewById(R.id.toolbar_draw_content);
    canvasView.setPaintStrokeWidth(getResources().getDimension(R.dimen.paint_stroke_width));
    canvasView.setOpacity(80);

    drawMenu = findViewById(R.id.toolbar_draw_menu);
    drawMenu.setIconAnimated(false);
    drawMenu.setClosedOnTouchOutside(true);
    drawMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
      // Opening the menu shows a close icon. Closing it, including by a touch outside, reapplies
      // the canvas's current tool and colour, so the icon goes back to that tool.
      @Override
      public void onMenuToggle(boolean opened) {
        final ImageView icon = drawMenu.getMenuIconView();
        if (opened)
          icon.setImageResource(R.drawable.ic_drawer_close);
        else
          setDrawTool(canvasView.getDrawer(), canvasView.getPaintStrokeColor());
      }
    });

    findViewById(R.id.toolbar_draw_undo).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) { canvasView.undo(); }
    });

    findViewById(R.id.toolbar_draw_pen).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setDrawTool(CanvasView.Drawer.PEN, canvasView.getPaintStrokeColor());
        drawMenu.close(true);
      }
    });

    findViewById(R.id.toolbar_draw_arrow).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        setDrawTool(CanvasView.Drawer.ARROW, canvasView.getPaintStrokeColor());
        drawMenu.close(true);
      }
    });

    toolbarCrop = findViewById(R.id.toolbar_crop);

    findViewById(R.id.toolbar_crop_done).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // 100 matches neither 101 nor 103 in saveCrop's notifyResult, so the crop is saved and the
        // user lands back on the preview.
        saveCrop(100);
      }
    });

    findViewById(R.id.toolbar_crop_draw).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveCrop(101);
        AnalyticsTracker.trackEvent("screenshot", "draw", "toolbar_crop", 1L);
      }
    });

    findViewById(R.id.toolbar_crop_share).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveCrop(103);
        AnalyticsTracker.trackEvent("screenshot", "share", "toolbar_crop", 1L);
      }
    });

    cropView = findViewById(R.id.toolbar_crop_content);

    previousButton = findViewById(R.id.toolbar_view_previous);
    nextButton = findViewById(R.id.toolbar_view_next);

    loadingView = findViewById(R.id.loading);
    editArea = findViewById(R.id.edit_area);

    backgroundHandler = MainApplication.getInstance().getWorkerHandler();
    mainHandler = MainApplication.getInstance().getMainHandler();

    adapter = new FolderViewerAdapter();
    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The listener's own parameter is also named adapter, so the activity's typed adapter
        // field is reached through the qualified FolderViewerActivity.this.
        final FileChoice choice = FolderViewerActivity.this.adapter.getItem(position);
        if (FolderViewerActivity.this.adapter.isSelectionMode()) {
          FolderViewerActivity.this.adapter.toggleSelection(choice);
          FolderViewerActivity.this.adapter.notifyItemChanged(position);
          updateSelectionMessage();
        } else if (choice.type == FileChoice.TYPE_LOCAL_FILE) {
          setCurrentFile((ImageFile) choice.location);
          showPreview(view.findViewById(R.id.thumbnail));
        }
      }
    });
    adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
        startSelection(FolderViewerActivity.this.adapter.getItem(position));
        return true;
      }
    });

    final RecyclerView recycleView = findViewById(R.id.recycle_view);
    recycleView.setLayoutManager(new GridLayoutManager(this, 3));
    recycleView.setAdapter(adapter);
    adapter.setEmptyView(getLayoutInflater().inflate(R.layout.folder_viewer_empty, null));
    adapter.bindToRecyclerView(recycleView);

    EventBus.getDefault().register(this);

    loadTarget();
  }

  /**
   * setIntent must run before loadTarget, because loadTarget reads its data and action from
   * getIntent().
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    loadTarget();
  }

  /**
   * Resolves the intent's path to a folder for the grid: a directory is used as is, a file is
   * replaced by its parent folder. The activity finishes if there is no URI, the path does not
   * exist or no parent folder is found. For a file target, that file becomes current and the
   * action decides what opens: ACTION_VIEW previews it, ACTION_DRAW and ACTION_CROP open an
   * editor, and ACTION_SHARE previews it and then starts sharing.
   */
  private void loadTarget() {
    final Uri target = getIntent().getData();
    if (target == null) {
      finish();
      return;
    }

    final File file = new File(target.getPath());
    if (! file.exists()) {
      finish();
      return;
    }

    if (file.isDirectory())
      rootFile = new Folder(file);
    else
      rootFile = new ImageFile(file).getParentFolder();

    if (rootFile == null) {
      finish();
      return;
    }

    showBrowser();
    ((TextView) findViewById(R.id.toolbar_browse_path)).setText(rootFile.getFullPath());

    // String.valueOf turns a null action into the text "null", so the switch statements below
    // cannot throw on a missing action; they just match no case.
    String action = String.valueOf(getIntent().getAction());

    if (file.isFile()) {
      setCurrentFile(new ImageFile(file));

      switch (action) {
        case "ACTION_VIEW":
          showPreview(null);
          break;
        case "ACTION_DRAW":
          openDrawEditor();
          break;
        case "ACTION_CROP":
          openCropEditor();
          break;
        case "ACTION_SHARE":
          showPreview(null);
          shareFile();
          break;
      }
    }

    switch (action) {
      case "ACTION_BROWSE":
        AnalyticsTracker.trackEvent("browser", "display", getIntent().getStringExtra("source"), 1L);
        break;
    }
  }

  private void refreshAdapter() { adapter.loadDirectory(rootFile); }
  private void updateSelectionMessage() {
    // The count is converted to a String before it is passed as the format argument.
    selectedMessageView.setText(getString(R.string.selected_message, "" + adapter.getSelectedCount()));
  }

  /**
   * paused is false until the first onPause, so the first resume after onCreate does not reload
   * what loadTarget has just loaded. On later resumes, a current file that no longer exists sends
   * the user back to the browser; otherwise the grid is reloaded.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (paused) {
      if (currentFile != null && ! currentFile.exists())
        showBrowser();
      else
        refreshAdapter();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Ignored while busy so an operation in progress cannot be interrupted. Otherwise it steps back
   * one level: selection and preview return to the browser, draw and crop return to the preview,
   * and browse mode falls through to the default back action.
   */
  @Override
  public void onBackPressed() {
    if (busy)
      return;

    switch (mode) {
      case MODE_BROWSE_SELECTION:
        showBrowser(); break;
      case MODE_VIEW:
        showBrowser();
        break;
      case MODE_DRAW: showPreview(null); break;
      case MODE_CROP: showPreview(null); break;
      default:
        super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  /* Helper Methods */

  private void loadImage(final ImageLoadingListener listener, boolean fadeIn) {
    // Shows currentFile in contentImage with memory and disk caching off, so each call decodes the
    // file again; this matters after an edit has overwritten it. The null placeholders leave the
    // view empty while loading or after a failure. fadeIn picks a 200 ms fade over an instant
    // display.
    ImageLoader.getInstance().displayImage(currentFile.getDecodedPath(), contentImage,
        new DisplayImageOptions.Builder()
            .showImageOnFail(null)
            .showImageOnLoading((Drawable) null)
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .displayer(fadeIn ? new FadeInBitmapDisplayer(200) : new SimpleBitmapDisplayer())
            .build(),
        listener);
  }

  private void showBrowser() {
    // A no-op when already browsing; otherwise it leaves selection mode, reloads the grid and
    // switches the layout.
    if (MODE_BROWSE == mode) return;
    adapter.setSelectionMode(false);
    refreshAdapter();
    setMode(MODE_BROWSE);
  }

  private void startSelection(FileChoice selected) {
    // Turns on selection mode and toggles the given item, so a long press starts with that item
    // selected. It then refreshes the count text and the grid before showing the delete toolbar.
    if (MODE_BROWSE_SELECTION == mode) return;
    adapter.setSelectionMode(true);
    adapter.toggleSelection(selected);
    updateSelectionMessage();
    refreshAdapter();
    setMode(MODE_BROWSE_SELECTION);
  }

  private void setCurrentFile(ImageFile file) {
    // pendingUpdate marks that this file has not yet been copied aside by applyPendingChanges, so
    // the next saved edit copies it first.
    currentFile = file;
    pendingUpdate = true;
  }

  /**
   * With an anchor, the loaded image zooms out from that view's on-screen position. Without one,
   * the image fades in, because loadImage is called with fadeIn set to anchor == null. busy stays
   * true from the start of loading until the mode switch or the end of the animation.
   */
  private void showPreview(final View anchor) {
    if (currentFile == null) return;

    loadImage(new ImageLoadingListener() {
      // loading started
      @Override
      public void onLoadingStarted(String imageUri, View view) { busy = true; }
      // loading failed
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) { onResult(false, false); }
      // loading complete
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { onResult(true, anchor != null); }
      // loading cancelled
      @Override
      public void onLoadingCancelled(String imageUri, View view) { onResult(false, false); }

      // Success without an anchor switches to preview mode at once. Success with an anchor posts
      // the zoom to the main thread. Failure or cancel clears busy and returns to the browser.
      private void onResult(boolean success, boolean animate) {
        if (success)
          if (animate) mainHandler.post(new Runnable() { @Override public void run() { runAnimation(); } });
          else { setMode(MODE_VIEW); busy = false; }
        else { busy = false; showBrowser(); }
      }
      // Moves both rectangles into the edit area's frame by subtracting its global offset. It then
      // picks a scale that fits the whole edit area inside the thumbnail by the side that limits
      // it, and grows the anchor rectangle on the other side so its aspect matches the area.
      // Example: area 1000x2000 and thumbnail 300x300 give 0.5 > 1 false, so scale = 300/1000 =
      // 0.3 and delta = (2000*0.3 - 300)/2 = 150. The anchor's top and bottom each move out 150 to
      // a height of 600, which is 2000*0.3.
      private void runAnimation() {
        Rect anchorRect = new Rect();
        Rect areaRect = new Rect();
        Point offset = new Point();
        anchor.getGlobalVisibleRect(anchorRect);
        findViewById(R.id.edit_area).getGlobalVisibleRect(areaRect, offset);
        anchorRect.offset(-offset.x, -offset.y);
        areaRect.offset(-offset.x, -offset.y);

        final float scale;
        if ((float) areaRect.width() / areaRect.height() > (float) anchorRect.width() / anchorRect.height()) {
          scale = (float) anchorRect.height() / areaRect.height();
          float delta = (areaRect.width() * scale - anchorRect.width()) / 2f;
          // Compound assignment of a float into an int Rect field truncates the result back to
          // whole pixels.
          anchorRect.left -= delta;
          anchorRect.right += delta;
        } else {
          scale = (float) anchorRect.width() / areaRect.width();
          float delta = (areaRect.height() * scale - anchorRect.height()) / 2f;
          anchorRect.top -= delta;
          anchorRect.bottom += delta;
        }

        // setMode runs first so contentImage is visible before animating. The pivot at its
        // top-left corner means scaling leaves View.X and View.Y at the corner being animated from
        // anchorRect to areaRect.
        setMode(MODE_VIEW);
        contentImage.setPivotX(0);
        contentImage.setPivotY(0);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(
            ObjectAnimator.ofFloat(contentImage, View.X, anchorRect.left, areaRect.left),
            ObjectAnimator.ofFloat(contentImage, View.Y, anchorRect.top, areaRect.top),
            ObjectAnimator.ofFloat(contentImage, View.SCALE_X, scale, 1),
            ObjectAnimator.ofFloat(contentImage, View.SCALE_Y, scale, 1),
            ObjectAnimator.ofFloat(editArea, View.ALPHA, 0, 1));
        // The image moves and scales from the thumbnail to full size over 200 ms while the edit
        // area fades in. busy is cleared only when the animation ends, so back presses cannot
        // interrupt it.
        animSet.setDuration(200);
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.addListener(new AnimatorListenerAdapter() {
          @Override public void onAnimationEnd(Animator animation) { busy = false; }
        });
        animSet.start();
      }
    }, anchor == null);
  }

  /**
   * Loads currentFile into contentImage without a fade to get its bitmap. It then uses the image's
   * on-screen bounds, as given by UiUtils.getImageBounds, to size the drawing canvas to match the
   * preview. A failed or cancelled load, or a zero-size result, falls back to the preview.
   */
  private void openDrawEditor() {
    if (currentFile == null) return;
    busy = true;
    showLoading();
    loadImage(new ImageLoadingListener() {
      // loading started
      @Override
      public void onLoadingStarted(String imageUri, View view) { }
      // loading failed
      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) { prepareDrawing(null); }
      // loading complete
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { prepareDrawing(loadedImage); }
      // loading cancelled
      @Override
      public void onLoadingCancelled(String imageUri, View view) { prepareDrawing(null); }

      private void prepareDrawing(final Bitmap image) {
        int[] coords = UiUtils.getImageBounds(contentImage);
        // Elements 2 and 3 of the bounds array are taken as the displayed width and height.
        final int width = coords[2];
        final int height = coords[3];

        if (image == null || width <= 0 || height <= 0) {
          busy = false;
          showPreview(null);
          hideLoading();
        } else {
          // Setting up the canvas and the layout is posted to the main thread.
          mainHandler.post(new Runnable() {
            @Override
            public void run() {
              showDrawing(image, width, height);
            }
          });
        }
      }

      private void showDrawing(Bitmap image, int width, int height) {
        // The canvas is sized to the displayed image and centred in its RelativeLayout parent, so
        // it sits over the same area the preview used. It is cleared before the new bitmap is
        // drawn so that earlier strokes do not remain.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) canvasView.getLayoutParams();
        params.width = width;
        params.height = height;
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        canvasView.setLayoutParams(params);
        canvasView.clear();
        canvasView.drawBitmap(image);
        canvasView.setMode(CanvasView.Mode.DRAW);

        // setMode hides contentImage and sets its bitmap to null. The canvas has already received
        // the bitmap by this point.
        setMode(MODE_DRAW);
        busy = false;
        hideLoading();
      }
    }, false);
  }

  /**
   * The completion listener is set again on each call before the asynchronous load starts. On
   * success it shows the crop toolbar. On error it logs and returns to the preview. Either way,
   * busy and the loading view are cleared.
   */
  private void openCropEditor() {
    if (currentFile == null) return;
    busy = true;
    showLoading();

    cropView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
      @Override
      public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
        if (error == null) {
          setMode(MODE_CROP);
          busy = false;
        } else {
          Logger.reportException("PrinceLogCommon", error);
          busy = false;
          showPreview(null);
        }
        hideLoading();
      }
    });

    cropView.setImageUriAsync(currentFile.toUri());
  }

  /**
   * Returns without doing anything, and stays in draw mode, when the canvas has no bitmap. The
   * bitmap is written to the draw temp file first, and applyPendingChanges and the move over
   * currentFile run only if that write succeeded.
   */
  private void saveDrawing(final int transitionMode) {
    final Bitmap image = canvasView.getBitmap();
    if (image == null)
      return;

    busy = true;
    showLoading();
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        ImageFile tempFile = saveBitmap(image);
        if (tempFile != null) {
          applyPendingChanges();
          tempFile = tempFile.moveTo(currentFile, true);
        }
        notifyResult(tempFile);
      }

      private ImageFile saveBitmap(Bitmap image) {
        try {
          FileOutputStream stream = new FileOutputStream(new File(StoragePaths.drawTempFile.toUri().getPath()));
          // The output format follows the current file's MIME type: PNG when it contains "png",
          // JPEG otherwise, both with quality 90.
          if (currentFile.getMimeType().contains("png"))
            image.compress(Bitmap.CompressFormat.PNG, 90, stream);
          else
            image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
          stream.close();
          return StoragePaths.drawTempFile;
        } catch (Throwable error) {
          Logger.reportException("PrinceLogCommon", error);
          return null;
        }
      }

      // On the main thread, a saved file is removed from the image loader's memory cache and
      // announced to the media scanner, so the grid and other apps pick up the new content.
      // Example: transitionMode 102 with a saved file opens the cropper on currentFile. A failure,
      // or 100, reloads the browser and then previews the file.
      private void notifyResult(final ImageFile result) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            boolean resultValid = result != null;
            if (resultValid) {
              MemoryCacheUtils.removeFromCache(result.getDecodedPath(), ImageLoader.getInstance().getMemoryCache());
              sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.toUri()));
            }

            busy = false;
            hideLoading();

            if (102 == transitionMode && resultValid)
              openCropEditor();
            else if (103 == transitionMode && resultValid)
              shareFile();
            else {
              showBrowser();
              showPreview(null);
            }
          }
        });
      }
    });
  }

  /**
   * The completion listener must be in place before saveCroppedImageAsync writes to the crop temp
   * file. On success, the copy and the move run on the worker thread. On failure,
   * notifyResult(null) still posts to the main thread and ends on the preview.
   */
  private void saveCrop(final int transitionMode) {
    busy = true;
    showLoading();
    cropView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
      @Override
      public void onCropImageComplete(CropImageView view, final CropImageView.CropResult result) {
        if (result.isSuccessful())
          backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
              applyPendingChanges();
              notifyResult(new ImageFile(result.getUri()).moveTo(currentFile, true));
            }
          });
        else {
          notifyResult(null);
        }
      }

      private void notifyResult(final ImageFile result) {
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            boolean resultValid = result != null;
            if (resultValid) {
              MemoryCacheUtils.removeFromCache(result.getDecodedPath(), ImageLoader.getInstance().getMemoryCache());
              sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result.toUri()));
            }

            busy = false;
            hideLoading();

            // Same handling as saveDrawing's notifyResult, except that 101 chains into the draw
            // editor instead of 102 into the cropper.
            if (101 == transitionMode && resultValid)
              openDrawEditor();
            else if (103 == transitionMode && resultValid)
              shareFile();
            else {
              showBrowser();
              showPreview(null);
            }
          }
        });
      }
    });
    cropView.saveCroppedImageAsync(StoragePaths.cropTempFile.toUri());
  }

  /**
   * Copies the current file to a temporary download path on the worker thread and then offers it
   * through the system chooser. The preview is shown afterwards whether or not the copy succeeded.
   */
  private void shareFile() {
    if (currentFile == null) return;

    busy = true;
    showLoading();
    backgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        final ImageFile shareFile = currentFile.copyTo(StoragePaths.downloadTempFile(currentFile), true);
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            busy = false;
            hideLoading();

            if (shareFile != null) {
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType(currentFile.getMimeType());

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_STREAM, shareFile.getContentUri());
              } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, shareFile.toUri());
              }

              UiUtils.startActivitySafely(FolderViewerActivity.this, Intent.createChooser(intent, getString(R.string.share_dialog_title)));
            }
            showPreview(null);
          }
        });
      }
    });
  }

  /**
   * Runs on the worker thread before each save. The first edit after a file is chosen replaces
   * currentFile with the result of copying it to StoragePaths.editedFile, so the later moveTo
   * targets that file. pendingUpdate is cleared only when the copy returns a file, so a failed
   * copy is tried again on the next save.
   */
  private void applyPendingChanges() {
    if (currentFile != null && pendingUpdate) {
      currentFile = currentFile.copyTo(StoragePaths.editedFile(currentFile), true);
      if (currentFile != null)
        pendingUpdate = false;
    }
  }

  /**
   * Every toolbar, content view, arrow button and the draw menu is hidden first, so each mode only
   * has to list what it shows.
   */
  private void setMode(int newMode) {
    mode = newMode;

    toolbarBrowse.setVisibility(View.INVISIBLE);
    toolbarDelete.setVisibility(View.INVISIBLE);
    toolbarView.setVisibility(View.INVISIBLE);
    toolbarDraw.setVisibility(View.INVISIBLE);
    toolbarCrop.setVisibility(View.INVISIBLE);

    editArea.setVisibility(View.INVISIBLE);
    contentImage.setVisibility(View.INVISIBLE);
    canvasView.setVisibility(View.INVISIBLE);
    cropView.setVisibility(View.INVISIBLE);

    previousButton.setVisibility(View.INVISIBLE);
    nextButton.setVisibility(View.INVISIBLE);

    drawMenu.setVisibility(View.INVISIBLE);

    switch (mode) {
      case MODE_BROWSE:
        toolbarBrowse.setVisibility(View.VISIBLE);
        break;
      case MODE_BROWSE_SELECTION:
        toolbarDelete.setVisibility(View.VISIBLE);
        break;
      case MODE_VIEW:
        toolbarView.setVisibility(View.VISIBLE);
        fileNameView.setText(currentFile.getName());
        fileNameView.setSelected(true);

        editArea.setVisibility(View.VISIBLE);
        contentImage.setVisibility(View.VISIBLE);

        // findNeighbors returns the previous file at index 0 and the next at index 1. A null entry
        // hides that arrow, and each visible arrow gets a new listener for its neighbour whenever
        // preview mode is entered.
        ImageFile[] neighbors = adapter.findNeighbors(currentFile);
        if (neighbors[0] == null) {
          previousButton.setVisibility(View.INVISIBLE);
        } else {
          previousButton.setVisibility(View.VISIBLE);
          previousButton.setOnClickListener(new FileClickListener(neighbors[0]));
        }
        if (neighbors[1] == null) {
          nextButton.setVisibility(View.INVISIBLE);
        } else {
          nextButton.setVisibility(View.VISIBLE);
          nextButton.setOnClickListener(new FileClickListener(neighbors[1]));
        }
        break;
      case MODE_DRAW:
        toolbarDraw.setVisibility(View.VISIBLE);

        editArea.setVisibility(View.VISIBLE);
        canvasView.setVisibility(View.VISIBLE);
        drawMenu.setVisibility(View.VISIBLE);
        // Entering draw mode always resets the tool to the pen in red, whatever was chosen before.
        setDrawTool(CanvasView.Drawer.PEN, ContextCompat.getColor(this, R.color.drawer_color_red));
        break;
      case MODE_CROP:
        toolbarCrop.setVisibility(View.VISIBLE);

        editArea.setVisibility(View.VISIBLE);
        cropView.setVisibility(View.VISIBLE);
        break;
    }

    // Views that are not shown in the new mode have their bitmap set to null, so a hidden preview
    // or cropper does not keep the last image.
    if (MODE_VIEW != mode) contentImage.setImageBitmap(null);
    if (MODE_CROP != mode) cropView.setImageBitmap(null);
  }

  private void showLoading() { loadingView.setVisibility(View.VISIBLE); }
  private void hideLoading() { loadingView.setVisibility(View.INVISIBLE); }

  private void setDrawTool(CanvasView.Drawer tool, int color) {
    // The menu icon shows the pen only for PEN; any other tool shows the arrow icon.
    canvasView.setDrawer(tool);
    canvasView.setPaintStrokeColor(color);
    ImageView icon = drawMenu.getMenuIconView();
    icon.setImageResource(tool == CanvasView.Drawer.PEN ? R.drawable.ic_drawer_pen : R.drawable.ic_drawer_arrow);
  }

  /* Inner Classes */

  class FileClickListener implements View.OnClickListener {
    /**
     * Used by the preview arrows (and by swipes through them): it makes the stored neighbour
     * current, which marks it for copying before any edit, and then previews it with a fade-in,
     * since no anchor is passed.
     */
    private ImageFile file;
    FileClickListener(ImageFile file) { this.file = file; }
    @Override
    public void onClick(View view) {
      setCurrentFile(file);
      showPreview(null);
    }
  }

}
