package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Reads the touches an activity dispatches and reports swipes (up 1, down 2, left 3, right 4) and
 * double taps to its listener. It consumes nothing.
 */
public class SimpleGestureFilter {

    public final static int SWIPE_UP = 1;
    public final static int SWIPE_DOWN = 2;
    public final static int SWIPE_LEFT = 3;
    public final static int SWIPE_RIGHT = 4;

    /** A move shorter than this, in pixels, is a tap. */
    int swipeMinDistance;

    SimpleGestureListener listener;

    float downX, downY;
    /** Time of a first tap that waits for its second, or -1. */
    long lastTapTime = -1;

    public SimpleGestureFilter(Activity activity, SimpleGestureListener simpleGestureListener) {
        this.listener = simpleGestureListener;
        swipeMinDistance = ViewConfiguration.get(activity).getScaledTouchSlop() * 4;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                float xDistance = event.getRawX() - downX;
                float yDistance = event.getRawY() - downY;

                if (Math.max(Math.abs(xDistance), Math.abs(yDistance)) < swipeMinDistance) {
                    // A second tap within the double tap timeout of the first
                    if (lastTapTime >= 0 && event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) {
                        lastTapTime = -1;
                        listener.onDoubleTap();
                    } else {
                        lastTapTime = event.getEventTime();
                    }
                } else if (Math.abs(xDistance) > Math.abs(yDistance)) {
                    listener.onSwipe(xDistance < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
                } else {
                    listener.onSwipe(yDistance < 0 ? SWIPE_UP : SWIPE_DOWN);
                }
                break;
        }
    }

    public interface SimpleGestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }
}
