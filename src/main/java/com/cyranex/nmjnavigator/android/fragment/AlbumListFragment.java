/*
 * Shows an album or a playlist as an expandable song list with play, search, share and menu
 * actions. In album mode one request fetches every song. In playlist mode the inherited pagination
 * fetches pages, and onItemShow asks for the next one when the last loaded row appears. Every
 * server reply arrives in onload, which picks its parser by the tag string in o[0] and stores the
 * results in the shared App.albumInfo or App.playlistItem fields. A recreated view redraws from
 * those fields. onDetach clears them only when the fragment is really being removed.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.AlbumInfoDTO;
import com.cyranex.nmjnavigator.android.dto.ArtistDTO;
import com.cyranex.nmjnavigator.android.dto.GenreDTO;
import com.cyranex.nmjnavigator.android.dto.PlaybackDTO;
import com.cyranex.nmjnavigator.android.dto.PlaylistItemDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.dto.SongInfoDTO;
import com.cyranex.nmjnavigator.android.service.AlbumListService;
import com.cyranex.nmjnavigator.android.service.SongListService;
import com.cyranex.nmjnavigator.android.support.LoadImageTask;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;
import com.cyranex.nmjnavigator.android.view.SongListAdapter;

public class AlbumListFragment extends AbstractPaginationFragment implements LoadURLTask.LoadURLCallback, View.OnClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, SongListAdapter.SongListItemCallback 
{
	/**
	 * Fragment modes, read from the KEY_FRAGMENT_TYPE argument; album is the default.
	 */
	public static final int TYPE_ALBUM = 1;
	public static final int TYPE_PLAYLIST = 2;
	
	public static final String KEY_FRAGMENT_TYPE = "fragmentType";
	public static final String KEY_ITEM_ID = "itemID";
	public static final String KEY_TOTAL_ITEM = "totalItem";
	
	
	private AlbumListService albumListService = AlbumListService.getInstance();
	private SongListService songListService = SongListService.getInstance();
	private SongListAdapter songListAdapter = new SongListAdapter(this, this);
	/**
	 * Position of the single expanded song group, or -1 when none is open.
	 */
	private int currentOpenIndex = -1;
	/**
	 * Last error code shown: 1 no data, 2 no connection, 3 unknown, 11 database not found; -1
	 * means none. It is saved so a recreated view can show the message again.
	 */
	private int msgOption = -1;
	private int fragmentType = TYPE_ALBUM;
	private String itemID = null;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The close button's tag -1 sends its clicks to the close case of onClick's generic
		// branch.
		View view = inflater.inflate(R.layout.layout_album_list, container, false);
		((Button)view.findViewById(R.id.album_close_button)).setTag(Integer.valueOf(-1));
		((Button)view.findViewById(R.id.album_close_button)).setOnClickListener(this);
		
		ExpandableListView songList = (ExpandableListView)view.findViewById(R.id.albumSongList);
		songList.setAdapter(this.songListAdapter);
		songList.setOnGroupCollapseListener(this);
		songList.setOnGroupExpandListener(this);
		
		Bundle args = getArguments();
		if(args != null) 
		{
			fragmentType = args.getInt(KEY_FRAGMENT_TYPE, TYPE_ALBUM);
			itemID = args.getString(KEY_ITEM_ID, null);
			// totalItem must come from the arguments before getLoadRange runs, because it limits
			// each playlist page.
			super.totalItem = args.getInt(KEY_TOTAL_ITEM);
		}
		
		// Requests go out only on a fresh creation; after recreation the data is already held in
		// the App fields and the pagination state is restored.
		if (savedInstanceState != null)
		{
			this.currentOpenIndex = savedInstanceState.getInt("currentOpenIndex");
			this.msgOption = savedInstanceState.getInt("msgOption");
			
			super.restoreInstanceState(savedInstanceState);
		}
		else 
		{
			this.msgOption = -1;
			((MainActivity)getActivity()).showLoadMoreToast(true, view);
			
			// Album mode takes its id from App.albumParam, not from the itemID argument, which
			// only the playlist request uses.
			if (fragmentType == TYPE_ALBUM)
				albumListService.getParticularMusicAlbumInfo(App.deviceDTO, App.albumParam.getItemID(), new Object[] {"getParticularMusicAlbumInfo"}, this);
			else if (fragmentType == TYPE_PLAYLIST)
				loadDataByOption();
		}
		
		View twitterButton = view.findViewById(R.id.album_twitter_button);
		twitterButton.setOnClickListener(this);
		
		View menuButton = view.findViewById(R.id.album_menu_button);
		menuButton.setOnClickListener(this);
		
		hideBtn(view);
		// Data comes from the shared App fields, so a recreated view can show the content that was
		// already fetched. populateUI clears msgOption, so the restored code is kept aside first.
		int restoredMsgOption = msgOption;
		if (App.albumInfo != null && fragmentType == TYPE_ALBUM)
			populateUI(App.albumInfo, view);
		else if (App.playlistItem != null && fragmentType == TYPE_PLAYLIST)
			populateUI(App.playlistItem, view);
		if (restoredMsgOption != -1)
			showDisplayMsg(restoredMsgOption, view);
		
		// Playlists have no share action and no close button, so the close button is taken out of
		// the layout entirely.
		if (fragmentType == TYPE_PLAYLIST)
		{
			((Button)view.findViewById(R.id.album_play_all)).setText(getString(R.string.playlist_list_play_all));
			twitterButton.setEnabled(false);
			twitterButton.setVisibility(View.INVISIBLE);
			
			Button closeButton = (Button)view.findViewById(R.id.album_close_button);
			((ViewGroup)closeButton.getParent()).removeView(closeButton);
		}
				
		return view;		
	}
	
	
	@Override
	public void onDetach() 
	{
		// isRemoving is false on a configuration change, so the shared data survives for the
		// recreated fragment; on a real removal it is cleared so the next list does not show stale
		// content.
		if (isRemoving())
		{
			App.albumInfo = null;
			App.playlistItem = null;
		}
		((MainActivity)getActivity()).showLoadMoreToast(false, null);
		this.songListAdapter.setSongs(null);
		this.songListAdapter.notifyDataSetChanged();
		
		super.onDetach();
		System.gc();
	}
	
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
		savedInstanceState.putInt("currentOpenIndex", currentOpenIndex);
		savedInstanceState.putInt("msgOption", msgOption);
		// The superclass call adds the pagination counters to the same Bundle.
		super.onSaveInstanceState(savedInstanceState);
    }
	
	
	public void closeAlbumList(View view)
	{
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
		getFragmentManager().popBackStack();
	}
	
	
	/**
	 * Resetting isLoading and rolling back lets onItemShow try the failed page again. If nothing
	 * has loaded, or there are no items, the message replaces the list area; otherwise a toast
	 * appears and the list stays visible. An unknown code gives an empty message.
	 */
	private void showDisplayMsg(int option, View view)
	{
		try
		{
			isLoading = false;
			rollback();
			
			if (view != null)
			{
				String msg = "";
				if (option == 1)
					msg = view.getResources().getString(R.string.error_no_data_found);
				else if (option == 2)
					msg = view.getResources().getString(R.string.error_no_connection);
				else if (option == 3)
					msg = view.getResources().getString(R.string.error_unknown);
				else if (option == 11)
					msg = view.getResources().getString(R.string.error_database_not_found);
				
				if ((App.albumInfo == null && App.playlistItem == null) || totalItem < 1)
					((TextView)view.findViewById(R.id.displayMsg)).setText(msg);
				else
					Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				
				// The code is only recorded when a view existed to show it.
				msgOption = option;
			}
		}
		catch(Throwable e)
		{
			Log.e(this.getClass().getName(), "showDisplayMsg");
		}
	}
	
	
	/**
	 * Clearing msgOption first means a later error code replaces it; with no songs, code 1 is
	 * shown instead of the list.
	 */
	private void populateUI(AlbumInfoDTO data, View view)
	{
		msgOption = -1;
		((TextView)view.findViewById(R.id.albumTitle)).setText(data.getTitle());
		
		String artist = "";
		int len = data.getArtists().size();
		// Joins artist names with commas, for example ["A", "B"] becomes "A, B".
		for(int i = 0; i < len; i++)
		{
			artist = artist + data.getArtists().get(i).getArtistName();
			if (i + 1 != len)
				artist = artist + ", ";
		}
		((TextView)view.findViewById(R.id.albumArtist)).setText(artist);
		((TextView)view.findViewById(R.id.albumYear)).setText(data.getYear());
		
		String track = data.getTotalTrack() + " ";
		// Only a parsed count above 1 gets the plural label, so "1" and "0" both get the singular
		// one.
		if (data.getTotalTrack() != null && Util.parseInt(data.getTotalTrack()) > 1)
			track += this.getResources().getString(R.string.album_list_tracks);
		else
			track += this.getResources().getString(R.string.album_list_track);
		((TextView)view.findViewById(R.id.albumTrack)).setText(track);
		
		LoadImageTask.execute((ImageView)view.findViewById(R.id.albumThumb), data.getThumbnail(), false, false);
		
		// For albums, totalItem comes from the song count that onload sets before this call.
		if (totalItem > 0)
		{
			showBtn(view);
			songListAdapter.setSongs(data.getSongs());
			songListAdapter.notifyDataSetChanged();
		}
		else 
		{
			showDisplayMsg(1, view);
		}		
	}
	
	private void populateUI(PlaylistItemDTO data, View view)
	{
		msgOption = -1;
		((TextView)view.findViewById(R.id.albumTitle)).setText(data.getTitle());
		
		String track = data.getTotalItem() + " ";
		if (data.getTotalItem() > 1)
			track += this.getResources().getString(R.string.album_list_tracks);
		else
			track += this.getResources().getString(R.string.album_list_track);
		((TextView)view.findViewById(R.id.albumTrack)).setText(track);
		
		if (totalItem > 0)
		{
			showBtn(view);
			songListAdapter.setSongs(data.getItems());
			songListAdapter.notifyDataSetChanged();
			// Only playlists page, so only this path sets hasNext, which onItemShow reads.
			calculateLoadMore();
		}
		else 
		{
			showDisplayMsg(1, view);
		}		
	}
	

	private void hideBtn(View view)
	{
		view.findViewById(R.id.album_play_all).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.album_twitter_button).setVisibility(View.INVISIBLE);
	}
	
	
	private void showBtn(View view)
	{
		view.findViewById(R.id.album_play_all).setVisibility(View.VISIBLE);
		
		if (fragmentType != TYPE_PLAYLIST)
		{	
			view.findViewById(R.id.album_twitter_button).setVisibility(View.VISIBLE);
		}
		
		((Button)view.findViewById(R.id.album_play_all)).setTag(Integer.valueOf(-2));
		((Button)view.findViewById(R.id.album_play_all)).setOnClickListener(this);
		
		view.findViewById(R.id.albumImgGroup).setTag(Integer.valueOf(-2));
		view.findViewById(R.id.albumImgGroup).setOnClickListener(this);
	}
	
	
	/**
	 * Merges a later page into the shared playlist, then gives the adapter the whole merged list.
	 * hasNext is recomputed and isLoading cleared so the next page can be triggered.
	 */
	private void appendList(PlaylistItemDTO data)
	{
		msgOption = -1;
		
		App.playlistItem.setTitle(data.getTitle());
		App.playlistItem.setTotalItem(data.getTotalItem());
		App.playlistItem.appendItems(data.getItems());
		
		songListAdapter.setSongs(App.playlistItem.getItems());
		songListAdapter.notifyDataSetChanged();
		this.calculateLoadMore();
		
		this.isLoading = false;
	}
	
	
	private void loadDataByOption()
	{
		try
		{
			// getLoadRange moves the range forward here, before the request is sent, so a failure
			// must be undone by rollback in showDisplayMsg.
			boolean load = super.getLoadRange();
			if (load)
			{
				msgOption = -1;
				songListService.getParticularMusicPlaylistInfo(App.deviceDTO, itemID, super.startIndex,super.endIndex, super.maxItem, "full", new Object[] {"getParticularMusicPlaylistInfo"}, this);
			}
		}
		catch(Throwable tw)
		{
			Log.e(this.getClass().getName(), "loadDataByOption", tw);
		}
	}
	
	
	@Override
	public void onload(String data, Object[] o, int httpStatus) 
	{
		// The loading toast is hidden before anything else, and a failure here is ignored so the
		// reply is still handled.
		try
		{
			((MainActivity)getActivity()).showLoadMoreToast(false, null);
		}
		catch(Throwable e) {}
		
		// An empty reply counts as a connection error (code 2).
		if (Util.isNullOrEmpty(data))
		{
			showDisplayMsg(2, this.getView());
		}
		else
		{
			try
			{
				if ( ((String)o[0]).equals("getParticularMusicAlbumInfo") )
				{
					Object[] obj = albumListService.parseGetParticularMusicAlbumInfo(App.deviceDTO, data);
					// Each parser returns the result code as a Double in obj[0] and the data in
					// obj[1]. Code 0 is success, 11 is shown as is, and any other code becomes 3.
					int returnValue = ((Double)obj[0]).intValue();
					
					if (returnValue == 0)
					{
						AlbumInfoDTO items = (AlbumInfoDTO)obj[1];
						// Album songs all arrive at once, so their count is the total.
						super.totalItem = items.getSongs().size();
						App.albumInfo = items;
						populateUI(items, getView());
					}
					else if (returnValue == 11)
					{
						showDisplayMsg(returnValue, this.getView());
					}
					else
					{
						showDisplayMsg(3, this.getView());
					}					
				}
				else if ( ((String)o[0]).equals("getParticularMusicSongInfo") )
				{
					// o[1] is the group position that onGroupExpand sent with the request, so the
					// details go into the matching cached song.
					int index = (Integer)o[1];
					Object[] obj = albumListService.parseGetParticularMusicSongInfo(App.deviceDTO, data);
					int returnValue = ((Double)obj[0]).intValue();
					
					if (returnValue == 0)
					{
						SongInfoDTO song = (SongInfoDTO)obj[1];
						if (fragmentType == TYPE_ALBUM)
						{
							App.albumInfo.getSongs().get(index).setRating(song.getRating());
							App.albumInfo.getSongs().get(index).setTrack(song.getTrack());
							App.albumInfo.getSongs().get(index).setArtists(song.getArtists());
							App.albumInfo.getSongs().get(index).setGenres(song.getGenres());
							App.albumInfo.getSongs().get(index).setComposers(song.getComposers());
						}
						else if (fragmentType == TYPE_PLAYLIST)
						{
							App.playlistItem.getItems().get(index).setRating(song.getRating());
							App.playlistItem.getItems().get(index).setTrack(song.getTrack());
							App.playlistItem.getItems().get(index).setArtists(song.getArtists());
							App.playlistItem.getItems().get(index).setGenres(song.getGenres());
							App.playlistItem.getItems().get(index).setComposers(song.getComposers());
						}
						// Redraw only if that song is still the open group, since only an expanded
						// row shows these details.
						if (index == currentOpenIndex)
							songListAdapter.notifyDataSetChanged();
					}
					else if (returnValue == 11)
					{
						showDisplayMsg(returnValue, this.getView());
					}
					else
					{
						showDisplayMsg(3, this.getView());
					}					
				}
				else if ( ((String)o[0]).equals("getParticularMusicPlaylistInfo") )
				{
					Object[] obj = songListService.parseParticularMusicPlaylistInfo(App.deviceDTO, data);
					int returnValue = ((Double)obj[0]).intValue();
					
					if (returnValue == 0)
					{
						PlaylistItemDTO items = (PlaylistItemDTO)obj[1];
						// The playlist total comes from the server, not from the page size.
						super.totalItem = items.getTotalItem();
						
						// No cached playlist means this is the first page; later pages are
						// appended to the cached one.
						if (App.playlistItem == null)
						{
							App.playlistItem = items;
							this.populateUI(items, getView());
						}
						else 
						{
							this.appendList(items);
						}
					}
					else if (returnValue == 11)
					{
						showDisplayMsg(returnValue, this.getView());
					}
					else
					{
						showDisplayMsg(3, this.getView());
					}					
				}
			}
			catch(Throwable e)
			{
				// Any parse or cast failure is reported as an unknown error (code 3).
				showDisplayMsg(3, this.getView());
			}
		}
	}
	
	
	@Override
	public void onClick(View view) 
	{
		try
		{
			int viewId = view.getId();
			
			if (viewId == R.id.songlist_genre)
			{
				// The tag is cast to GenreDTO; the list is closed before the genre search starts.
				GenreDTO genreDTO = (GenreDTO)view.getTag();
				SearchResultDTO srcDTO = new SearchResultDTO();
				srcDTO.setItemID(genreDTO.getGenreId());
				srcDTO.setItemTitle(genreDTO.getGenreName());
				
				this.closeAlbumList(view);
				((MainActivity)getActivity()).executeSearch(srcDTO, -1, "searchType_audioGenre", true, true);
			}
			else if (viewId == R.id.songlist_singer_name)
			{
				ArtistDTO artistDTO = (ArtistDTO)view.getTag();
				SearchResultDTO srcDTO = new SearchResultDTO();
				srcDTO.setItemID(artistDTO.getArtistId());
				srcDTO.setItemTitle(artistDTO.getArtistName());
				
				this.closeAlbumList(view);
				((MainActivity)getActivity()).executeSearch(srcDTO, -1, "searchType_artist", true, true);
			}
			else if (viewId == R.id.album_twitter_button) 
			{
				if (fragmentType == TYPE_ALBUM)
				{	
					// The placeholders in the text are filled with the album title and the device
					// name.
					String initialText = getString(R.string.twitter_music_init_text);
					initialText = initialText.replace("|MUSIC_TITLE|", App.albumInfo.getTitle());
					initialText = initialText.replace("|DEVICE_MODEL|", App.deviceDTO.getDeviceName());
					
					TwitterComposerFragment fragment = new TwitterComposerFragment();
					fragment.setInitialText(initialText);
					fragment.setShowsDialog(true);
					fragment.show(getFragmentManager(), null);
				}
			}
			else if (viewId == R.id.album_menu_button)
			{
				MainActivity parent = (MainActivity)getActivity();
                parent.showMenuPanel(view, false, true);
			}
			else
			{
				// Other clicks carry an Integer tag: -1 closes the list, -2 plays from the start,
				// and 0 or more is the song position to start from.
				int index = (Integer)view.getTag();
				
				if (index == -1)
				{
					closeAlbumList(view);
				}
				else 
				{
					PlaybackDTO playbackDTO = new PlaybackDTO();
					playbackDTO.setModule(PlaybackDTO.MODULE_AUDIO);
					playbackDTO.setMode("album");
					if (fragmentType == TYPE_ALBUM)
						playbackDTO.setMediaId(App.albumInfo.getAlbumId());
					else if (fragmentType == TYPE_PLAYLIST)
						playbackDTO.setMediaId(App.playlistItem.getId());
					
					String startFrom = null;
					if (index == -2)
						startFrom = "";
					else 
					{
						if (fragmentType == TYPE_ALBUM)
							startFrom = App.albumInfo.getSongs().get(index).getSongId();
						else if (fragmentType == TYPE_PLAYLIST)
						{
							// newer firmware starts a playlist from its 1-based position
							if (Util.parseInt(App.deviceDTO.getFirmwareVersion().substring(6, 12)) >= App.MIN_FW_USE_SONG_INDEX)
								startFrom = (index + 1) + "";
							else
								startFrom = App.playlistItem.getItems().get(index).getSongId();
						}
					}
					playbackDTO.setStartFrom(startFrom);
					playbackDTO.setDisplay("marquee");
					playbackDTO.setCache("disable");
					playbackDTO.setCategoryId(App.selectedMenu.getItemID());
					
					String filtering;
					// The parent menu id sets the filtering. A playlist menu also switches the
					// mode, and any other menu falls back to album filtering with no category.
					String menuItemId = App.parentMenu.getItemID();
					if (menuItemId.equals("by_genre"))
					{
						filtering = "genre";					
					}
					else if (menuItemId.equals("by_artist"))
					{
						filtering = "artist";
					}
					else if (menuItemId.equals("by_year"))
					{
						filtering = "year";
					}
					else if (menuItemId.equals("by_playlist"))
					{
						filtering = "playlist";
						playbackDTO.setMode("playlist");
					}
					else
					{
						filtering = "album";
						playbackDTO.setCategoryId("");
					}
						
					playbackDTO.setFiltering(filtering);
					
					App.app.startPlayback(getView(), playbackDTO);
				}
			}
		}		
		catch(Throwable e)
		{
			Log.e(this.getClass().getName(), "onClick", e);
		}
	}
	
	
	@Override
	public void onGroupExpand(int groupPosition) 
	{
		// Child 0 of each group is the song itself. Its details are fetched only once, while its
		// genres are still null.
		SongInfoDTO song = songListAdapter.getChild(groupPosition, 0);
		if (song.getGenres() == null)
			albumListService.getParticularMusicSongInfo(App.deviceDTO, song.getSongId(), new Object[] {"getParticularMusicSongInfo", groupPosition}, this);
		
		// currentOpenIndex moves to the new group before the old one collapses, so onGroupCollapse
		// sees an expanded group and keeps the index. Only one group stays open at a time.
		int groupToCollapse = currentOpenIndex;
		currentOpenIndex = groupPosition;
		
		final ExpandableListView songList = ((ExpandableListView)getView().findViewById(R.id.albumSongList));
		if (groupToCollapse >= 0)
		{		
			songList.collapseGroup(groupToCollapse);
		}
		// While a group is open, parent views are asked not to take over its touch events.
		songList.requestDisallowInterceptTouchEvent(true);
	}
	
	
	@Override
	public void onGroupCollapse(int groupPosition) 
	{
		ExpandableListView songList = ((ExpandableListView)getView().findViewById(R.id.albumSongList));
		
		// The state resets only when the tracked group itself is collapsed, not when onGroupExpand
		// closes the previous one.
		if (!songList.isGroupExpanded(currentOpenIndex))
		{
			currentOpenIndex = -1;
			songList.requestDisallowInterceptTouchEvent(false);
		}		
	}


	@Override
	public void onItemShow(int position) 
	{
		// Only playlists page. isLoading keeps a request in flight from being sent twice, and
		// hasNext stops requests once every item is loaded.
		if (!this.isLoading && this.fragmentType != TYPE_ALBUM && this.hasNext)
		{
			// Triggers when the last loaded row appears: with 60 items loaded, position 59 asks
			// for 60..119.
			if (position == App.playlistItem.getItems().size() - 1)
			{
				this.isLoading = true;
				((MainActivity)getActivity()).showLoadMoreToast(true, this.getView());
				
				this.loadDataByOption();
			}
		}
	}
}
