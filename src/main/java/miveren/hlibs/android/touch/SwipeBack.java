/*
 * Touch listener that runs a back action on a rightward fling starting near the view's left edge;
 * the Activity constructor makes that action finish the activity. Every touch event goes to a
 * GestureDetector whose listener decides.
 */
package miveren.hlibs.android.touch;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeBack implements View.OnTouchListener {

	private final GestureDetector gestureDetector;
	private Runnable swipeBack;

	public SwipeBack(Context ctx, Runnable swipeBackListener) {
		gestureDetector = new GestureDetector(ctx, new GestureListener());
		swipeBack = swipeBackListener;
	}

	public SwipeBack(Activity activity) {
		gestureDetector = new GestureDetector(activity, new GestureListener());
		swipeBack = activity::finish;
	}

	@Override
	public boolean onTouch(final View view, final MotionEvent motionEvent) {
		return gestureDetector.onTouchEvent(motionEvent);
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_THRESHOLD = 1;
		private static final int SWIPE_VELOCITY_THRESHOLD = 1;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true makes onTouch consume the down event, so the view keeps getting the
			// rest of the gesture and the fling can be detected.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
			// Only flings starting within 100 pixels of the left edge count; others are consumed
			// without action.
			if (downEvent.getX() >= 100) {
				return true;
			}
			float diffY = moveEvent.getY() - downEvent.getY();
			float diffX = moveEvent.getX() - downEvent.getX();
			// Horizontal movement must outweigh vertical, and only a positive diffX triggers;
			// thresholds of 1 accept almost any motion.
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) {
						swipeBack.run();
					}
				}
			}
			return true;
		}
	}
}
