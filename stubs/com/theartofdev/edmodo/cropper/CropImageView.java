// Small stand-in for android-image-cropper's CropImageView, written for this app: it loads an
// image, lets the user drag the crop rectangle's corners or move it, and writes the crop. It
// provides only the members FolderViewerActivity calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Extends ImageView, so ImageView methods reach this view directly; the library's CropImageView is
 * a FrameLayout holding separate image and overlay views.
 */
public class CropImageView extends ImageView {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /**
     * Holds only the output uri and error; the library's result also gives the original uri, crop
     * rectangle, rotation and bitmap.
     */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public boolean isSuccessful() { return error == null; }
        public Uri getUri() { return uri; }
        public Exception getError() { return error; }
    }

    private static final int NONE = -1, MOVE = 4; // 0..3 = corners: top-left, top-right, bottom-right, bottom-left
    private static final float MIN_SIZE = 32f;   // minimum crop size in bitmap pixels

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSetImageUriCompleteListener uriListener;
    private OnCropImageCompleteListener cropListener;
    private Bitmap bitmap;
    private RectF crop = new RectF(); // in bitmap pixels
    private int dragMode = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shadePaint.setColor(Color.argb(160, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        uriListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // The crop starts as the whole bitmap; the library insets its initial crop window by a
        // padding ratio, 10% by default.
        crop = bm == null ? new RectF() : new RectF(0, 0, bm.getWidth(), bm.getHeight());
        dragMode = NONE;
        invalidate();
    }

    public void setImageUriAsync(final Uri uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = null;
                Exception error = null;
                InputStream in = null;
                try {
                    in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                            : getContext().getContentResolver().openInputStream(uri);
                    // Decodes at full size with no EXIF rotation; the library samples the image
                    // down to fit the view and rotates it by its EXIF orientation.
                    if (in != null) bm = BitmapFactory.decodeStream(in);
                    if (bm == null) error = new IOException("Could not decode image: " + uri);
                } catch (Exception e) {
                    error = e;
                } finally {
                    closeQuietly(in);
                }
                final Bitmap result = bm;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) setImageBitmap(result);
                        if (uriListener != null) uriListener.onSetImageUriComplete(CropImageView.this, uri, failure);
                    }
                });
            }
        }).start();
    }

    public void saveCroppedImageAsync(final Uri saveUri) {
        final Bitmap src = bitmap;
        final RectF rect = new RectF(crop);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                OutputStream out = null;
                try {
                    if (src == null) throw new IllegalStateException("No image to crop");
                    int x = clamp(Math.round(rect.left), 0, src.getWidth() - 1);
                    int y = clamp(Math.round(rect.top), 0, src.getHeight() - 1);
                    int w = clamp(Math.round(rect.right) - x, 1, src.getWidth() - x);
                    int h = clamp(Math.round(rect.bottom) - y, 1, src.getHeight() - y);
                    Bitmap cropped = Bitmap.createBitmap(src, x, y, w, h);
                    out = "file".equals(saveUri.getScheme()) ? new FileOutputStream(saveUri.getPath())
                            : getContext().getContentResolver().openOutputStream(saveUri);
                    if (out == null) throw new IOException("Could not open " + saveUri);
                    String path = String.valueOf(saveUri.getPath()).toLowerCase();
                    // Only .jpg or .jpeg paths give JPEG and everything else PNG; the library's
                    // one-argument save always writes JPEG at quality 90.
                    Bitmap.CompressFormat format = path.endsWith(".jpg") || path.endsWith(".jpeg")
                            ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
                    if (!cropped.compress(format, 90, out)) throw new IOException("Could not encode crop");
                } catch (Exception e) {
                    error = e;
                } finally {
                    closeQuietly(out);
                }
                final CropResult result = new CropResult(saveUri, error);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cropListener != null) cropListener.onCropImageComplete(CropImageView.this, result);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        RectF r = viewCropRect();
        float w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, r.top, shadePaint);
        canvas.drawRect(0, r.bottom, w, h, shadePaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, shadePaint);
        canvas.drawRect(r.right, r.top, w, r.bottom, shadePaint);
        canvas.drawRect(r, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(x, y);
                if (dragMode != NONE && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragMode != NONE) {
                    Matrix inverse = new Matrix();
                    getImageMatrix().invert(inverse);
                    float[] d = {x - lastX, y - lastY};
                    inverse.mapVectors(d);
                    drag(d[0], d[1]);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = NONE;
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    private RectF viewCropRect() {
        RectF r = new RectF(crop);
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    private int hitTest(float x, float y) {
        RectF r = viewCropRect();
        float slop = 24 * getResources().getDisplayMetrics().density;
        float[][] corners = {{r.left, r.top}, {r.right, r.top}, {r.right, r.bottom}, {r.left, r.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(x - corners[i][0]) <= slop && Math.abs(y - corners[i][1]) <= slop) return i;
        }
        return r.contains(x, y) ? MOVE : NONE;
    }

    private void drag(float dx, float dy) {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        if (dragMode == MOVE) {
            crop.offset(clamp(dx, -crop.left, bw - crop.right), clamp(dy, -crop.top, bh - crop.bottom));
            return;
        }
        float minW = Math.min(MIN_SIZE, bw), minH = Math.min(MIN_SIZE, bh);
        boolean left = dragMode == 0 || dragMode == 3, top = dragMode < 2;
        if (left) crop.left = clamp(crop.left + dx, 0, crop.right - minW);
        else crop.right = clamp(crop.right + dx, crop.left + minW, bw);
        if (top) crop.top = clamp(crop.top + dy, 0, crop.bottom - minH);
        else crop.bottom = clamp(crop.bottom + dy, crop.top + minH, bh);
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
