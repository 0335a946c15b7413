package com.quavinia.prince.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Image view that follows a horizontal drag and reports a fling past 60 dp as a swipe to the next
 * or previous item.
 */
public class FolderViewerContentImageView extends AppCompatImageView {

    interface SwipeListener {
        void onSwipePrevious();
        void onSwipeNext();
    }

    public FolderViewerContentImageView(Context context) {
        super(context);
    }

    public FolderViewerContentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderViewerContentImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private GestureDetectorCompat gestureDetector;
    private float swipeThreshold;
    private SwipeListener swipeListener;

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
        // The threshold is converted to pixels, e.g. 60 dp is 180 px on a 3x density screen.
        swipeThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60, getResources().getDisplayMetrics());
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Dragging left means next and dragging right means previous; shorter flings do
                // nothing.
                if (e1.getX() - e2.getX() > swipeThreshold) {
                    swipeListener.onSwipeNext();
                }
                else if (e2.getX() - e1.getX() > swipeThreshold) {
                    swipeListener.onSwipePrevious();
                }
                return true;
            }
        });
    }

    private float downX;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                downX = event.getRawX();
                break;

            case MotionEvent.ACTION_MOVE :
                // Shifts the view by how far the finger moved on screen from the down point, since
                // the event's own x moves with the view; any other action puts it back at 0.
                setX(event.getRawX()  - downX);
                break;

            default:
                setX(0);
        }
        // setSwipeListener must run first, since the detector is only created there. It gets screen
        // coordinates too, or a fling would measure nothing while the view follows the finger.
        MotionEvent screenEvent = MotionEvent.obtain(event);
        screenEvent.setLocation(event.getRawX(), event.getRawY());
        gestureDetector.onTouchEvent(screenEvent);
        screenEvent.recycle();
        return true;
    }

}
