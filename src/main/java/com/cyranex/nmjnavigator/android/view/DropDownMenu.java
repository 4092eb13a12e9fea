/*
 * Popup menu that navigates a hierarchy of MainMenuItemDTO entries held by MenuListAdapter, with a
 * title, a back button, an error line and a loading indicator. Choosing an item with children, or
 * pressing back, first plays a slide-out animation. onAnimationEnd then moves the adapter forward
 * to nextItem or back one level, depending on isBack, and refreshes the back button and the title.
 * Choosing a leaf item reports it to the callback and dismisses the popup. The adapter sends
 * messages and loading state back through the output-text listener methods.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;

public class DropDownMenu extends PopupWindow implements AdapterView.OnItemClickListener, View.OnClickListener, MenuListAdapter.MenuShowOutputTextListener, Animation.AnimationListener, View.OnLayoutChangeListener {
	
	public interface MenuOnSelectCallbackListener{
		public void onMenuSelected(MainMenuItemDTO parentMenuItem, MainMenuItemDTO selectedMenuItem);
	}

	private MenuListAdapter adapter = null;
	private ListView menuList = null;
	private TextView menuTitle = null;
	private TextView errorText = null;
	private Button backButton = null;
	private MenuOnSelectCallbackListener callbackListener = null;
	private ProgressBar loadingIcon = null;
	/**
	 * Set by the click handlers and read in onAnimationEnd to choose between going back and
	 * opening nextItem, since both animations share this listener.
	 */
	private boolean isBack = false;
	private MainMenuItemDTO nextItem = null;
	
	public DropDownMenu(Context context) {
		super(context);
		initComponents(context);
		
	}
	
	public DropDownMenu(Context context, AttributeSet attr) {
		super(context, attr);
		initComponents(context);
	}
	
	public void setCallbackListener(MenuOnSelectCallbackListener listener) {
		callbackListener = listener;
	}
	
	/**
	 * Refreshes the title after showing, so the popup reflects the adapter's current level.
	 */
	public void showAsDropDown(View anchor) {
		super.showAsDropDown(anchor);
		updateMenuTitle();
	}
	
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
		updateMenuTitle();
	}
	
	/**
	 * The back button is visible only while the adapter has history to go back to.
	 */
	public void loadMenuFromHistory() {
		adapter.loadHistory();
		updateMenuTitle();
		backButton.setVisibility(adapter.hasHistory() ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void startSimpleMenu() {
		adapter.useSimpleMenu();
		backButton.setVisibility(adapter.hasHistory() ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Drops the adapter, callback and pending item; the adapter-based methods need the adapter, so
	 * call this only once the menu is finished with.
	 */
	public void cleanup() {
		if (adapter != null) {
			adapter.cleanup();
		}
		adapter = null;
		callbackListener = null;
		nextItem = null;
	}
	
	private void initComponents(Context context) {
		// Layout, background and focus are set before the child views are looked up in the
		// inflated content.
		setContentView(View.inflate(context, R.layout.layout_menu_popup, null));
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_menu)); 
		setTouchable(true);
		setFocusable(true);
		
		ListView list = (ListView) getContentView().findViewById(R.id.menuList);
		TextView title = (TextView) getContentView().findViewById(R.id.menuTitle);
		Button bButton = (Button) getContentView().findViewById(R.id.backButton);
		bButton.setOnClickListener(this);
		loadingIcon = (ProgressBar) getContentView().findViewById(R.id.menu_loading_icon);
		
		adapter = new MenuListAdapter();
		list.setAdapter(adapter);
		adapter.setTextOutputListener(this);
		list.setOnItemClickListener(this);
		
		bButton.setVisibility(View.INVISIBLE);
		
		menuList = list;
		menuTitle = title;
		loadingIcon.setVisibility(View.INVISIBLE);
		backButton = bButton;
		errorText = (TextView)getContentView().findViewById(R.id.errorText);
		
		// Watches the back button's layout so the title width can be limited once the button has a
		// real size.
		backButton.addOnLayoutChangeListener(this);
	}
	
	/**
	 * With no parent menu the title is the main-menu string. Otherwise it is the item's title,
	 * replaced by its string resource when getItemTitleKey is positive.
	 */
	private void updateMenuTitle() {
		// update menu text
		MainMenuItemDTO item = adapter.getParentMenu();
		String titleString = null;
		if (item == null){
			titleString = getContentView().getContext().getResources().getString(R.string.main_menu);
		}
		else {
			titleString = item.getItemTitle();
			if (item.getItemTitleKey() > 0) {
				titleString = getContentView().getContext().getResources().getString(item.getItemTitleKey());
			}
		}
        menuTitle.setText(titleString);
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Runs once: the tag marks the title as sized, and the listener is removed. The title's
		// maximum width leaves the button width plus its left padding plus 7 px free on each side;
		// a 600 px popup with an 80 px button and 10 px padding gives 600 - 2*97 = 406.
		if (v.getWidth() > 1 && menuTitle.getTag() == null) {
            // keep the title clear of the back button on both sides
            int clearBackButton = backButton.getWidth() + backButton.getCompoundPaddingLeft() + 7;

            int maxWidth = getWidth() - 2 * clearBackButton;
            menuTitle.setMaxWidth(maxWidth);
            menuTitle.setTag(1);
            v.removeOnLayoutChangeListener(this);
        }
	}

	@Override
	public void onClick(View v) {
		// Clears any message and animates the list out to the right; the actual step back happens
		// in onAnimationEnd.
		try {
			showOutputText("");
			isBack = true;
			Animation slideOutAnimation = AnimationUtils.loadAnimation(getContentView().getContext(), android.R.anim.slide_out_right);
			slideOutAnimation.setAnimationListener(this);
			menuList.startAnimation(slideOutAnimation);
		}
		catch (Throwable tw) {
			Log.e(this.getClass().getName(), "onClick", tw);
		}
	}
	
	@Override
	public void showOutputText(String text) {
		try {
			errorText.setText(text);
		}
		catch(Throwable tw) {
			Log.e(this.getClass().getName(), "showOutputText", tw);
		}
	}
	
	@Override
	public void showOutputReference(int stringRef) {
		try {
			String text = getContentView().getContext().getResources().getString(stringRef);
			showOutputText(text);
		}
		catch(Throwable tw) {
			Log.e(this.getClass().getName(), "showOutputReference", tw);
		}
	}
	/**
	 * Does nothing if the icon was not found in the layout.
	 */
	@Override
	public void showLoading(boolean isLoading) {
		if (loadingIcon != null) {
			if (isLoading) {
				loadingIcon.setVisibility(View.VISIBLE);
			}
			else {
				loadingIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			showOutputText("");
			MainMenuItemDTO item = (MainMenuItemDTO)(adapter.getItem(position));
			// Items with children open after the slide-out, and nextItem holds the target until
			// then.
			if (item.getHasChild())
			{
				isBack = false;
				nextItem = item;
				
				Animation slideOutAnimation = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.slide_out_left);
				slideOutAnimation.setAnimationListener(this);
				menuList.startAnimation(slideOutAnimation);
			}
			else {
				// call callback
				if (callbackListener != null) {
					MainMenuItemDTO parentMenu = adapter.getParentMenu();
					MainMenuItemDTO grandParentMenu = adapter.getGrandParentMenu();
					// Items under the "by_artist" menu are reported with that grandparent as their
					// parent instead of the immediate parent menu.
					if (grandParentMenu != null && grandParentMenu.getItemID().equals("by_artist")) {
						parentMenu = grandParentMenu;
					}
					callbackListener.onMenuSelected(parentMenu, item);
				}
				// The popup closes after a leaf selection even when no callback is set.
				dismiss();
			}
		}
		catch (Throwable tw) {
			Log.e(this.getClass().getName(), "onItemClick", tw);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		boolean showBack = false;
		// The list returns to the top so the new level starts at its first item.
		menuList.smoothScrollToPosition(0);
		if (isBack) {
			adapter.back();
		}
		else {
			adapter.changeMenuTo(nextItem);
			nextItem = null;
		}
		showBack = adapter.hasHistory();
		backButton.setVisibility(showBack ? View.VISIBLE : View.INVISIBLE);
		
		updateMenuTitle();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
