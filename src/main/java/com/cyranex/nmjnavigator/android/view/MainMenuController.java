/*
 * Connects the drop-down main menu to MainActivity. showMenu builds one DropDownMenu on first use,
 * fills it with either the simple menu or the saved history, and places it under an anchor view,
 * with this controller as the selection callback. When an entry is picked, onMenuSelected sets the
 * global title and routes by media type. A video or audio handler then pops the back stack and
 * starts a grid or list fragment, and the selection is stored in App. destroy releases the menu
 * and the activity, after which selections are ignored.
 */
package com.cyranex.nmjnavigator.android.view;

import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.GridViewParamDTO;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;

public class MainMenuController implements DropDownMenu.MenuOnSelectCallbackListener {
	
	private DropDownMenu mainMenu = null;
	private MainActivity actionExecutor = null;
	/**
	 * Taken from the last showMenu or setShouldAddBackStack call and passed to most fragment
	 * starts; the playlist branch passes true instead.
	 */
	private boolean shouldAddBackStack = false;
	
	public MainMenuController(MainActivity activity) {
		this.actionExecutor = activity;
	}
	
	public void destroy() {
		if (this.mainMenu != null) this.mainMenu.cleanup();
		this.mainMenu = null;
		this.actionExecutor = null;
	}
	
	public void showMenu(View anchorView, boolean isSimpleMenu, boolean shouldAddBackStack) {
		try {
			this.shouldAddBackStack = shouldAddBackStack;
			// The popup is created once and kept; later calls only reload its contents and move
			// it.
			if (this.mainMenu == null) {
				this.mainMenu = new DropDownMenu(anchorView.getContext());
				this.mainMenu.setHeight(anchorView.getContext().getResources().getDimensionPixelSize(R.dimen.menu_popup_height));
				this.mainMenu.setWidth(anchorView.getContext().getResources().getDimensionPixelSize(R.dimen.menu_popup_width));
				this.mainMenu.setCallbackListener(this);
			}
			if (isSimpleMenu) {
				this.mainMenu.startSimpleMenu();
			} else {
				this.mainMenu.loadMenuFromHistory();
			}
			int[] pos = new int[2];
			anchorView.getLocationOnScreen(pos);
			// Places the popup 15 px from the left edge and 15 px below the anchor's bottom; an
			// anchor at screen y 100 with height 48 puts it at y 163.
			this.mainMenu.showAtLocation(anchorView.getRootView(), Gravity.NO_GRAVITY, 15, pos[1] + anchorView.getHeight() + 15);
		} catch (Throwable tw) {
			// Any failure is logged instead of thrown, so a menu that cannot be shown does not
			// stop the activity.
			Log.e(this.getClass().getName(), "showMenu", tw);
		}
	}
	
	public void hideMenu() {
		if (this.mainMenu != null) this.mainMenu.dismiss();
	}
	
	public boolean isMenuShown() {
		return (this.mainMenu == null) ? false : this.mainMenu.isShowing();
	}
	
	public void setShouldAddBackStack(boolean shouldAddBackStack) {
		this.shouldAddBackStack = shouldAddBackStack;
	}
	
	/**
	 * Maps a video pick to grid query settings. tv_series and movie are matched on the selected
	 * item itself; genre, year and rating are matched on the parent level, with the selected id as
	 * the keyword. Any other id starts nothing.
	 */
	private void performVideoCategoryOnSelect(MainMenuItemDTO parentMenu, MainMenuItemDTO selectedMenu) {
		GridViewParamDTO gridViewDTO = new GridViewParamDTO();
		gridViewDTO.setModule(0);
		gridViewDTO.setMediaType("show");
		gridViewDTO.setApiType(0);
		if (selectedMenu.getItemID().equals("tv_series")) {
			gridViewDTO.setFiltering("tv_show");
			gridViewDTO.setKeyword("");
		} else if (selectedMenu.getItemID().equals("movie")) {
			gridViewDTO.setFiltering("movie");
			gridViewDTO.setKeyword("");
		} else if (parentMenu.getItemID().equals("by_genre")) {
			gridViewDTO.setFiltering("genre");
			gridViewDTO.setKeyword(selectedMenu.getItemID());
		} else if (parentMenu.getItemID().equals("by_year")) {
			gridViewDTO.setFiltering("year");
			gridViewDTO.setKeyword(selectedMenu.getItemID());
		} else if (parentMenu.getItemID().equals("by_rating")) {
			gridViewDTO.setFiltering("rating");
			gridViewDTO.setKeyword(selectedMenu.getItemID());
		} else {
			return;
		}
		// Both handlers call popBackStackUntil(0) before every fragment start.
		this.actionExecutor.popBackStackUntil(0);
		this.actionExecutor.startGridViewFragment(gridViewDTO, this.shouldAddBackStack);
	}
	
	/**
	 * Audio counterpart: by_album on the selected item, and genre, year or artist on the parent,
	 * build a music_album grid. Playlist, song and rating picks open list fragments directly and
	 * return before the grid start.
	 */
	private void performAudioCategoryOnSelect(MainMenuItemDTO parentMenu, MainMenuItemDTO selectedMenu) {
		GridViewParamDTO gridViewDTO = new GridViewParamDTO();
		gridViewDTO.setModule(1);
		gridViewDTO.setMediaType("music_album");
		gridViewDTO.setApiType(0);
		if (selectedMenu.getItemID().equals("by_album")) {
			gridViewDTO.setFiltering("all");
			gridViewDTO.setKeyword("");
		} else if (parentMenu.getItemID().equals("by_genre")) {
			gridViewDTO.setFiltering("genre");
			gridViewDTO.setKeyword(selectedMenu.getItemID());
		} else if (parentMenu.getItemID().equals("by_year")) {
			gridViewDTO.setFiltering("year");
			gridViewDTO.setKeyword(selectedMenu.getItemID());
		} else if (parentMenu.getItemID().equals("by_artist")) {
			gridViewDTO.setFiltering("artist");
			gridViewDTO.setKeyword(selectedMenu.getItemID());
		} else if (parentMenu.getItemID().equals("by_playlist")) {
			this.actionExecutor.popBackStackUntil(0);
			// Passes the playlist's child item count and always true here, not shouldAddBackStack.
			this.actionExecutor.startPlaylistFragment(selectedMenu.getItemID(), selectedMenu.getChildItemCount(), true);
			return;
		} else if (parentMenu.getItemID().equals("by_song")) {
			this.actionExecutor.popBackStackUntil(0);
			this.actionExecutor.startSongListFragment("song", "", this.shouldAddBackStack);
			return;
		} else if (parentMenu.getItemID().equals("by_rating")) {
			this.actionExecutor.popBackStackUntil(0);
			this.actionExecutor.startSongListFragment("rating", "", this.shouldAddBackStack);
			return;
		} else {
			return;
		}
		this.actionExecutor.popBackStackUntil(0);
		this.actionExecutor.startGridViewFragment(gridViewDTO, this.shouldAddBackStack);
	}

	@Override
	public void onMenuSelected(MainMenuItemDTO parentMenu, MainMenuItemDTO selectedMenu) {
		try {
			// The activity is null after destroy, so late callbacks from the popup do nothing.
			if (this.actionExecutor != null) {
				final String selectedMenuID = selectedMenu.getItemID();
				
				// set the current title
				if (!parentMenu.getItemID().equals("by_playlist") && 
					!selectedMenuID.equals("now_playing") &&
					!selectedMenuID.equals("source") &&
					!selectedMenuID.equals("remote_control")) 
				{
					String title = selectedMenu.getItemTitle();
					// A positive title key is a string resource that overrides the literal title.
					if (selectedMenu.getItemTitleKey() > 0) title = this.actionExecutor.getString(selectedMenu.getItemTitleKey());
					// Items under by_song or by_rating show the parent level's title instead of
					// their own.
					if (parentMenu.getItemID().equals("by_song") || parentMenu.getItemID().equals("by_rating")) {
						title = parentMenu.getItemTitle();
						if (parentMenu.getItemTitleKey() > 0) title = this.actionExecutor.getString(parentMenu.getItemTitleKey());
					}
					App.currentTitle = title;
				}
				
				// Type 0 goes to the video handler and 1 to the audio handler. Any other value is
				// a utility entry that is handled here and never saved as the current selection.
				if (selectedMenu.getMediaType() == 0) {
					performVideoCategoryOnSelect(parentMenu, selectedMenu);
				} else if (selectedMenu.getMediaType() == 1) {
					performAudioCategoryOnSelect(parentMenu, selectedMenu);					
				} else {
					if (selectedMenu.getItemID().equals("remote_control")) {
						this.actionExecutor.showRemoteControl(true);
					} else if (selectedMenu.getItemID().equals("now_playing")) {
						this.actionExecutor.showNowPlaying(false);
					} else if (selectedMenu.getItemID().equals("source")) {
						this.actionExecutor.backToSource();
					}
					return; // skip saving the menu selection for these functions
				}
				// Reached for every type 0 or 1 pick, whether or not the handler started a
				// fragment.
				App.parentMenu = parentMenu;
				App.selectedMenu = selectedMenu;
				App.app.saveMenuSelection();
			}
		} catch (Throwable tw) {
			// Errors from the handlers or the activity are logged, so the popup callback never
			// throws.
			Log.e(this.getClass().getName(), "onMenuSelected", tw);
		}
	}

}
