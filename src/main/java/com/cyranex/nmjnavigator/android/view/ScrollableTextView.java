/*
 * A read-only TextView that scrolls its own text. When given an interception view, it stops both
 * its direct parent and that view from taking over touches between finger down and finger up.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

public class ScrollableTextView extends TextView
{
	/**
	 * Outer scrolling container whose interception is paused during a touch; while it is null,
	 * only the superclass handling applies.
	 */
	private ViewGroup interceptionView = null;
	
    public ScrollableTextView(Context context)
    {
        super(context);
    }

    public ScrollableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public void setInterceptionView(ViewGroup group)
    {
    	interceptionView = group;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
    	// The superclass handles the event first so text scrolling keeps working; its result is
    	// returned unchanged.
    	boolean superValue = super.onTouchEvent(ev);
        if(interceptionView != null)
        {
	        if(ev.getAction() == MotionEvent.ACTION_DOWN)
	        {
	            // Disallow the touch request for parent scroll on touch of child view
	            getParent().requestDisallowInterceptTouchEvent(true);
	            interceptionView.requestDisallowInterceptTouchEvent(true);
	        }
	        // Lifting the finger lets both parents intercept touches again.
	        if(ev.getAction() == MotionEvent.ACTION_UP)
	        {
	        	getParent().requestDisallowInterceptTouchEvent(false);
	        	interceptionView.requestDisallowInterceptTouchEvent(false);
	        }
        }
        return superValue;
    }

    @Override
    protected boolean getDefaultEditable()
    {
        return false;
    }

    @Override
    protected MovementMethod getDefaultMovementMethod()
    {
        // Makes the text scroll by touch or keys without any setup by callers.
        return ScrollingMovementMethod.getInstance();
    }
}
