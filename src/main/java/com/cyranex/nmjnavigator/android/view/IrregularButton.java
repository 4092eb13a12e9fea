package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A key whose touch area is the opaque pixels of its current background. A touch that starts on a
 * transparent pixel is not taken, so it goes to the view beneath and no click fires.
 */
public class IrregularButton extends TextView {

	public IrregularButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable background = getBackground();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && background != null) {
			// Draw the one pixel under the touch, with the background stretched to the view as on screen.
			Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(pixel);
			canvas.translate(-event.getX(), -event.getY());
			background.setBounds(0, 0, getWidth(), getHeight());
			background.draw(canvas);
			boolean transparent = Color.alpha(pixel.getPixel(0, 0)) == 0;
			pixel.recycle();
			if (transparent) {
				return false;
			}
		}
		return super.onTouchEvent(event);
	}
}
