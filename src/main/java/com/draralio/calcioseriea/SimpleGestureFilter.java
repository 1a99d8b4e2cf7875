package com.draralio.calcioseriea;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches MainActivity passes on into swipes and double taps. Directions: 1 up, 2 down,
 * 3 left (the next page) and 4 right (the previous page).
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	public final static int SWIPE_UP = 1;
	public final static int SWIPE_DOWN = 2;
	public final static int SWIPE_LEFT = 3;
	public final static int SWIPE_RIGHT = 4;

	public interface SimpleGestureListener {
		void onSwipe(int direction);
		void onDoubleTap();
	}

	private GestureDetector detector;
	private SimpleGestureListener listener;
	/**
	 * A fling must cover a fifth of the screen width, e.g. 144 px on a 720 px screen.
	 */
	private int iMinDistance;

	public SimpleGestureFilter(Activity activity, SimpleGestureListener listener, int iWidth) {
		this.detector = new GestureDetector(activity, this);
		this.listener = listener;
		this.iMinDistance = iWidth / 5;
	}

	public boolean onTouchEvent(MotionEvent me) {
		return detector.onTouchEvent(me);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null)
			return false;
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		if (Math.abs(dx) >= Math.abs(dy)) {
			if (Math.abs(dx) < iMinDistance)
				return false;
			listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
		} else {
			if (Math.abs(dy) < iMinDistance)
				return false;
			listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		listener.onDoubleTap();
		return true;
	}
}
