/*
 * A WebView that watches touch input for vertical flings at the content edges and tells an
 * optional listener when the top or bottom is reached. onTouchEvent sends each event to the
 * gesture detector first, and WebView's normal handling runs only when the detector does not
 * consume the event. Only edge flings are consumed. Horizontal flings, mid-page flings and all
 * other gestures return false and keep their usual behaviour.
 */
package com.meltetro.speechit.reader.implementations.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class WebView extends android.webkit.WebView {

    public interface ScrollEdgeListener {
        void onTopReached();
        void onBottomReached();
    }

    public ScrollEdgeListener edgeListener = null;
    /**
     * A fling counts when it moves over 100 pixels with a speed above 800 pixels per second on the
     * same axis. The checks run left, right, up, down, so the first matching one decides; a fling
     * 150 left and 200 up that is fast horizontally is treated as horizontal and ignored.
     */
    public GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) return false;
            // Multi-finger gestures such as pinch zoom never count as flings.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            final int SWIPE_MIN_DISTANCE = 100;
            final int SWIPE_MIN_VELOCITY = 800;

            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
                // swipe from right to left
                return false;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
                // swipe from left to right
                return false;
            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                // swipe from bottom to top
                if(getScrollY() >= WebView.this.getScale() * WebView.this.getContentHeight() - WebView.this.getHeight()) {
                    // Reached only when the scroll offset is at least scale * content height -
                    // view height, e.g. scale 2, content 1500, view 1000 gives 2000.
                    if(edgeListener != null) edgeListener.onBottomReached();
                    // Returning true makes onTouchEvent consume the event, which happens even when
                    // no listener is set.
                    return true;
                }
                return false;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_MIN_VELOCITY) {
                // Downward flings report the top only when the page is scrolled to it.
                if(getScrollY() <= 0) {
                    if(edgeListener != null) edgeListener.onTopReached();
                    return true;
                }
                return false;
            }
            return false;
        }
    });

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A detector set to null through setGestureDetector turns off edge detection and leaves
        // all touches to WebView.
        if(gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public void setOnAtTopOrBottomScrolled(ScrollEdgeListener listener) {
        this.edgeListener = listener;
    }
}
