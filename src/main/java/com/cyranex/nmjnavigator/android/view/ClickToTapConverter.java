/*
 * Turns single taps on a view into OnClickListener calls. It registers itself as the view's touch
 * listener and feeds every touch event to a GestureDetector that calls back into this class. Only
 * onSingleTapUp fires the listener, always with the wrapped view. clearListener detaches it from
 * the view and drops all references.
 */
package com.cyranex.nmjnavigator.android.view;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ClickToTapConverter extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
	
	private View view = null;
	private View.OnClickListener listener = null;
	private GestureDetector gestureDetector = null;
	
	public ClickToTapConverter(View clickedView, View.OnClickListener onClickListener) {
		view = clickedView;
		listener = onClickListener;
		gestureDetector = new GestureDetector(this);
		if (clickedView != null) {
			clickedView.setOnTouchListener(this);
		}
	}
	
	public void clearListener() {
		if (view != null){
			view.setOnTouchListener(null);
		}
		view = null;
		listener = null;
		gestureDetector = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (listener != null) {
			listener.onClick(view);
		}
		return true;
	}
}
