/*
 * Shows a paged, expandable list of songs for the selected category, rating view or search key,
 * fetched from the device through SongListService. onCreateView starts a request chain whose
 * replies all come back through onload, routed by the tag in the first slot of the Object array:
 * category list, then total count, then pages from listMusicItem or searchMusic. Those pages fill
 * or extend the shared App.songsList. Expanding a row fetches its extra details and collapses the
 * row open before it. The message code, open row and category id are saved so a recreated fragment
 * rebuilds from the cached list.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.ArtistDTO;
import com.cyranex.nmjnavigator.android.dto.GenreDTO;
import com.cyranex.nmjnavigator.android.dto.PlaybackDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.dto.SongInfoDTO;
import com.cyranex.nmjnavigator.android.service.SongListService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.view.SongListAdapter;

import java.util.List;

public class SongListFragment extends AbstractPaginationFragment implements LoadURLTask.LoadURLCallback, View.OnClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, SongListAdapter.SongListItemCallback {
    /**
     * Values compared with App.songListType; only TYPE_SEARCH changes the flow, switching to the
     * search-key requests, and it is also sent as the type argument of those requests.
     */
    public final static String TYPE_ALPHABET = "song";
    public final static String TYPE_SEARCH = "search_index";
    public final static String TYPE_RATING = "rating";
    private SongListAdapter songListAdapter = new SongListAdapter(this, this);
    private SongListService songListService = SongListService.getInstance();
    /**
     * Position of the one expanded group, or -1 when none is open; onGroupExpand and
     * onGroupCollapse keep it in step with the list.
     */
    private int currentOpenIndex = -1;
    /**
     * Menu item id the song pages are requested with; stays empty in search mode, where the search
     * key is used instead.
     */
    private String categoryId = "";
    /**
     * Code of the message on screen (1 no data, 2 no connection, 3 unknown error, 11 database not
     * found) or -1 for none; saved so a recreated view shows it again.
     */
    private int msgOption = -1;

    public SongListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_song_list, container, false);

        ExpandableListView songList = (ExpandableListView) view.findViewById(R.id.songsSongList);
        songList.setAdapter(this.songListAdapter);
        songList.setOnGroupCollapseListener(this);
        songList.setOnGroupExpandListener(this);

        view.findViewById(R.id.songlist_menu_button).setOnClickListener(this);
        view.findViewById(R.id.songlist_search_button).setOnClickListener(this);

        if (App.currentTitle != null) {
            ((TextView) view.findViewById(R.id.songlist_title_text)).setText(App.currentTitle);
        }

        // After recreation the request chain is not restarted; the saved fields and the cached
        // App.songsList are reused.
        if (savedInstanceState != null) {
            this.currentOpenIndex = savedInstanceState.getInt("currentOpenIndex");
            this.categoryId = savedInstanceState.getString("categoryId");
            this.msgOption = savedInstanceState.getInt("msgOption");

            restoreInstanceState(savedInstanceState);
        }
        else {
            this.msgOption = -1;
            ((MainActivity) this.getActivity()).showLoadMoreToast(true, view);

            // Category and rating lists first ask for the category list, whose reply then asks for
            // the total; a search goes straight to the total, passing the search key in the
            // category argument.
            if (!App.songListType.equals(SongListFragment.TYPE_SEARCH)) {
                this.categoryId = App.selectedMenu.getItemID();

                this.songListService.listMusicCategory(App.deviceDTO, App.songListType, "", new Object[] {
                    "listMusicCategory",
                }, this);
            }
            else {
                this.songListService.listTotalMusicItem(App.deviceDTO, App.songListSearchKey, SongListFragment.TYPE_SEARCH, new Object[] {
                    "listTotalMusicItem",
                }, this);
            }
        }

        // Leaves the paging lock open so onItemShow can ask for more once the last row shows.
        this.isLoading = false;

        // Fills the adapter from the cached list, both after recreation and when a list is already
        // held. populateUI clears msgOption, so the restored code is kept aside first.
        int restoredMsgOption = this.msgOption;
        if (App.songsList != null) {
            this.populateUI(App.songsList);
        }

        if (restoredMsgOption != -1) {
            this.showDisplayMsg(restoredMsgOption, view);
        }

        return view;
    }

    @Override
    public void onDetach() {
        // The cached list, type and search key are dropped only when the fragment is really being
        // removed. A detach during recreation keeps them for the new instance.
        if (this.isRemoving()) {
            App.songsList = null;
            App.songListSearchKey = null;
            App.songListType = null;
        }

        ((MainActivity) this.getActivity()).showLoadMoreToast(false, null);

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only these three fields are saved here; the list itself lives on in App.songsList, which
        // onDetach keeps during recreation.
        savedInstanceState.putInt("currentOpenIndex", this.currentOpenIndex);
        savedInstanceState.putString("categoryId", this.categoryId);
        savedInstanceState.putInt("msgOption", this.msgOption);

        super.onSaveInstanceState(savedInstanceState);
    }

    private void populateUI(List<SongInfoDTO> data) {
        this.msgOption = -1;

        // Stores the list even when totalItem is 0, so later pages go to appendList and onItemShow
        // can index it.
        App.songsList = data;

        // totalItem comes from the listTotalMusicItem reply; with 0 or less the adapter is left
        // untouched and the no-data message is shown.
        if (this.totalItem > 0) {
            this.songListAdapter.setSongs(data);
            this.songListAdapter.notifyDataSetChanged();

            this.calculateLoadMore();
        }
        else {
            this.showDisplayMsg(1, this.getView());
        }
    }

    private void appendList(List<SongInfoDTO> data) {
        this.msgOption = -1;

        // Grows the shared list in place and hands the whole list back to the adapter, so row
        // positions keep matching the App.songsList indexes used by onClick and the detail
        // replies.
        App.songsList.addAll(data);
        this.songListAdapter.setSongs(App.songsList);
        this.songListAdapter.notifyDataSetChanged();

        this.calculateLoadMore();
        this.isLoading = false; /* Need here because we don't call showDisplayMsg */
    }

    private void showDisplayMsg(int option, View view) {
        try {
            this.rollback();

            // Releasing the lock lets onItemShow request the page again when the last row shows.
            this.isLoading = false;

            ((MainActivity) this.getActivity()).showLoadMoreToast(false, this.getView());

            if (view != null) {
                // An option other than 1, 2, 3 or 11 leaves the text empty.
                String msg = "";

                if (option == 1) {
                    msg = view.getResources().getString(R.string.error_no_data_found);
                }
                else if (option == 2) {
                    msg = view.getResources().getString(R.string.error_no_connection);
                }
                else if (option == 3) {
                    msg = view.getResources().getString(R.string.error_unknown);
                }
                else if (option == 11) {
                    msg = view.getResources().getString(R.string.error_database_not_found);
                }

                // With no rows yet the text fills the empty-list label; once rows exist it goes in
                // a Toast so the list stays visible.
                if ((App.songsList == null) || (App.songsList.size() < 1)) {
                    ((TextView) view.findViewById(R.id.displayMsg)).setText(msg);
                }
                else {
                    Toast.makeText(this.getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }

                // Recorded only when a view was given, so onSaveInstanceState keeps just messages
                // that were shown.
                this.msgOption = option;
            }
        }
        catch (Throwable tw) {
            Log.e(this.getClass().getName(), "showDisplayMsg", tw);
        }
    }

    private void loadDataByOption() {
        try {
            this.msgOption = -1; /* Dismiss error message first if any */

            // When getLoadRange returns false nothing is requested and isLoading is left as it is.
            boolean load = this.getLoadRange();

            if (load) {
                if (App.songListType.equals(SongListFragment.TYPE_SEARCH)) {
                    // Search pages go by search key and are tagged searchMusic; all other types
                    // page through categoryId tagged listMusicItem, and onload routes on these
                    // tags.
                    this.songListService.searchMusicTitle(App.deviceDTO, App.songListSearchKey, this.startIndex, this.endIndex, this.maxItem, new Object[] {
                        "searchMusic",
                    }, this);
                }
                else {
                    this.songListService.listMusicItem(App.deviceDTO, this.categoryId, this.startIndex, this.endIndex, this.maxItem, App.songListType, "", new Object[] {
                        "listMusicItem",
                    }, this);
                }
            }
        }
        catch (Throwable tw) {
            Log.e(this.getClass().getName(), "loadDataByOption", tw);
            this.showDisplayMsg(3, this.getView());
        }
    }

    @Override
    public void onload(String data, Object[] o, int httpStatus) {
        // A null body is treated as a lost connection, message 2.
        if (data == null) {
            this.showDisplayMsg(2, this.getView());
        }
        else {
            try {
                if (((String) o[0]).equals("listMusicCategory")) { /* One time only */
                    Object[] obj = this.songListService.parseListMusicCategory(data);
                    // Each reply's first element is a Double status: 0 goes on, 11 shows the
                    // database-not-found message, and any other value shows the unknown-error
                    // message 3.
                    int returnValue = ((Double) obj[0]).intValue();

                    if (returnValue == 0) {
                        // Keeps the category list in App before asking for the total of this
                        // fragment's categoryId.
                        App.musicCategoryList = (List) obj[1];

                        this.songListService.listTotalMusicItem(App.deviceDTO, this.categoryId, App.songListType, new Object[] {
                            "listTotalMusicItem",
                        }, this);
                    }
                    else if (returnValue == 11) {
                        this.showDisplayMsg(returnValue, this.getView());
                    }
                    else {
                        this.showDisplayMsg(3, this.getView());
                    }
                }
                else if (((String) o[0]).equals("listTotalMusicItem")) { /* One time only */
                    Object[] obj = this.songListService.parseListTotalMusicItem(data);
                    int returnValue = ((Double) obj[0]).intValue();

                    if (returnValue == 0) {
                        // With a positive total the first page is loaded at once; a total of 0
                        // ends the chain with the no-data message.
                        this.totalItem = ((Double) obj[1]).intValue();

                        if (this.totalItem > 0) {
                            this.loadDataByOption();
                        }
                        else {
                            this.showDisplayMsg(1, this.getView());
                        }
                    }
                    else if (returnValue == 11) {
                        this.showDisplayMsg(returnValue, this.getView());
                    }
                    else {
                        this.showDisplayMsg(3, this.getView());
                    }
                }
                else if (((String) o[0]).equals("listMusicItem")) {
                    Object[] obj = this.songListService.parseListMusicItem(App.deviceDTO, data);
                    int returnValue = ((Double) obj[0]).intValue();

                    if (returnValue == 0) {
                        ((MainActivity) this.getActivity()).showLoadMoreToast(false, this.getView());

                        List<SongInfoDTO> items = (List<SongInfoDTO>) obj[1];

                        // A null cached list marks the first page, which replaces the list; later
                        // pages are appended.
                        if (App.songsList == null) {
                            this.populateUI(items);
                        }
                        else {
                            this.appendList(items);
                        }
                    }
                    else if (returnValue == 11) {
                        this.showDisplayMsg(returnValue, this.getView());
                    }
                    else {
                        this.showDisplayMsg(3, this.getView());
                    }
                }
                else if (((String) o[0]).equals("searchMusic")) {
                    Object[] obj = this.songListService.parseSearchMusicTitle(data);
                    int returnValue = ((Double) obj[0]).intValue();

                    if (returnValue == 0) {
                        ((MainActivity) this.getActivity()).showLoadMoreToast(false, this.getView());

                        List<SongInfoDTO> items = (List<SongInfoDTO>) obj[1];

                        if (App.songsList == null) {
                            this.populateUI(items);
                        }
                        else {
                            this.appendList(items);
                        }
                    }
                    else if (returnValue == 11) {
                        this.showDisplayMsg(returnValue, this.getView());
                    }
                    else {
                        this.showDisplayMsg(3, this.getView());
                    }
                }
                else if (((String) o[0]).equals("getParticularMusicSongInfo")) {
                    // The second tag slot carries the group position the request was made for in
                    // onGroupExpand, used as the index into App.songsList.
                    int index = ((Integer) o[1]).intValue();

                    Object[] obj = this.songListService.parseGetParticularMusicSongInfo(App.deviceDTO, data);
                    int returnValue = ((Double) obj[0]).intValue();

                    if (returnValue == 0) {
                        SongInfoDTO song = (SongInfoDTO) obj[1];
                        // Copies the detail fields into the cached song in place; once its genres
                        // are non-null, reopening the row does not fetch again.
                        App.songsList.get(index).setRating(song.getRating());
                        App.songsList.get(index).setTrack(song.getTrack());
                        App.songsList.get(index).setArtists(song.getArtists());
                        App.songsList.get(index).setGenres(song.getGenres());
                        App.songsList.get(index).setComposers(song.getComposers());

                        if (index == this.currentOpenIndex) { /* Refresh only if the group is still open */
                            this.songListAdapter.notifyDataSetChanged();
                        }
                    }
                    else if (returnValue == 11) {
                        this.showDisplayMsg(returnValue, this.getView());
                    }
                    else {
                        this.showDisplayMsg(3, this.getView());
                    }
                }
            }
            catch (Throwable e) {
                // Any cast or parse failure in a reply ends as the unknown-error message.
                this.showDisplayMsg(3, this.getView());
            }
        }
    }

    @Override
    public void onItemShow(int position) {
        // Requests the next page when the last row becomes visible. isLoading blocks a second
        // request until the current one ends, whether by appendList or showDisplayMsg.
        if ((!this.isLoading) && (this.hasNext)) {
            // Only the last row triggers paging: with 20 cached songs, position 19 requests the
            // next page and 18 does nothing.
            if (position == (App.songsList.size() - 1)) {
                this.isLoading = true;

                ((MainActivity) this.getActivity()).showLoadMoreToast(true, this.getView());

                this.loadDataByOption();
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Genre and artist views carry their DTO as tag and open a search of that type; any
            // other clicked view must carry an Integer song index, else the cast fails and is only
            // logged.
            switch (view.getId()) {
                case R.id.songlist_genre:
                    GenreDTO genreDTO = (GenreDTO) view.getTag();

                    SearchResultDTO srcDTO = new SearchResultDTO();
                    srcDTO.setItemID(genreDTO.getGenreId());
                    srcDTO.setItemTitle(genreDTO.getGenreName());

                    ((MainActivity) this.getActivity()).executeSearch(srcDTO, -1, "searchType_audioGenre", true, true);
                    break;
                case R.id.songlist_singer_name:
                    ArtistDTO artistDTO = (ArtistDTO) view.getTag();

                    SearchResultDTO artistSearchDTO = new SearchResultDTO();
                    artistSearchDTO.setItemID(artistDTO.getArtistId());
                    artistSearchDTO.setItemTitle(artistDTO.getArtistName());

                    ((MainActivity) this.getActivity()).executeSearch(artistSearchDTO, -1, "searchType_artist", true, true);
                    break;
                case R.id.songlist_menu_button:
                    ((MainActivity) this.getActivity()).showMenuPanel(view, false, true);
                    break;
                case R.id.songlist_search_button:
                    ((MainActivity) this.getActivity()).startSearchFragment();
                    break;
                default:
                    // Plays the tapped song alone, found by its index in App.songsList.
                    int index = ((Integer) view.getTag()).intValue();
                    PlaybackDTO playbackDTO = new PlaybackDTO();
                    playbackDTO.setModule(PlaybackDTO.MODULE_AUDIO);
                    playbackDTO.setMode("song");
                    playbackDTO.setMediaId(App.songsList.get(index).getSongId());
                    playbackDTO.setFiltering("album");
                    playbackDTO.setStartFrom("");
                    playbackDTO.setCategoryId("");
                    playbackDTO.setDisplay("marquee");
                    playbackDTO.setCache("disable");

                    App.app.startPlayback(this.getView(), playbackDTO);

                    break;
            }
        }
        catch (Throwable e) {
            Log.e(this.getClass().getName(), "onClick", e);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) { /* To prevent two or more group expand, automatically collapse the previous */
        // Each group's child is the song itself; genres still null means details were never
        // fetched, so they are requested with the group position as tag.
        SongInfoDTO song = this.songListAdapter.getChild(groupPosition, 0);

        if (song.getGenres() == null) {
            this.songListService.getParticularMusicSongInfo(App.deviceDTO, song.getSongId(), new Object[] {
                "getParticularMusicSongInfo",
                Integer.valueOf(groupPosition),
            }, this);
        }

        int groupToCollapse = this.currentOpenIndex; /* The previous opened will be close automatically */
        // The index is updated before collapsing because collapseGroup calls onGroupCollapse,
        // which then sees the new group still expanded and keeps the index. Example: with 5 open,
        // expanding 2 sets the index to 2, collapses 5, and 2 stays tracked.
        this.currentOpenIndex = groupPosition;

        ExpandableListView songList = (ExpandableListView) this.getView().findViewById(R.id.songsSongList);
        if (groupToCollapse >= 0) {
            songList.collapseGroup(groupToCollapse);
        }
        // While a group is open, ancestor views are asked not to intercept touch events;
        // onGroupCollapse lifts this when the tracked group closes.
        songList.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        ExpandableListView songList = (ExpandableListView) this.getView().findViewById(R.id.songsSongList);

        // Closing the tracked group by hand resets the index to -1 and lets ancestors intercept
        // again; a collapse caused by onGroupExpand leaves both unchanged.
        if (!songList.isGroupExpanded(this.currentOpenIndex)) { /* Close all group expand, just in case */
            this.currentOpenIndex = -1;
            songList.requestDisallowInterceptTouchEvent(false);
        }
    }
}
