/*
 * Overlay shown over other apps after a screenshot was moved: the moved file's name and thumbnail,
 * buttons that open it in FolderViewerActivity to view, draw on, crop or share it, and one that
 * closes the overlay. getLayout inflates a new instance and getParam gives its window parameters;
 * OverlayHelper.addOverlay adds it, and a later move updates the one already shown.
 */
package com.quavinia.prince.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavinia.prince.OverlayHelper;
import com.quavinia.prince.MainApplication;
import com.quavinia.prince.R;
import com.quavinia.prince.UiUtils;
import com.quavinia.prince.widget.file.ImageFile;

public class FileMoverLayout extends LinearLayout implements View.OnClickListener {

	private static final int[] fileButtons = { R.id.mover_view, R.id.mover_draw, R.id.mover_crop, R.id.mover_share };
	private static final String[] fileActions = { "ACTION_VIEW", "ACTION_DRAW", "ACTION_CROP", "ACTION_SHARE" };

	private ImageFile file;

	public FileMoverLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static FileMoverLayout getLayout() {
		return (FileMoverLayout) LayoutInflater.from(MainApplication.getInstance()).inflate(R.layout.file_mover_layout, null);
	}

	public static WindowManager.LayoutParams getParam() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				OverlayHelper.getOverlayType(),
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		params.gravity = OverlayHelper.getOverlayGravity();
		return params;
	}

	public void prepare() {
		for (int id : fileButtons) {
			findViewById(id).setOnClickListener(this);
		}
		findViewById(R.id.mover_close).setOnClickListener(this);
	}

	public void showFile(ImageFile file) {
		this.file = file;
		refresh();
	}

	/**
	 * Until a file has been moved, the name is empty and the file buttons are hidden.
	 */
	public void refresh() {
		((TextView) findViewById(R.id.mover_file_name)).setText(file == null ? "" : file.getName());
		if (file != null) {
			ImageLoader.getInstance().displayImage(file.getDecodedPath(), (ImageView) findViewById(R.id.mover_thumbnail));
		}
		for (int id : fileButtons) {
			findViewById(id).setVisibility(file == null ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		OverlayHelper.removeOverlay(this, null);
		for (int i = 0; i < fileButtons.length; i++) {
			if (fileButtons[i] == v.getId()) {
				Intent intent = new Intent(fileActions[i], file.toUri(), getContext(), FolderViewerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("source", "overlay");
				UiUtils.startActivitySafely(getContext(), intent);
			}
		}
	}
}
