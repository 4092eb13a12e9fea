package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * ToolGestureRecognizerView is a View that recognizes horizontal swipe gestures.
 * When the user swipes, the OnSwipeListener is called back with the swipe direction
 * and the number of touching fingers. The directions are defined in OnSwipeListener.
 */

public class ToolGestureRecognizerView extends View
{
	/**
	 * Callback interface for a recognized swipe gesture
	 */
	public interface OnSwipeListener
	{
		/**
		 * This view only ever reports LEFT or RIGHT. UP and DOWN are never sent.
		 */
		public static final int SWIPE_DIRECTION_UP=0;
		public static final int SWIPE_DIRECTION_LEFT=1;
		public static final int SWIPE_DIRECTION_RIGHT=2;
		public static final int SWIPE_DIRECTION_DOWN=3;
		
		/**
		 * Interface called after a swipe gesture is recognized 
		 * @param direction specifies which direction the swipe gesture is using the constant in the interface
		 * @param fingerCount specifies how many fingers were touching the screen at the last pointer down
		 */
		public void swipePerformed(int direction,int fingerCount);
	}
	
	public class ToolGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e)
		{
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY)
		{
			// Any exception while checking the fling is swallowed, and the fling is then reported
			// as not handled.
			try
			{
				// A fling counts as horizontal only if its vertical drift is at most 400 px.
				// Example: from (500,300) to (300,350) moves 200 px left with 50 px drift. With
				// velocityX -900 that gives LEFT.
				boolean notOnPath=Math.abs(e1.getY()-e2.getY())>SWIPE_MAX_OFF_PATH;
				
				if(e1.getX()-e2.getX()>SWIPE_MIN_DISTANCE && Math.abs(velocityX)>SWIPE_THRESHOLD_VELOCITY && !notOnPath) //[user swiped from right to left]
				{
					if(swipeListener!=null)
						swipeListener.swipePerformed(OnSwipeListener.SWIPE_DIRECTION_LEFT,fingerNumber);
					return true;
				}
				else if(e2.getX()-e1.getX()>SWIPE_MIN_DISTANCE && Math.abs(velocityX)>SWIPE_THRESHOLD_VELOCITY && !notOnPath) //[user swiped from left to right ]
				{
					if(swipeListener!=null)
						swipeListener.swipePerformed(OnSwipeListener.SWIPE_DIRECTION_RIGHT,fingerNumber);
					return true;
				}
			}
			catch (Throwable exc)
			{
				// ignore
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY)
		{
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			super.onShowPress(e);
		}
	}
	

	/**
	 * Distances are in pixels and velocity in pixels per second. They are not scaled by screen
	 * density.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 400;
	private static final int SWIPE_MIN_DISTANCE = 150;
	private static final int SWIPE_THRESHOLD_VELOCITY = 130;

	private ToolGestureListener gestureListener = null;
	private GestureDetector gestureDetector = null;
	
	private boolean isMultiTouch=false;
	
	/**
	 * number of fingers touching the screen at the last pointer down
	 */
	private int fingerNumber=0;
	
	private OnSwipeListener swipeListener=null;
	
	private void init(Context c)
	{
		this.gestureListener = new ToolGestureListener();
		this.gestureDetector = new GestureDetector(c, this.gestureListener, null, false);
	}
	
	public ToolGestureRecognizerView(Context context)
	{
		super(context);
		this.init(context);
	}

	public ToolGestureRecognizerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context);
	}

	public ToolGestureRecognizerView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		this.init(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Masking with ACTION_MASK drops the pointer-index bits, so a second finger's POINTER_DOWN
		// matches its case.
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				isMultiTouch=false;
				fingerNumber=1;
				// falls through to the pointer-down case
			case MotionEvent.ACTION_POINTER_DOWN:
				isMultiTouch=true;
				// The fingers touching now, the new one included: the first finger gives 1 and a
				// second finger going down gives 2.
				fingerNumber=event.getPointerCount();
				break;
		}
		
		// The finger count is updated before the detector sees the event, so a fling reports the
		// count from the last pointer down.
		return this.gestureDetector.onTouchEvent(event);
	}

	public void setSwipeListener(OnSwipeListener swipeListener)
	{
		this.swipeListener = swipeListener;
	}

}
