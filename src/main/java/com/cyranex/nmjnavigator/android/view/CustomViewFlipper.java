/*
 * ViewFlipper limited to two pages, tracked in page as 0 or 1. It toggles between them on flipView
 * or on a horizontal swipe and reports the new page to an optional OnFlipListener.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

public class CustomViewFlipper extends ViewFlipper {
	
	public interface OnFlipListener {
		void onFlip(int page);
	}

	private OnFlipListener onFlipListener = null;
	
	public CustomViewFlipper(Context ctx, AttributeSet attr)
	{
		super(ctx, attr);
	}
	
	public CustomViewFlipper(Context ctx)
	{
		super(ctx);
	}
	
	public void setOnFlipListener(OnFlipListener lis) {
		onFlipListener = lis;
	}

	public void flipView(){
		if (page == 0){
			page = 1;
			showNext();
		} else if (page == 1){
			page = 0;
			showPrevious();
		}
		if (onFlipListener != null) {
			onFlipListener.onFlip(page);
		}
	}
	
	private float oriX = -1;
	private int page = 0;
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The start x is taken on ACTION_DOWN, or from any event when none is recorded (-1).
		if ((event.getAction() == MotionEvent.ACTION_DOWN) || oriX == -1) {
			oriX = event.getX();
		}
		if (event.getAction() == MotionEvent.ACTION_UP){
			// A swipe flips when it covers more than a third of the width in either direction; on
			// a 900 px view a 350 px move flips. That up event is then not passed to children.
			if (Math.abs(event.getX() - oriX) > this.getWidth()/3){
				if (page == 0){
					page = 1;
					showNext();
				} else if (page == 1){
					page = 0;
					showPrevious();
				}
				oriX = -1;
				if (onFlipListener != null) {
					onFlipListener.onFlip(page);
				}
				return false;
			}
			oriX = -1;
		}

		return super.dispatchTouchEvent(event);
	}

}
