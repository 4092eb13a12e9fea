/*
 * Opens the search screen and turns a picked search result into the matching list screen through
 * the main activity. Its SearchSaveState holds the last keyword, search type index and media type,
 * and it is parked in App.searchSaveState so that a new controller picks it up. showSearchFragment
 * passes the saved values to a fresh SearchFragment, dropping them when the selected menu's media
 * type has changed. onSearch records the selection and, when asked, builds grid parameters or
 * opens the song list.
 */
package com.cyranex.nmjnavigator.android.view;

import android.os.Bundle;
import android.util.Log;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.GridViewParamDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.fragment.SearchFragment;
import com.cyranex.nmjnavigator.android.support.UI;

public class SearchController
{
	private MainActivity actionExecutor = null;
	private SearchSaveState saveState = null;
	
	private boolean shouldAddBackStack = false;
	
	public SearchController(MainActivity activity)
	{
		actionExecutor = activity;
		// Reuses the state parked by an earlier controller, so the last search survives a new
		// activity.
		if(App.searchSaveState == null)
			saveState = new SearchSaveState();
		else
			saveState = App.searchSaveState;
	}
	
	public void destroy()
	{
		actionExecutor = null;		
		saveState = null;
	}
	
	public void showSearchFragment()
	{
		try
		{			
			Bundle args = new Bundle();
			// 1 = video search layout, 2 = audio search layout
			int searchTypeLayout = 1; 
			if(App.selectedMenu != null && App.selectedMenu.getMediaType() == 1)
				searchTypeLayout = 2;
			args.putInt("SearchActivity.searchLayout", searchTypeLayout);
			
			// Switching between media types clears the keyword and index, e.g. a video keyword is
			// not offered in an audio search.
			if(App.selectedMenu != null && saveState.lastSearchMediaType != App.selectedMenu.getMediaType())
			{
				saveState.lastSearchKeyword = null;
				saveState.lastSearchTypeIndex = -1;
				saveState.lastSearchMediaType = App.selectedMenu.getMediaType();
			}
			if(saveState.lastSearchKeyword != null)
				args.putString("SearchActivity.searchKeyword", saveState.lastSearchKeyword);
			// Only an index above 0 is passed, so index 0 and the -1 reset both leave the fragment
			// at its default.
			if(saveState.lastSearchTypeIndex > 0)
				args.putInt("SearchActivity.searchTypeIndex", saveState.lastSearchTypeIndex);
			
			App.searchSaveState = saveState;
			
			SearchFragment fragment = new SearchFragment();
			fragment.setArguments(args);
			
			// Replaces the second-depth container and adds the change to the back stack under
			// "SearchFragment".
			UI.replaceFragment(actionExecutor.getFragmentManager(), R.id.main_depth_2, fragment, true, "SearchFragment");
		}
		catch (Throwable tw)
		{
			Log.e(getClass().getName(), "showSearchFragment", tw);
		}	
	}
	
	public void setShouldAddBackStack(boolean shouldAddBackStack)
	{
		this.shouldAddBackStack = shouldAddBackStack;
	}
	
	public void onSearch(SearchResultDTO dto, int selectedIndex, String searchTypeString, boolean shouldExecute)
	{
		// A negative index means nothing was picked, so the saved keyword and index stay as they
		// were.
		if(selectedIndex > -1)
		{
			saveState.lastSearchKeyword = dto.getItemTitle();
			saveState.lastSearchTypeIndex = selectedIndex;
		}
		App.searchSaveState = saveState;
		
		if(shouldExecute)
		{
			App.currentTitle = actionExecutor.getString(R.string.search);
			GridViewParamDTO gridViewDTO = new GridViewParamDTO();
			// Defaults: video module, "show" media type and API type 0, which video genre search
			// keeps; each branch below overrides what it needs.
			gridViewDTO.setModule(0);
			gridViewDTO.setMediaType("show");
			gridViewDTO.setApiType(0);
			
			if(searchTypeString.equals("searchType_videoTitle"))
			{
				gridViewDTO.setApiType(1);
				gridViewDTO.setFiltering("search_index");
				gridViewDTO.setKeyword(dto.getItemTitle());
				
			}else if(searchTypeString.equals("searchType_videoGenre"))
			{
				gridViewDTO.setFiltering("genre");
				gridViewDTO.setKeyword(dto.getItemID());
			}
			else if(searchTypeString.equals("searchType_cast"))
			{
				gridViewDTO.setFiltering("cast");
				gridViewDTO.setApiType(2);		
				gridViewDTO.setKeyword(dto.getItemTitle());
			}
			else if(searchTypeString.equals("searchType_director"))
			{
				gridViewDTO.setFiltering("director");
				gridViewDTO.setApiType(2);
				gridViewDTO.setKeyword(dto.getItemTitle());
			}
			else if(searchTypeString.equals("searchType_audioTitle"))
			{
				// Audio title search opens a song list instead of a grid, so it returns before the
				// shared grid start.
				actionExecutor.popBackStackUntil(0);
			    actionExecutor.startSongListFragment("search_index", dto.getItemTitle(), shouldAddBackStack);				
				return;
			}
			else if(searchTypeString.equals("searchType_artist"))
			{
				gridViewDTO.setModule(1);
				gridViewDTO.setApiType(3);
				gridViewDTO.setMediaType("music_album");
				gridViewDTO.setKeyword(dto.getItemTitle());
			}
			else if(searchTypeString.equals("searchType_audioGenre"))
			{
				gridViewDTO.setModule(1);
				gridViewDTO.setFiltering("genre");
				gridViewDTO.setMediaType("music_album");
				gridViewDTO.setKeyword(dto.getItemID());
			}		
			
			// Pops back to the first back-stack entry before opening the grid.
			actionExecutor.popBackStackUntil(0);
			actionExecutor.startGridViewFragment(gridViewDTO, shouldAddBackStack);
		}
	}
	
	/**
	 * Read and written only by the enclosing controller; an index of -1 means no search type
	 * chosen.
	 */
	public class SearchSaveState
	{
		private String lastSearchKeyword = null;
		private int lastSearchTypeIndex = -1;
		private int lastSearchMediaType = 0;
	}
}
