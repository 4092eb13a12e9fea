/*
 * Backs the drop-down menu's list with one menu level at a time, fetched asynchronously from
 * MenuService. changeMenuTo and back clear the list and request a level, and onload fills the list
 * when the reply arrives, dropping replies for a level that is no longer current. A stack of
 * visited levels, newest first, drives back navigation. That stack can be replaced by the App-wide
 * history or reset to the root for the simple menu. Errors and empty results go to the output
 * listener as string resources.
 */
package com.cyranex.nmjnavigator.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;
import com.cyranex.nmjnavigator.android.service.MenuService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import java.util.Collections;
import java.util.LinkedList;

public class MenuListAdapter extends BaseAdapter implements LoadURLTask.LoadURLCallback {
	
	public static interface MenuShowOutputTextListener {
		void showLoading(boolean show);
		void showOutputText(String text);
		void showOutputReference(int textRefId);
	}

	private MainMenuItemDTO parentMenu = null;
	private MenuService menuService = null;
	private LinkedList<MainMenuItemDTO> menuItemList = null;
	/**
	 * Newest level at the head: index 0 is the current level and index 1 its parent.
	 */
	private LinkedList<MainMenuItemDTO> menuHistoryStack = null;
	private MenuShowOutputTextListener outputListener = null;
	
	public MenuListAdapter() {
		this.menuService = MenuService.getInstance();
		this.menuHistoryStack = new LinkedList<MainMenuItemDTO>();
		this.changeMenuTo(this.menuService.getRootMenuItem());
	}
	
	public void setTextOutputListener(MenuShowOutputTextListener listener) {
		this.outputListener = listener;
	}
	
	public void cleanup() {
		this.parentMenu = null;
		this.menuItemList = null;
		this.menuHistoryStack = null;
		this.outputListener = null;
	}
	
	public boolean hasHistory() {
		boolean result = false;
		if (this.menuHistoryStack != null) {
			// The root alone is not history; going back needs at least two levels.
			if (this.menuHistoryStack.size() > 1) result = true;
		}
		return result;
	}
	
	/**
	 * Drops the current level and reloads the one beneath it. Callers need hasHistory first,
	 * because popping the root leaves an empty stack and getFirst then throws
	 * NoSuchElementException.
	 */
	public void back() {
		if (this.outputListener != null) this.outputListener.showLoading(true);
		// Clearing and notifying before the request empties the visible list while the level
		// loads.
		this.menuItemList = null;
		this.notifyDataSetChanged();
		this.menuHistoryStack.pop();
		this.parentMenu = this.menuHistoryStack.getFirst();
		this.menuService.retrieveMenu(this.parentMenu, this);
	}
	
	public MainMenuItemDTO getParentMenu() {
		return this.parentMenu;
	}
	
	public MainMenuItemDTO getGrandParentMenu() {
		MainMenuItemDTO gpMenu = null;
		// Needs at least three levels; with the stack [X, by_genre, main] it returns by_genre.
		if (this.menuHistoryStack.size() > 2) gpMenu = this.menuHistoryStack.get(1);
		return gpMenu;
	}
	
	public void changeMenuTo(MainMenuItemDTO menuItem) {
		if (this.outputListener != null) this.outputListener.showLoading(true);
		this.menuItemList = null;
		this.notifyDataSetChanged();
		// When the level being left is by_artist, the chosen item is an artist group, so its
		// contents come from retrieveArtistList rather than the generic menu request.
		if (this.parentMenu != null && this.parentMenu.getItemID().equals("by_artist")) {
			this.parentMenu = menuItem;
			this.menuService.retrieveArtistList(menuItem, this);
		} else {
			this.parentMenu = menuItem;
			this.menuService.retrieveMenu(menuItem, this);
		}
		this.menuHistoryStack.push(menuItem);
	}
	
	public void loadHistory() {
		if (App.menuHistory.size() == 0) {
			App.menuHistory.push(this.menuService.getRootMenuItem());
		}
		// The App stack is assigned, not copied, so later navigation here also changes
		// App.menuHistory.
		this.menuHistoryStack = App.menuHistory;
		// With three or more levels, parentMenu becomes the level under the newest one. That way
		// reopening an item inside by_artist routes to retrieveArtistList.
		if (this.menuHistoryStack.size() > 2) this.parentMenu = this.menuHistoryStack.get(1);
		this.changeMenuTo(this.menuHistoryStack.pop());
	}
	
	public void useSimpleMenu() {
		this.menuHistoryStack = new LinkedList<MainMenuItemDTO>();
		this.menuHistoryStack.push(this.menuService.getRootMenuItem());
		if (!this.parentMenu.getItemID().equals("main")) {
			// Cleared so that changeMenuTo does not take the root for an artist group of an open
			// by_artist level; the root then loads at once and the list below is set.
			this.parentMenu = null;
			this.changeMenuTo(this.menuHistoryStack.pop());
		}
		// Removes the first two root entries only when more than three are present; for example,
		// five root items become three.
		if (this.menuItemList.size() > 3) {
			this.menuItemList.remove(1);
			this.menuItemList.remove(0);
			this.notifyDataSetChanged();
		}
	}

	@Override
	public void onload(String data, Object[] args, int httpStatus) {
		// args[2] is the level the request was made for; the loading indicator is hidden even when
		// the reply is then dropped.
		MainMenuItemDTO menu = (MainMenuItemDTO) args[2];
		if (this.outputListener != null) this.outputListener.showLoading(false);
		try {
			// Drops any reply whose level differs from parentMenu, so a slow earlier request
			// cannot overwrite the current list.
			if (menu != null && menu != this.parentMenu) return; // ignore results of an outdated request
			// The converter returns a status at index 0 and the item list at index 1; success is
			// status 0 with a non-null list.
			Object[] returned = this.menuService.convertToMainMenuDataDTO(data, args, httpStatus);
			Double returnValue = (Double) returned[0];
			if (returnValue.intValue() == 0 && returned[1] != null) {
				// Year levels are sorted by MainMenuItemDTO's natural order before display.
				if ("year".equals(args[1])) Collections.sort((LinkedList) returned[1]);
				this.menuItemList = (LinkedList<MainMenuItemDTO>) returned[1];
				this.notifyDataSetChanged();
				if (this.menuItemList.size() < 1) this.outputListener.showOutputReference(R.string.error_no_data_found);
			} else {
				int reference;
				if (returnValue == null) {
					reference = R.string.error_unknown;
				} else if (returnValue == -1) {
					reference = R.string.error_no_connection;
				} else if (returnValue == 11) {
					reference = R.string.error_database_not_found;
				} else {
					reference = R.string.error_unknown;
				}
				this.outputListener.showOutputReference(reference);
			}
		} catch (Throwable tw) {
			this.outputListener.showOutputReference(R.string.error_unknown);
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		if (this.menuItemList != null) count = this.menuItemList.size();
		return count;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View menuView = convertView;
		if (menuView == null) menuView = View.inflate(parent.getContext(), R.layout.layout_menu_list_item, null);
		final MainMenuItemDTO item = this.menuItemList.get(position);
		final TextView title = (TextView) menuView.findViewById(R.id.title);
		final ImageView arrowImage = (ImageView) menuView.findViewById(R.id.arrowImage);
		final ImageView ratingImage = (ImageView) menuView.findViewById(R.id.menu_list_star_image);

		if (item.getHasChild()) {
			arrowImage.setVisibility(ImageView.VISIBLE);
		} else {
			arrowImage.setVisibility(ImageView.INVISIBLE);
		}
		// Under by_rating each item id is parsed to a number that picks a star image, and the text
		// is blanked. Other levels show the title, taken from a string resource when the title key
		// is positive.
		if (this.parentMenu.getItemID().equals("by_rating")) {
			title.setText("");
			final int starid = App.getRatingID(Util.parseInt(item.getItemID()), menuView.getContext());
			ratingImage.setImageResource(starid);
		} else {
			ratingImage.setImageDrawable(null);
			String titleString = item.getItemTitle();
			if (item.getItemTitleKey() > 0) titleString = menuView.getContext().getResources().getString(item.getItemTitleKey());
			title.setText(titleString);
		}
		
		return menuView;
	}

	@Override
	public Object getItem(int position) {
		return this.menuItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}
}
