/*
 * Shows a paged grid of media items, using the query held in App.gridviewParam and keeping its
 * rows in the shared list App.gridData so they survive view recreation. Loading has two stages.
 * init asks the service for a total count, and onload parses that count; when it is above zero,
 * loadDataByOption requests the current index range. Each page reply is parsed by the parser that
 * matches its tag in params[0], then handed to createGrid for the first page or appendGrid for
 * later ones. onItemShow asks for the next page when the last cell appears. Failures go through
 * showDisplayMsg, whose code is kept in msgOption and re-shown after recreation.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.GridViewDataDTO;
import com.cyranex.nmjnavigator.android.dto.GridViewParamDTO;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;
import com.cyranex.nmjnavigator.android.service.GridViewService;
import com.cyranex.nmjnavigator.android.service.MenuService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.UI;
import com.cyranex.nmjnavigator.android.view.GridViewAdapter;

import java.util.List;

/**
 * Acts as the callback for network replies (onload), for adapter cell display (onItemShow), for
 * cell taps and for the two header buttons.
 */
public class GridViewFragment extends AbstractPaginationFragment implements LoadURLTask.LoadURLCallback, GridViewAdapter.GridViewItemCallback, AdapterView.OnItemClickListener, View.OnClickListener{
	/**
	 * A shared service instance; every request passes this fragment as the callback, so all
	 * replies come back through onload.
	 */
	private GridViewService gridViewService = GridViewService.getInstance();
	// -1 when no message is displayed
	private int msgOption = -1;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.layout_grid_view, container, false);
		((GridView)view.findViewById(R.id.gridview)).setAdapter(new GridViewAdapter(this));
		((GridView)view.findViewById(R.id.gridview)).setOnItemClickListener(this);
		view.findViewById(R.id.gridview_menu_button).setOnClickListener(this);
		view.findViewById(R.id.gridview_search_button).setOnClickListener(this);
		
		// A fresh creation starts a new query through init. On recreation, the saved message code
		// and the pagination state are restored instead, and no request is sent.
		if(savedInstanceState == null){
			msgOption = -1;
			init(view);
		}else{
			msgOption = savedInstanceState.getInt("msgOption");
			restoreInstanceState(savedInstanceState);
		}
		
		// Cleared so that a flag left set by an earlier view cannot stop onItemShow from
		// requesting more pages.
		isLoading = false;
		
		// After recreation, the rows already in App.gridData are bound to the new adapter without
		// fetching them again. After init this is null, so this step is skipped.
		if(App.gridData != null){
			createGrid(App.gridData, view);
		}
		
		if(msgOption != -1){
			showDisplayMsg(msgOption,view);
		}
		
		return view;

	}

	@Override
	public void onDetach() {

        // The shared rows are dropped only when the fragment is really being removed, not when the
        // view is recreated. That way a later grid starts empty, while recreation keeps its data.
        if(isRemoving()){
            App.gridData = null;
        }
        super.onDetach();
        System.gc();

	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Saved so that a no-data or error message comes back after recreation, via onCreateView.
        savedInstanceState.putInt("msgOption", msgOption);
        
        super.onSaveInstanceState(savedInstanceState);
    }
	
	/**
	 * If an earlier grid's list is still held, it is emptied and bound to the adapter so the old
	 * cells vanish. All pagination counters are then zeroed, so the next page starts at index 0.
	 * Finally the count request for the api type is sent, with its tag in params[0].
	 */
	public void init(View view) {
		if(App.gridData != null){
			App.gridData.clear();			
			createGrid(App.gridData, view); 
			// createGrid just set App.gridData to this same list. Setting it to null here makes
			// the first page reply go to createGrid rather than appendGrid.
			App.gridData = null;	
			startIndex = 0;
			endIndex =0;
			hasNext = false;
			isLoading = false;
			maxItem =0;
			nextEndIndex =0;
			nextStartIndex =0;
			totalItem =0;	
			msgOption = -1;
			((TextView)view.findViewById(R.id.displayMsg)).setText("");			
		}
		((MainActivity)getActivity()).showLoadMoreToast(true, view);
		if(App.gridviewParam.getApiType() == GridViewParamDTO.API_LIST_ALL_ITEM){
			gridViewService.listAllTotalItem(App.deviceDTO, App.gridviewParam.getMediaType(),App.gridviewParam.getFiltering(), App.gridviewParam.getKeyword(),
					new Object[]{"listAllTotalItem"}, this);
			
		}else if(App.gridviewParam.getApiType() == GridViewParamDTO.API_SEARCH_VIDEO || App.gridviewParam.getApiType() == GridViewParamDTO.API_SEARCH_PERSON){
			// Video searches and person searches both start from the same total video count.
			gridViewService.listTotalVideoItem(App.deviceDTO, App.gridviewParam.getKeyword(), App.gridviewParam.getFiltering(),
					new Object[]{"listTotalVideoItem"}, this);
			
		}else if(App.gridviewParam.getApiType() == GridViewParamDTO.API_SEARCH_ARTIST){
			gridViewService.searchTotalArtist(App.deviceDTO, App.gridviewParam.getKeyword(), 
					new Object[]{"searchTotalArtist"}, this);
		}
	}

	/**
	 * Sends a page request only when getLoadRange returns true, using the startIndex and endIndex
	 * it leaves set. Each request carries its tag, so onload can pick the matching parser.
	 */
	private void loadDataByOption(){
		try{
			msgOption = -1;
			boolean load = getLoadRange();			
			if(load){
				switch(App.gridviewParam.getApiType()){
					case GridViewParamDTO.API_LIST_ALL_ITEM:
						gridViewService.listAllItem(App.deviceDTO, App.gridviewParam.getMediaType(), App.gridviewParam.getFiltering(), App.gridviewParam.getKeyword(),
								startIndex, endIndex, "", new Object[]{"listAllItem"}, this);
						break;
					case GridViewParamDTO.API_SEARCH_VIDEO:
						// Only the video search also passes maxItem along with the range.
						gridViewService.searchVideo(App.deviceDTO, App.gridviewParam.getKeyword(), startIndex, endIndex, maxItem, "", 
								new Object[]{"searchVideo"}, this);
						break;
					case GridViewParamDTO.API_SEARCH_PERSON:
						gridViewService.searchPerson(App.deviceDTO, App.gridviewParam.getFiltering(), App.gridviewParam.getKeyword(), startIndex, endIndex, 
								new Object[]{"searchPerson"}, this);
						break;
					case GridViewParamDTO.API_SEARCH_ARTIST:
						gridViewService.searchArtist(App.deviceDTO, App.gridviewParam.getKeyword(), startIndex, endIndex, new Object[]{"searchArtist"}, this);
						break;
				}
			}
		}catch(Throwable tw){
			Log.e(getClass().getName(),"loadDataByOption",tw);
		}
	}
	
	/**
	 * Shows a first page. The items list itself becomes App.gridData, so pages added later in
	 * appendGrid go into this same list.
	 */
	private void createGrid(List<GridViewDataDTO> items, View view){
		try{
			msgOption = -1;
			
			App.gridData = items;
			
			GridViewAdapter adapter = (GridViewAdapter)((GridView)view.findViewById(R.id.gridview)).getAdapter();
			
			// The grid type comes from the module, such as MODULE_AUDIO, and is set before the
			// data is bound.
			adapter.setGridType(App.gridviewParam.getModule());
			adapter.setGridData(App.gridData);		
			adapter.notifyDataSetChanged();
			
			// Runs the inherited pagination step after the rows change, before onItemShow next
			// reads hasNext.
			calculateLoadMore();
			
			((MainActivity)getActivity()).showLoadMoreToast(false, view);
			if(App.currentTitle != null){
				((TextView)view.findViewById(R.id.gridview_title_text)).setText(App.currentTitle);
			}

		}catch(Throwable tw){
			Log.e(getClass().getName(),"createGrid",tw);
		}
	}
	
	/**
	 * Adds a later page to the shared list. This needs App.gridData to be non-null, which onload
	 * ensures by sending the first page to createGrid.
	 */
	private void appendGrid(List<GridViewDataDTO> items){
		try{
			msgOption = -1;
			
			App.gridData.addAll(items);
			
			GridViewAdapter adapter = (GridViewAdapter)((GridView)getView().findViewById(R.id.gridview)).getAdapter();
			
			adapter.setGridData(App.gridData);
			adapter.notifyDataSetChanged();
			
			calculateLoadMore();

			((MainActivity)getActivity()).showLoadMoreToast(false, getView());
			// Cleared only once the page is in, so onItemShow cannot ask for the next range while
			// this one is pending.
			isLoading = false;
		}catch(Throwable tw){
			Log.e(getClass().getName(),"appendGrid",tw);
		}
	}


	/**
	 * Turns a message code into text. A code other than 1, 2, 3 or 11 leaves the text empty.
	 * Loading is stopped before the message is shown.
	 */
	private void showDisplayMsg(int option, View view){
		try{
			isLoading = false;
			rollback();																										
			if(view!= null){
				if(App.currentTitle != null){
					((TextView)view.findViewById(R.id.gridview_title_text)).setText(App.currentTitle);
				}
				((MainActivity)getActivity()).showLoadMoreToast(false, getView());
				
				String msg = "";
				
				if (option == 1) {
					
					msg = view.getResources().getString(R.string.error_no_data_found);
					
				} else if (option == 2) {
					
					msg = view.getResources().getString(R.string.error_no_connection);
					
				} else if (option == 3) {
					
					msg = view.getResources().getString(R.string.error_unknown);
					
				} else if (option == 11) {
					
					msg = view.getResources().getString(R.string.error_database_not_found);
					
				}				

				// When rows are already on screen, the message appears as a toast so the grid
				// stays visible. With an empty grid, it is written into the displayMsg text
				// instead.
				if(App.gridData != null && App.gridData.size() >= 1) {
					Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
											
				} else {
				
					((TextView)view.findViewById(R.id.displayMsg)).setText(msg);
				}


				// Recorded only when a view was present, so onSaveInstanceState keeps a message
				// that was really shown.
				msgOption = option;
			}
		}catch(Throwable tw){
			Log.e(getClass().getName(),"showDisplayMsg",tw);
		}
	}
	
	@Override
	public void onload(String data, Object[] params, int httpStatus) {
		// A null body is treated as a lost connection (code 2), whatever the request was.
		if(data == null){
			
			showDisplayMsg(2, getView());
			
		}else{
			try{
				if(((String)params[0]).equals("listAllTotalItem") || ((String)params[0]).equals("listTotalVideoItem") || 
						((String)params[0]).equals("searchTotalArtist")){
					
					Object[] obj;
					
					if(((String)params[0]).equals("listTotalVideoItem")){
						obj = gridViewService.parseListTotalVideoItem(data);
						
					}else if(((String)params[0]).equals("searchTotalArtist")){
						obj = gridViewService.parseSearchTotalArtist(data);
						
					}else{
						obj = gridViewService.parseListAllTotalItem(data);
						
					}
					
					// obj[0] is the status and must be a Double: 0 is success, 11 is database not
					// found, and anything else is an unknown error. Any other type ends in the
					// catch below.
					int returnValue = ((Double)obj[0]).intValue();
					
					if (returnValue == 0) {
						
						totalItem = ((Double)obj[1]).intValue();
						// For example, a total of 25 starts the first page request. A total of 0
						// either leads back to a menu or shows the no-data message.
						if (totalItem > 0) {
							App.isSelectFromSource = false;
							loadDataByOption();										
						} else if (App.isSelectFromSource){
							
							if("movie".equals(App.selectedMenu.getItemID())){
								
								App.app.clearLastSavedMenuSelection();
								
								//force return to main menu
								MainMenuItemDTO[] firstLaunchMenu = MenuService.getInstance().getFirstLaunchMenuSet();
								App.parentMenu = firstLaunchMenu[0];
								App.selectedMenu = firstLaunchMenu[2];
								
								// Pops this grid off the back stack before executeMenu opens the
								// replacement menu.
								getFragmentManager().popBackStack();											
								((MainActivity)getActivity()).executeMenu(App.parentMenu, App.selectedMenu, true);								
								
							}else if ("tv_series".equals(App.selectedMenu.getItemID())){
								
								App.app.clearLastSavedMenuSelection();
								
								//force return to main menu
								MainMenuItemDTO[] playlistBaseMenu = MenuService.getInstance().getPlaylistBaseMenuSet();
								App.parentMenu = playlistBaseMenu[0];
								App.selectedMenu = playlistBaseMenu[1];
								
								getFragmentManager().popBackStack();											
								((MainActivity)getActivity()).executeMenu(App.parentMenu, App.selectedMenu, true);									
								
							}else{
								App.isSelectFromSource = false;
								
								//force return to main menu
								App.app.clearLastSavedMenuSelection();

								MainMenuItemDTO[] firstLaunchMenu = MenuService.getInstance().getFirstLaunchMenuSet();
								App.parentMenu = firstLaunchMenu[0];
								App.selectedMenu = firstLaunchMenu[1];
								
								getFragmentManager().popBackStack();											
								((MainActivity)getActivity()).executeMenu(App.parentMenu, App.selectedMenu, true);									

							}
							
						} else {
							
							showDisplayMsg(1, getView());										
							
						}
						
					} else if (returnValue == 11) {
						
						showDisplayMsg(returnValue, getView());																					

					} else {
						
						showDisplayMsg(3, getView());											
						
					}

				}else if(((String)params[0]).equals("listAllItem") || ((String)params[0]).equals("searchArtist") || ((String)params[0]).equals("searchPerson") ||
						((String)params[0]).equals("searchVideo")){	
					Object[] obj;
					
					if(((String)params[0]).equals("searchArtist")){
						obj = gridViewService.parseSearchArtist(App.deviceDTO, data);
						
					}else if(((String)params[0]).equals("searchPerson")){
						// Person searches filtered as director use the director parser; all other
						// person searches use the person parser.
						if(App.gridviewParam.getFiltering().equals("director")){
							obj = gridViewService.parseSearchDirector(App.deviceDTO, data);
						}else{
							obj = gridViewService.parseSearchPerson(App.deviceDTO, data);
						}
						
					}else if(((String)params[0]).equals("searchVideo")){
						obj = gridViewService.parseSearchVideo(App.deviceDTO,data);
						
					}else{
						// The listing parser is chosen by module, so audio and video rows are
						// built differently.
						if (App.gridviewParam.getModule() == GridViewParamDTO.MODULE_AUDIO){
							obj = gridViewService.parseListAllItemAudio(App.deviceDTO,data);
							
						}else{
							obj = gridViewService.parseListAllItemVideo(App.deviceDTO,data);
							
						}
					}
					
					
					int returnValue = ((Double)obj[0]).intValue();
					
					if (returnValue == 0) {
						
						@SuppressWarnings("unchecked")
						List<GridViewDataDTO> items = (List<GridViewDataDTO>)obj[1];
							
						// A null list means this is the first page after init, so the grid is
						// created. Otherwise the page is appended.
						if(App.gridData == null){
							
							createGrid(items, getView());
							
						}else{
							
							appendGrid(items);
							
						}
						
					} else if (returnValue == 11) {
						
						showDisplayMsg(returnValue, getView());															

					} else {
						
						showDisplayMsg(3, getView());
						
					}
					
				}
			}catch(Throwable e){
				// Any parse or cast failure, for any tag, shows the unknown-error message.
				showDisplayMsg(3, getView());				
			}
		}
	}

	@Override
	public void onItemShow(int position) {
		// Called for each shown cell. A page is requested only when the last loaded row appears,
		// more pages exist and none is pending. For example, with 40 rows, position 39 triggers
		// the next page.
		if(!isLoading && hasNext && position == App.gridData.size()-1 ){
			// Set before the request so that further show calls for the same cell do not send
			// duplicate requests.
			isLoading = true;
			((MainActivity)getActivity()).showLoadMoreToast(true, getView());
			loadDataByOption();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		try{
			GridViewAdapter adapter = (GridViewAdapter)((GridView)getView().findViewById(R.id.gridview)).getAdapter();
			GridViewDataDTO item = adapter.getItem(position);
	
			int module = App.gridviewParam.getModule();
			
			// An audio item opens its album list in depth 3, and a tv_show item opens its seasons
			// in depth 2. Both are handed over through static App fields. Any other item opens the
			// video detail screen.
			if(module == GridViewParamDTO.MODULE_AUDIO){
				
				App.albumParam = item;
				UI.replaceFragment(getFragmentManager(), R.id.main_depth_3, new AlbumListFragment(), true, "MainDepth.depth_2");
				
			}else if("tv_show".equals(App.gridviewParam.getFiltering())){
				
				App.seasonParam = item;
				UI.replaceFragment(getFragmentManager(), R.id.main_depth_2, new SeasonGridFragment(), true, "MainDepth.depth_1");
				
			}else{
				((MainActivity)getActivity()).startVideoDetailFragment(item);	
			}
		}catch(Throwable tw){
			Log.e(getClass().getName(),"onItemClick",tw);
		}		
	}

	@Override
	public void onClick(View view) {
		try{
			switch (view.getId()){
				case R.id.gridview_menu_button:{
					((MainActivity)getActivity()).showMenuPanel(view, false, true);
					break;
				}
				case R.id.gridview_search_button:{
					((MainActivity)getActivity()).startSearchFragment();
					break;
				}						
			}	
		} catch (Throwable tw) {
			Log.e(getClass().getName(),"onClick",tw);
		}
	}
}
