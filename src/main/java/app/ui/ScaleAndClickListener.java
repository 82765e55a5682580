/*
 * Turns touches on one view into pinch zoom, double-tap zoom toggling and single-tap clicks.
 * onTouch feeds each event to an optional extra listener, then to a ScaleGestureDetector driving
 * ScaleListener and a GestureDetector driving gestureListener; both read and write the zoom only
 * through a ZoomController.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.core.Logger;

public class ScaleAndClickListener implements View.OnTouchListener {

	public View view;
	public View.OnClickListener clickListener;
	public View.OnTouchListener touchListener;
	public ScaleGestureDetector scaleDetector;
	public GestureDetector gestureDetector;
	public ZoomController zoomController;

	public interface ZoomController {
		void setScale(float scale);

		float getScale();

		float getMaxZoom();

		float getMinZoom();
	}

	public static class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		public ZoomController zoomController;
		public long lastScaleTime;

		public ScaleListener(ZoomController controller) {
			this.zoomController = controller;
		}

		public boolean onScale(ScaleGestureDetector detector) {
			long t = System.currentTimeMillis();
			// Allows at most one update per 100 ms; returning false marks the event unhandled, so
			// the detector keeps accumulating the span change into the next accepted factor.
			if (t < lastScaleTime + 100) {
				return false;
			}
			lastScaleTime = t;
			float newScale = zoomController.getScale() * detector.getScaleFactor();
			// Clamps to the bounds: with min 1 and max 2.5, a scale of 2.0 times a factor of 1.5
			// gives 3.0, which is stored as 2.5.
			newScale = Math.max(zoomController.getMinZoom(), Math.min(newScale, zoomController.getMaxZoom()));
			zoomController.setScale(newScale);
			return true;
		}

		/**
		 * Records the start time of the gesture so that scale updates are
		 * throttled from the beginning.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			lastScaleTime = System.currentTimeMillis();
			return true;
		}

		/**
		 * Re-applies the current scale once the gesture has ended.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			zoomController.setScale(zoomController.getScale());
		}
	}

	public GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
			// This runs only after the double-tap timeout, so a double tap never also clicks.
			if (clickListener != null) {
				clickListener.onClick(view);
				return true;
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (zoomController == null) {
				return false;
			}
			// Jumps to the farther bound: with min 1 and max 2.5, a scale of 1.2 gives 0.2 < 1.3,
			// so it goes to 2.5; at 2.5 the test fails and it returns to 1; a scale exactly midway
			// goes to min.
			if ((zoomController.getScale() - zoomController.getMinZoom()) < (zoomController.getMaxZoom() - zoomController.getScale())) {
				// max zoom
				zoomController.setScale(zoomController.getMaxZoom());
			} else {
				// reset zoom
				zoomController.setScale(zoomController.getMinZoom());
			}
			return true;
		}
	};

	public ScaleAndClickListener(View view, ZoomController controller, View.OnClickListener clickListener) {
		this(view, controller, clickListener, null);
	}

	public ScaleAndClickListener(View view, ZoomController controller, View.OnClickListener clickListener, View.OnTouchListener onTouchListener) {
		this.view = view;
		this.clickListener = clickListener;
		this.touchListener = onTouchListener;
		this.zoomController = controller;
		scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleListener(controller));
		gestureDetector = new GestureDetector(view.getContext(), gestureListener);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		Logger.debug("ScaleAndClickListener", "ScaleAndClickListener onTouch");
		if (touchListener != null) {
			touchListener.onTouch(view, event);
		}
		// Both detectors run before the results are combined, so each sees every event; a
		// short-circuit || would skip the second.
		boolean b1 = scaleDetector.onTouchEvent(event);
		boolean b2 = gestureDetector.onTouchEvent(event);
		// Move events report unhandled, so the view's own touch handling, such as scrolling, still
		// runs.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			return false;
		}
		return b1 || b2;
	}
}
