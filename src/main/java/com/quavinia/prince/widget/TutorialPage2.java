/*
 * Tutorial overlay layout that cuts a transparent circle out of itself to spotlight a target area,
 * with a clickable view placed over that area and an arrow next to it. setupHighlight must be
 * called with the target's bounds before the hole appears. Until then the stored centre and radius
 * stay zero and onDraw draws nothing.
 */
package com.quavinia.prince.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quavinia.prince.R;

public class TutorialPage2 extends RelativeLayout {

	private float centerX, centerY, radius;
	private Paint paint;

	public TutorialPage2(Context context) {
		super(context);
		initPaint();
	}

	public TutorialPage2(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public TutorialPage2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaint();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TutorialPage2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initPaint();
	}

	private void initPaint() {
		// A ViewGroup skips onDraw by default; this turns drawing on so the circle is actually
		// drawn.
		setWillNotDraw(false);
		// Drawing into its own layer lets the CLEAR paint erase pixels of this view only, so the
		// content underneath shows through the hole.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setupHighlight(float navbarHeight, float centerX, float centerY, int width, int height, OnClickListener listener) {
		// centerX and centerY arrive as the target's top-left corner. With integer division, a
		// width of 81 gives a radius of 40, and a target at x 100 gets a circle centre of 140. The
		// vertical centre uses height / 2, while the radius still comes from the width.
		radius = width / 2;
		this.centerX = centerX + radius;
		this.centerY = centerY + height / 2;
		findViewById(R.id.content_container).setPadding(0, (int) navbarHeight, 0, 0);
		View openScreenshotsFolder = findViewById(R.id.open_screenshots_folder);
		openScreenshotsFolder.setOnClickListener(listener);
		ViewGroup.LayoutParams layoutParams = openScreenshotsFolder.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		openScreenshotsFolder.setLayoutParams(layoutParams);
		openScreenshotsFolder.setX(centerX);
		openScreenshotsFolder.setY(centerY);
		View arrowContainer = findViewById(R.id.arrow_container);
		// Places the arrow at the circle's right edge pulled back by 30 dp, and above its top edge
		// by 40 dp, with both offsets converted to pixels for the current display.
		arrowContainer.setX(
				this.centerX +
						radius -
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getContext().getResources().getDisplayMetrics()));
		arrowContainer.setY(
				this.centerY -
						radius -
						TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (centerX > 0 && centerY > 0 && radius > 0) {
			canvas.drawCircle(centerX, centerY, radius, paint);
		}
	}
}
