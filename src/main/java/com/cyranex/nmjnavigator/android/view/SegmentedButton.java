/*
 * Shows a row of buttons, one per title, and keeps one of them marked as selected. setButtons
 * rebuilds the children and gives each a left, center or right background by position. Clicks and
 * setSelectedIndex both go through onClick, which lets makeButtonSelected restore the old button
 * and highlight the new one, then tells the listener the index and title. Each button's tag holds
 * its position, which links a clicked view back to buttonTitles and to currentSelectedIndex.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyranex.nmjnavigator.android.activity.R;

import java.util.List;

public class SegmentedButton extends LinearLayout implements View.OnClickListener
{
	/**
	 * -1 means nothing is selected yet, so getChildAt(-1) in makeButtonSelected returns null and
	 * no previous button is restored. setButtons does not reset it, so after a rebuild the button
	 * at the old index is restored to normal before index 0 is selected.
	 */
	private int currentSelectedIndex = -1;
	/**
	 * Indexed by a button's tag in onClick to report its title.
	 */
	private String[] buttonTitles = null;
	private OnSegmentButtonSelectedListener listener = null;
	
	/**
	 * Background resource ids for unselected buttons, chosen by position: the first, the last, or
	 * any in between.
	 */
	private int buttonDrawableCenter;
	private int buttonDrawableLeft;
	private int buttonDrawableRight;
	
	/**
	 * The same three positions, used only for the selected button.
	 */
	private int buttonDrawableCenterOn;
	private int buttonDrawableLeftOn;
	private int buttonDrawableRightOn;
	
	private int textAppearanceSelected;
	private int textAppearanceNormal;
	/**
	 * Pixel sizes, 0 when the attribute is missing; set again after every background change.
	 */
	private int textPaddingTop;
	private int textPaddingBottom;
	private int textPaddingRight;
	private int textPaddingLeft;
	
	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// An unset drawable or appearance reads as -1 and is skipped later by the > 0 checks.
		TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.SegmentedButton, 0, 0);
		buttonDrawableCenter=attr.getResourceId(R.styleable.SegmentedButton_buttonDrawableCenter, -1);
		buttonDrawableLeft=attr.getResourceId(R.styleable.SegmentedButton_buttonDrawableLeft, -1);
		buttonDrawableRight=attr.getResourceId(R.styleable.SegmentedButton_buttonDrawableRight, -1);
		
		buttonDrawableCenterOn=attr.getResourceId(R.styleable.SegmentedButton_buttonDrawableCenterOn, -1);
		buttonDrawableLeftOn=attr.getResourceId(R.styleable.SegmentedButton_buttonDrawableLeftOn, -1);
		buttonDrawableRightOn=attr.getResourceId(R.styleable.SegmentedButton_buttonDrawableRightOn, -1);
		
		textAppearanceSelected=attr.getResourceId(R.styleable.SegmentedButton_textAppearanceSelected, -1);
		textAppearanceNormal=attr.getResourceId(R.styleable.SegmentedButton_textAppearanceNormal, -1);
		
		textPaddingTop=attr.getDimensionPixelSize(R.styleable.SegmentedButton_textPaddingTop, 0);
		textPaddingBottom=attr.getDimensionPixelSize(R.styleable.SegmentedButton_textPaddingBottom, 0);
		textPaddingRight=attr.getDimensionPixelSize(R.styleable.SegmentedButton_textPaddingRight, 0);
		textPaddingLeft=attr.getDimensionPixelSize(R.styleable.SegmentedButton_textPaddingLeft, 0);
		
		// The TypedArray must not be used after recycle, so every value is copied into fields
		// first.
		attr.recycle();
	}
	
	public SegmentedButton(Context context) {
		// With null attrs no attribute values are found, so every drawable and appearance id is -1
		// and every padding is 0.
		this(context, null);
	}

	public void setButtons(List<String> items) {
		// An empty list gives an empty array, which builds no buttons and selects nothing.
		setButtons(items.toArray(new String[0]));
	}
	
	public void setButtons(String... items) {
		// Varargs hands over the caller's array itself, so titles reported later come from that
		// same array.
		this.buttonTitles = items;
		// Old buttons are dropped first so that child indices match the new tags.
		removeAllViews();

		final int size = items.length;
		// One LayoutParams object is shared by every button.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < size; i++) {
			String title = items[i];
			int buttonBackgroundDrawable = buttonDrawableCenter;

			// Example: three titles give left, center, right; two give left, right; one gives left
			// only, since i == 0 is checked first.
			if (i == 0) {
				buttonBackgroundDrawable = buttonDrawableLeft;
			} else if (i == size - 1) {
				buttonBackgroundDrawable = buttonDrawableRight;
			}
			Button newButton = createButton(title, this.getContext(), buttonBackgroundDrawable);
			// The tag is read back as an Integer in onClick and makeButtonSelected.
			newButton.setTag(i);
			newButton.setOnClickListener(this);
			this.addView(newButton, i, params);
			
			// padding is applied again once the button has been added
			newButton.setPadding(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
		}
		
		// Goes through onClick, so a set listener is called at once for the first title.
		this.setSelectedIndex(0);
	}
	
	public void setSelectedIndex(int index) {
		// An index out of range is ignored and no listener is called.
		if(index >= 0 && index < this.getChildCount())
		{
			onClick(this.getChildAt(index));
		}
	}
	
	public void setSegmentButtonSelectedListener(OnSegmentButtonSelectedListener listener) {
		this.listener = listener;
	}

	public int getSelectedIndex() {
		return this.currentSelectedIndex;
	}

	private Button createButton(String item, Context context, int buttonBackgroundDrawable) {
		Button result = new Button(context);
		result.setEllipsize(TextUtils.TruncateAt.END);
		result.setSingleLine(true);
		// Text padding and the normal appearance are set here; the background follows only when
		// its id is valid.
		result.setPadding(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
		result.setIncludeFontPadding(true);
		result.setText(item);
		
		if(textAppearanceNormal>0)
			result.setTextAppearance(context, textAppearanceNormal);
		
		if(buttonBackgroundDrawable>0)
			result.setBackgroundDrawable(context.getResources().getDrawable(buttonBackgroundDrawable));
		return result;
	}

	private void makeButtonSelected(Button button)
	{
		
		final int index = (Integer) button.getTag();
		final int childSize = this.getChildCount();

		// The position-based restore below needs the same left, right or center rule that
		// setButtons used.
		Button previousButton = (Button) getChildAt(currentSelectedIndex);
		Resources mResources = getResources();

		if (previousButton!=null) {
			if(textAppearanceNormal>0)
				previousButton.setTextAppearance(getContext(), textAppearanceNormal);
			if (currentSelectedIndex == 0) {
				if(buttonDrawableLeft>0)
					previousButton.setBackgroundDrawable(mResources.getDrawable(buttonDrawableLeft));
			}
			else if (currentSelectedIndex == childSize - 1) {
				if(buttonDrawableRight>0)
					previousButton.setBackgroundDrawable(mResources.getDrawable(buttonDrawableRight));
			}
			else {
				if(buttonDrawableCenter>0)
					previousButton.setBackgroundDrawable(mResources.getDrawable(buttonDrawableCenter));
			}
			
			// A new background can bring its own padding, so the text padding is applied again
			// after it.
			previousButton.setPadding(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
			
		}
		
		if (button!=null)
		{
			if (index == 0) {
				if(buttonDrawableLeftOn>0)
					button.setBackgroundDrawable(mResources.getDrawable(buttonDrawableLeftOn));
			}
			else if (index == childSize - 1) {
				if(buttonDrawableRightOn>0)
					button.setBackgroundDrawable(mResources.getDrawable(buttonDrawableRightOn));
			}
			else {
				if(buttonDrawableCenterOn>0)
					button.setBackgroundDrawable(mResources.getDrawable(buttonDrawableCenterOn));
			}
			
			if(textAppearanceSelected>0)
				button.setTextAppearance(getContext(),textAppearanceSelected);
			// Updated only here, so the index always follows the button that last got the selected
			// styling.
			currentSelectedIndex = index;
			
			button.setPadding(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The tag set in setButtons gives both the index and the title lookup.
		int index = (Integer) v.getTag();
		makeButtonSelected((Button) v);

		// Fires on every click, including a click on the button already selected.
		if (listener != null)
			listener.onSegmentButtonSelected(index, buttonTitles[index]);
	}

	public static interface OnSegmentButtonSelectedListener {
		public void onSegmentButtonSelected(int index, String title);
	}
}
