/*
 * Lets the user type a keyword, pick a search type on a segmented button, and see suggestions
 * fetched after a pause in typing. Every text edit clears the list and reposts this fragment as a
 * Runnable on the list view with a delay, so only the last edit in that window reaches
 * loadSuggestion. loadSuggestion either reuses the suggestion list cached in App fields for the
 * same keyword and type, or sends a request through SearchService whose reply comes back to
 * onload. onload drops stale replies, then parses, shows and caches the rest. Choosing a
 * suggestion, or submitting a title search from the keyboard, closes the fragment and passes the
 * result to MainActivity.executeSearch.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.service.SearchService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.view.SearchSuggestionListAdapter;
import com.cyranex.nmjnavigator.android.view.SegmentedButton;

import java.util.ArrayList;

public class SearchFragment extends Fragment implements LoadURLTask.LoadURLCallback, AdapterView.OnItemClickListener, SegmentedButton.OnSegmentButtonSelectedListener, TextView.OnEditorActionListener,
TextWatcher, View.OnClickListener, View.OnFocusChangeListener, Runnable {
	/**
	 * Bundle keys; the type-index key is used both in the arguments and in the saved instance
	 * state.
	 */
	public static final String SEARCH_VIEW_SEARCH_TYPE_LAYOUT = "SearchActivity.searchLayout";
	public static final String SEARCH_VIEW_SEARCH_TYPE_INDEX = "SearchActivity.searchTypeIndex";
	public static final String SEARCH_VIEW_SEARCH_KEYWORD = "SearchActivity.searchKeyword";
	public static final String SEARCH_VIEW_SEARCH_TYPE = "SearchActivity.searchType";
	public static final String SEARCH_VIEW_SEARCH_RESULT = "SearchActivity.searchResult";
	/**
	 * Values of the layout argument; each one selects which ids and titles arrays onCreateView
	 * builds.
	 */
	public static final int SEARCH_TYPE_LAYOUT_VIDEO = 1;
	public static final int SEARCH_TYPE_LAYOUT_AUDIO = 2;
	public static final String FRAGMENT_TAG = "SearchFragment";

	/**
	 * Milliseconds without edits before suggestions are loaded; afterTextChanged restarts this
	 * wait on every edit.
	 */
	private static final int SEARCH_SUGGESTION_DELAY = 1500;
	
	private ListView suggestionListView = null;
	private EditText keywordInput = null;
	private SegmentedButton segments = null;
	private SearchSuggestionListAdapter listAdapter = new SearchSuggestionListAdapter();
	/**
	 * Index of the chosen search type into ids; set by onSegmentButtonSelected and kept across
	 * recreation through onSaveInstanceState.
	 */
	private int selectedIndex = 0;
	/**
	 * Search type identifiers parallel to the segment titles, so button i maps to ids[i]; stays
	 * null when the layout argument matches neither layout, and loadSuggestion then does nothing.
	 */
	private String[] ids = null;
	private String lastErrorString = null;
	private SearchService searchService = SearchService.getInstance();
	private TextView errorText = null;
	private Button backBtn = null;
	private Button clearBtn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.layout_search, container, false);

		suggestionListView = (ListView) result.findViewById(R.id.search_suggestion_list);
		keywordInput = (EditText) result.findViewById(R.id.search_keyword_text);
		segments = (SegmentedButton) result.findViewById(R.id.search_search_type_segment);
		errorText = (TextView) result.findViewById(R.id.search_error_text);

		suggestionListView.setAdapter(listAdapter);
		suggestionListView.setOnItemClickListener(this);
		keywordInput.setOnEditorActionListener(this);
		keywordInput.addTextChangedListener(this);
		segments.setSegmentButtonSelectedListener(this);
		
		backBtn = (Button)result.findViewById(R.id.search_back_button);
		clearBtn = (Button)result.findViewById(R.id.search_clear_all_button);
		backBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		keywordInput.setOnFocusChangeListener(this);

		// Without arguments the video layout is used and -1 skips setSelectedIndex; with arguments
		// a missing index defaults to 0.
		int searchTypeLayout = 1;
		int searchTypeIndex = -1;
		String searchKeyword = null;
		String[] titles = null;

		Bundle arg = getArguments();

		if (arg != null) {
			searchTypeLayout = arg.getInt(SEARCH_VIEW_SEARCH_TYPE_LAYOUT, SEARCH_TYPE_LAYOUT_VIDEO);
			searchTypeIndex = arg.getInt(SEARCH_VIEW_SEARCH_TYPE_INDEX, 0);
			searchKeyword = arg.getString(SEARCH_VIEW_SEARCH_KEYWORD, null);
		}

		if (searchTypeLayout == SEARCH_TYPE_LAYOUT_VIDEO) {
			ids = new String[] { "searchType_videoTitle", "searchType_cast", "searchType_director" };
			titles = new String[] { getString(R.string.by_title), getString(R.string.by_cast), getString(R.string.by_director) };
		} else if (searchTypeLayout == SEARCH_TYPE_LAYOUT_AUDIO) {
			ids = new String[] { "searchType_audioTitle", "searchType_artist" };
			titles = new String[] { getString(R.string.by_title), getString(R.string.by_artist) };
		}

		segments.setButtons(titles);

		// Clearing then appending leaves the cursor after the keyword; the edit also fires
		// afterTextChanged, which schedules a suggestion load. The key is removed so it is applied
		// only once.
		if (searchKeyword != null) {
			keywordInput.setText("");
			keywordInput.append(searchKeyword);
			arg.remove(SEARCH_VIEW_SEARCH_KEYWORD);
		}

		// The argument index is applied once and removed; a saved index read below then takes
		// precedence.
		if (searchTypeIndex > -1) {
			segments.setSelectedIndex(searchTypeIndex);
			arg.remove(SEARCH_VIEW_SEARCH_TYPE_INDEX);
		}


		if (savedInstanceState != null) {
			selectedIndex = savedInstanceState.getInt(SEARCH_VIEW_SEARCH_TYPE_INDEX, -1);

			if (selectedIndex > -1) {
				segments.setSelectedIndex(selectedIndex);
			}
		}

		keywordInput.requestFocus();

		// Shows the suggestions cached in App, so a recreated view has its last list without a new
		// request.
		if (App.searchSuggestionList != null) {
			listAdapter.setSuggestionList((ArrayList<SearchResultDTO>) App.searchSuggestionList);
			listAdapter.notifyDataSetChanged();
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(keywordInput, InputMethodManager.SHOW_IMPLICIT);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only selectedIndex is saved here; onCreateView reads it back under the same key.
		outState.putInt(SEARCH_VIEW_SEARCH_TYPE_INDEX, selectedIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDetach() {
		// cleanup runs on every detach, but the App cache and the segment buttons are dropped only
		// when the fragment is being removed, so a detach for recreation keeps the cached list for
		// the next view.
		cleanup();
		
		if(isRemoving()){
			App.searchSuggestionList = null;
			App.lastSearchKeyword = null;

			segments.removeAllViews();
		}
		
		super.onDetach();
		System.gc();
	}
	
	private void cleanup(){
		// Cancels a pending delayed run so loadSuggestion cannot fire after the listeners have
		// been detached.
		suggestionListView.removeCallbacks(this);
		suggestionListView.setAdapter(null);
		suggestionListView.setOnItemClickListener(null);

		keywordInput.setOnEditorActionListener(null);
		keywordInput.removeTextChangedListener(this);
		segments.setSegmentButtonSelectedListener(null);
		
		backBtn.setOnClickListener(null);
		clearBtn.setOnClickListener(null);
		keywordInput.setOnFocusChangeListener(null);
		
		
		listAdapter = null;
		lastErrorString = null;

	}


	/**
	 * Empty keyword: only clears the error text. A keyword and type equal to those of the cached
	 * list reuse it. Otherwise a request is sent and the result arrives in onload. Any
	 * Throwable is logged, not rethrown.
	 */
	private void loadSuggestion() {
		try {
			if (keywordInput != null && ids != null && segments != null) {
				// Cancels any pending delayed run as well, because onSegmentButtonSelected calls
				// this method directly and not through the timer.
				suggestionListView.removeCallbacks(this);
				lastErrorString = "";
				errorText.setText("");

				String keyword = keywordInput.getText().toString();
				// An index outside ids throws ArrayIndexOutOfBoundsException, which the catch
				// below logs.
				String searchTypeID = ids[segments.getSelectedIndex()];

				if (keyword.length() != 0) {
					// The cache holds only the latest successful reply, so all three must match;
					// for example, typing "abc", then "abcd", then back to "abc" sends a new
					// request once "abcd" has been cached.
					if (keyword.equals(App.lastSearchKeyword) && searchTypeID.equals(App.lastSearchType) && App.searchSuggestionList != null) {
						// used cache

						listAdapter.setSuggestionList((ArrayList<SearchResultDTO>) App.searchSuggestionList);
						listAdapter.notifyDataSetChanged();

						// An empty cached list is still a hit and shows the no-data message.
						if(App.searchSuggestionList.size() == 0){
							lastErrorString = getString(R.string.error_no_data_found);
							errorText.setText(lastErrorString);
						}
					} else {
						// cache not found, use internet request

						// Passed back to onload so a response can be checked against the keyword
						// and type current when it arrives.
						Object[] extraInfo = new Object[] { keyword, searchTypeID };

						// Each type id maps to one service call with the same paging arguments;
						// person searches also pass the role "cast" or "director".
						if (searchTypeID.equals("searchType_videoTitle")) {
							searchService.searchVideoTitle(App.deviceDTO, keyword, 0, 20, 0, "generate", extraInfo, this);
						} else if (searchTypeID.equals("searchType_audioTitle")) {
							searchService.searchMusicTitle(App.deviceDTO, keyword, 0, 20, 0, extraInfo, this);
						} else if (searchTypeID.equals("searchType_cast")) {
							searchService.searchPerson(App.deviceDTO, "cast", keyword, 0, 20, 0, "generate", extraInfo, this);
						} else if (searchTypeID.equals("searchType_director")) {
							searchService.searchPerson(App.deviceDTO, "director", keyword, 0, 20, 0, "generate", extraInfo, this);
						} else if (searchTypeID.equals("searchType_artist")) {
							searchService.searchArtist(App.deviceDTO, keyword, 0, 20, 0, extraInfo, this);
						}
					}
				}
			}
		} catch (Throwable tw) {
			Log.e(getClass().getName(), "loadSuggestion", tw);
		}
	}

	private void sendSearchResult(SearchResultDTO searchResult, boolean execute) {
		// The activity is taken before closeFragment detaches listeners and removes this fragment.
		MainActivity main = (MainActivity) getActivity();

		closeFragment();

		// Passes both the index and its type id, so the activity gets the type of the segment that
		// was selected.
		main.executeSearch(searchResult, selectedIndex, ids[selectedIndex], execute, true);
	}
	
	private void closeFragment(){
		try {
			keywordInput.clearFocus();
			cleanup();
			// Pops back to and including the entry named FRAGMENT_TAG, then also removes this
			// fragment explicitly; any failure is logged, not rethrown.
			getFragmentManager().popBackStack(FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(this).commit();
		} catch (Throwable tw) {
			Log.e(getClass().getName(), "closeFragment", tw);
		}

	}

	// ------- Callback event from implemented interfaces
	@Override
	public void afterTextChanged(Editable s) {
		// Each edit empties the list and restarts the wait; for example, keys at 0, 400 and 900 ms
		// give a single load at 2400 ms.
		listAdapter.clearSuggestionList();
		suggestionListView.removeCallbacks(this);
		suggestionListView.postDelayed(this, SEARCH_SUGGESTION_DELAY);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onload(String data, Object[] o, int httpStatus) {
		try {
			// A reply that arrives while the fragment is not resumed returns here, before the
			// error text is touched.
			if(isResumed() == false){
				return;
			}
			
			String keyword = (String) o[0];
			String searchTypeID = (String) o[1];
			
			// A response for a keyword or type that has since changed is stale and ignored.
			if(keyword.equals(keywordInput.getText().toString()) == false || searchTypeID.equals(ids[segments.getSelectedIndex()]) == false){
				return;
			}
			
			Object[] returnObject = null;

			if (searchTypeID.equals("searchType_videoTitle")) {
				returnObject = searchService.parseSearchVideoTitle(data);
			} else if (searchTypeID.equals("searchType_audioTitle")) {
				returnObject = searchService.parseSearchMusicTitle(data);
			} else if (searchTypeID.equals("searchType_cast")) {
				returnObject = searchService.parseSearchPerson(data, "cast");
			} else if (searchTypeID.equals("searchType_director")) {
				returnObject = searchService.parseSearchPerson(data, "director");
			} else if (searchTypeID.equals("searchType_artist")) {
				returnObject = searchService.parseSearchArtist(data);
			}

			// Null data means no response body and is shown as no connection; otherwise the first
			// parsed element is a Double status, where 0 is success and 11 means database not
			// found.
			if (returnObject != null && data != null) {
				int returnValue = ((Double) returnObject[0]).intValue();

				if (returnValue == 0) {
					ArrayList<SearchResultDTO> returnList = (ArrayList<SearchResultDTO>) returnObject[1];
					listAdapter.setSuggestionList(returnList);
					listAdapter.notifyDataSetChanged();

					// Success caches the list, keyword and type in App; loadSuggestion's cache
					// check and onCreateView read these.
					App.searchSuggestionList = returnList;
					App.lastSearchKeyword = keyword;
					App.lastSearchType = searchTypeID;
					
					// An empty result is still cached but shows the no-data message.
					if(returnList.size() == 0){
						lastErrorString = getString(R.string.error_no_data_found);
					}
				} else if (returnValue == 11) {
					lastErrorString = getString(R.string.error_database_not_found);
				} else {
					lastErrorString = getString(R.string.error_unknown);
				}
			} else {
				lastErrorString = getString(R.string.error_no_connection);
			}
		} catch (Throwable e) {
			// Any failure while parsing or casting becomes the unknown error, which is written to
			// the error text below.
			lastErrorString = getString(R.string.error_unknown);
		}
		
		errorText.setText(lastErrorString);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item does nothing.
		SearchResultDTO resultDTO = (SearchResultDTO) listAdapter.getItem(position);

		if (resultDTO != null) {
			// Clearing the text posts a delayed load through afterTextChanged; cleanup inside
			// closeFragment removes that callback again.
			keywordInput.setText("");

			sendSearchResult(resultDTO, true);
		}
	}

	@Override
	public void onSegmentButtonSelected(int index, String title) {
		// A type change clears the list and loads at once, without the typing delay.
		selectedIndex = index;
		listAdapter.clearSuggestionList();
		loadSuggestion();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// An empty keyword consumes the action and does nothing.
			if (keywordInput.getText().toString().length() < 1) {
				return true;
			}

			SearchResultDTO searchResult = new SearchResultDTO();
			searchResult.setItemTitle(keywordInput.getText().toString());

			// Uses selectedIndex rather than asking the segments, so it relies on
			// onSegmentButtonSelected having kept it in step.
			String searchType = ids[selectedIndex];

			// Only title types submit free text; for cast, director and artist the action is not
			// consumed and returns false.
			if (searchType.equals("searchType_audioTitle") || searchType.equals("searchType_videoTitle")) {
				keywordInput.setText("");

				sendSearchResult(searchResult, true);
			}
		}
		return false;
	}
	// ------- Eop Callback event from implemented interfaces
	
	public void backButtonClicked(View view){
		try{
			closeFragment();
		}catch(Throwable tw){
			Log.e(getClass().getName(), "backButtonClicked", tw);
		}
	}
	@Override
	public void onClick(View v) {
		
		try{
			int id = v.getId();
			
			switch(id){
			case R.id.search_back_button:
				backButtonClicked(v);
				break;
			case R.id.search_clear_all_button:
				onClearAll(v);
				break;				
			}
		}catch(Throwable tw){
			Log.e(getClass().getName(), "onClick", tw);
		}
		
	}
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// closeFragment clears focus before cleanup removes this listener, so the keyboard is
		// hidden when the fragment closes.
		if(hasFocus == false){
			try{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
			}catch(Throwable tw){
				Log.e(getClass().getName(), "onFocusChange", tw);
			}
		}
	}
	
	public void onClearAll(View view){
		// Clearing fires afterTextChanged, which empties the list and schedules a load; for an
		// empty keyword that load only clears the error text.
		keywordInput.setText("");
	}

	@Override
	public void run() {
		// Runs on the UI thread through the list view's postDelayed, with the same cancellation as
		// every other scheduled load.
		loadSuggestion();
	}
}
