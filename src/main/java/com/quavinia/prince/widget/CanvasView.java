/*
 * Drawing surface used by the screenshot editor. It shows a picture scaled into its own bounds and
 * records strokes drawn over it with a finger: free pen paths or straight arrows. Each stroke keeps
 * the colour, width and opacity that were current when it started, so changing the tool later does
 * not alter earlier strokes. getBitmap renders the picture and the strokes at the picture's own
 * pixel size, scaling the strokes from view coordinates to bitmap coordinates.
 */
package com.quavinia.prince.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View {

	public enum Drawer { PEN, ARROW }

	public enum Mode { DRAW }

	// One recorded stroke: its path, its tool and a copy of the paint it was started with.
	private static class Stroke {
		final Path path = new Path();
		final Paint paint;
		final Drawer drawer;
		float startX, startY, lastX, lastY;

		Stroke(Paint paint, Drawer drawer) {
			this.paint = paint;
			this.drawer = drawer;
		}
	}

	private final List<Stroke> strokes = new ArrayList<>();
	private Stroke current;
	private Bitmap background;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF viewBounds = new RectF();

	private Drawer drawer = Drawer.PEN;
	private float strokeWidth = 3f;
	private int strokeColor = 0xFF000000;
	private int alpha = 255;

	public CanvasView(Context context) {
		super(context);
	}

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaintStrokeWidth(float width) { strokeWidth = width; }

	// Opacity in percent (0..100), stored as an alpha value (0..255).
	public void setOpacity(int opacity) {
		alpha = Math.round(opacity * 255 / 100f);
	}

	public void setPaintStrokeColor(int color) { strokeColor = color; }

	public int getPaintStrokeColor() { return strokeColor; }

	public void setDrawer(Drawer drawer) { this.drawer = drawer; }

	public Drawer getDrawer() { return drawer; }

	// Drawing is the only mode, so there is nothing to switch.
	public void setMode(Mode mode) { }

	// Drops every stroke and the picture.
	public void clear() {
		strokes.clear();
		current = null;
		background = null;
		invalidate();
	}

	// Sets the picture drawn under the strokes; it is scaled to the view's bounds.
	public void drawBitmap(Bitmap bitmap) {
		background = bitmap;
		invalidate();
	}

	public void undo() {
		if (!strokes.isEmpty()) {
			Stroke removed = strokes.remove(strokes.size() - 1);
			if (removed == current) current = null;
			invalidate();
		}
	}

	public boolean hasDrawing() { return !strokes.isEmpty(); }

	// The picture with the strokes at the picture's pixel size, or at the view's size without a
	// picture. Returns null when that size is zero.
	public Bitmap getBitmap() {
		int width = background != null ? background.getWidth() : getWidth();
		int height = background != null ? background.getHeight() : getHeight();
		if (width <= 0 || height <= 0) return null;

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		if (background != null) {
			canvas.drawBitmap(background, null, new Rect(0, 0, width, height), bitmapPaint);
		}
		if (getWidth() > 0 && getHeight() > 0) {
			canvas.scale(width / (float) getWidth(), height / (float) getHeight());
		}
		drawStrokes(canvas);
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (background != null) {
			viewBounds.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(background, null, viewBounds, bitmapPaint);
		}
		drawStrokes(canvas);
	}

	private void drawStrokes(Canvas canvas) {
		for (Stroke stroke : strokes) {
			canvas.drawPath(stroke.path, stroke.paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				current = new Stroke(createPaint(), drawer);
				current.startX = current.lastX = x;
				current.startY = current.lastY = y;
				current.path.moveTo(x, y);
				strokes.add(current);
				break;
			case MotionEvent.ACTION_MOVE:
				if (current != null) extendStroke(current, x, y, false);
				break;
			case MotionEvent.ACTION_UP:
				if (current != null) extendStroke(current, x, y, true);
				current = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				current = null;
				break;
		}
		invalidate();
		return true;
	}

	// A paint holding the current colour, opacity and width, so later tool changes leave this
	// stroke as it was drawn.
	private Paint createPaint() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(strokeWidth);
		// setColor also sets the alpha, so the opacity is applied after it.
		paint.setColor(strokeColor);
		paint.setAlpha(alpha);
		return paint;
	}

	private void extendStroke(Stroke stroke, float x, float y, boolean last) {
		if (stroke.drawer == Drawer.ARROW) {
			buildArrow(stroke, x, y);
		} else if (last) {
			stroke.path.lineTo(x, y);
		} else {
			// A quadratic curve through the midpoint smooths the path between touch samples.
			stroke.path.quadTo(stroke.lastX, stroke.lastY, (x + stroke.lastX) / 2, (y + stroke.lastY) / 2);
		}
		stroke.lastX = x;
		stroke.lastY = y;
	}

	// Rebuilds the path as a straight line from the down point to (x, y) with a two-line head.
	private void buildArrow(Stroke stroke, float x, float y) {
		Path path = stroke.path;
		path.reset();
		path.moveTo(stroke.startX, stroke.startY);
		path.lineTo(x, y);
		if (x == stroke.startX && y == stroke.startY) return;

		double angle = Math.atan2(y - stroke.startY, x - stroke.startX);
		float headLength = stroke.paint.getStrokeWidth() * 3;
		for (double side : new double[] { Math.PI / 6, -Math.PI / 6 }) {
			double headAngle = angle + Math.PI + side;
			path.moveTo(x, y);
			path.lineTo(x + (float) (headLength * Math.cos(headAngle)), y + (float) (headLength * Math.sin(headAngle)));
		}
	}
}
