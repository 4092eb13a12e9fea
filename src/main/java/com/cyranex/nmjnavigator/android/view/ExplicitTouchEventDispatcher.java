/*
 * Forwards each touch event to an optional extra view set through setExplicitView, then runs the
 * layout's usual dispatch, so that view and the layout's children both see the same events.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ExplicitTouchEventDispatcher extends RelativeLayout {

	private View explicitView = null;
	
	public ExplicitTouchEventDispatcher(Context context) {
		super(context);
	}

	public ExplicitTouchEventDispatcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExplicitTouchEventDispatcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setExplicitView(View view) {
		this.explicitView = view;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (this.explicitView != null) {
			this.explicitView.dispatchTouchEvent(event);
		}
		// The extra view's result is discarded; only the layout's own dispatch decides whether the
		// event counts as consumed.
		return super.dispatchTouchEvent(event);
	}
	
}
