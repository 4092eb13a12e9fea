/*
 * Shows the detail screen for one video. When a video ID arrives in the arguments, it asks
 * VideoDetailsService for the video's info and shows a loading overlay. In the onload callback it
 * parses the reply into a VideoInfoDTO, which is kept both here and in the shared
 * App.videoInfoDTO. updateData then fills the title and images, reveals the buttons that fit the
 * video, and opens one of four tab panes (movie info, synopsis, file info, last watched) as a
 * child fragment in the detail container. Every button, the wallpaper and the touch interceptor go
 * through onClick, which dispatches to playback, an episode list, a database page or app, a tweet
 * composer, the main menu or closing. Tab choice, error text, the episode-list flag and the hidden
 * state of the top bar survive recreation through the saved bundle, while the video data is
 * reloaded from App.videoInfoDTO in onResume.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.MainActivity;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.PlaybackDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;
import com.cyranex.nmjnavigator.android.service.VideoDetailsService;
import com.cyranex.nmjnavigator.android.support.LoadImageTask;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;
import com.cyranex.nmjnavigator.android.view.ClickToTapConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own loader callback, click listener and list-item listener, so all of these
 * callbacks share the fields below.
 */
public class VideoDetailFragment extends Fragment implements LoadURLTask.LoadURLCallback, View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Bundle keys: the video ID comes in through the fragment arguments, and the other three are
     * written in onSaveInstanceState and read back in onCreateView.
     */
    public static final String VIDEO_DETAIL_VIDEO_ID = "VideoDetail.videoID";
    public static final String VIDEO_DETAIL_TAB_ID = "VideoDetail.tabID";
    public static final String VIDEO_DETAIL_ERROR_STRING = "VideoDetail.erroString";
    public static final String VIDEO_DETAIL_EPISODE_FLAG = "VideoDetail.isEpisodeListShown";

    /**
     * Tags for the child panes in the FragmentManager; the tab handlers look up the info pane by
     * its tag to avoid rebuilding the pane already shown, and the episode-list tag also names its
     * back-stack entry.
     */
    public static final String VIDEO_DETAIL_INFO_PANE_TAG = "VideoDetailFragment.detailInfoPane";
    public static final String VIDEO_DETAIL_EPISODE_LIST_TAG = "VideoDetailFragment.episodeList";

    /**
     * Formats filled with an ID by showTTWeb and showContentWeb; each takes exactly one %s.
     */
    private final static String URL_BASE_IMDB = "http://www.imdb.com/title/%s/";
    private final static String URL_BASE_TVDB = "http://thetvdb.com/?tab=series&id=%s";
    private final static String URL_BASE_TMDB = "http://www.themoviedb.org/movie/%s";

    private VideoDetailsService videoDetailService = VideoDetailsService.getInstance();
    /**
     * Data currently on screen; null until onload or onResume supplies it, and cleared in
     * onSaveInstanceState.
     */
    private VideoInfoDTO videoInfoDTO = null;

    /**
     * Resource ID of the tab button whose pane was last shown, or -1 for none; updateData only
     * reopens a pane when this is positive, which generated resource IDs are.
     */
    private int lastSelectedTab = -1;
    /**
     * False while the top bar and detail pane are slid out; saved under the literal key
     * isComponentShown.
     */
    private boolean isComponentShown = true;

    /**
     * Loading overlay added by showLoading(true); non-null while it is in the view tree, which
     * stops a second call from adding a duplicate.
     */
    private View loadingView = null;
    /**
     * Popup listing the database choices; each action that opens a page dismisses and nulls it
     * first, as does onDetach.
     */
    private PopupWindow dbListWindow = null;

    /**
     * Tap handler attached to the wallpaper, kept so onDetach can clear it.
     */
    private ClickToTapConverter closeListener = null;
    /**
     * Image loads started by updateData; onDetach cancels them if they are still running.
     */
    private LoadImageTask wallpaperTask = null;
    private LoadImageTask thumbnailTask = null;

    /**
     * Set true when episodeClicked adds the episode list, and carried across recreation; while it
     * is true, episodeClicked adds no further list.
     */
    public boolean isEpisodeListShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the framework adds the returned view to the container.
        View result = inflater.inflate(R.layout.layout_video_detail, container, false);
    
        ImageView wallpaper = (ImageView)result.findViewById(R.id.movieinfo_wallpaper_image);
        
        result.findViewById(R.id.movieinfo_movie_info_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_synopsis_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_file_info_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_last_watched_button).setOnClickListener(this);
        // The wallpaper gets no plain click listener; a ClickToTapConverter is given this fragment
        // as listener instead, and onClick's wallpaper case toggles the components.
        wallpaper.setClickable(true);
        closeListener = new ClickToTapConverter(wallpaper, this);
        result.findViewById(R.id.movieinfo_play_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_episode_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_db_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_twitter_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_close_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_menu_button).setOnClickListener(this);
        result.findViewById(R.id.movieinfo_thumbnail_group).setOnClickListener(this);

        TextView errorText = (TextView)result.findViewById(R.id.movieinfo_error_text);

        // Only view state is restored here; the video data itself is not saved and comes back in
        // onResume from App.videoInfoDTO.
        if (savedInstanceState != null)
        {
            lastSelectedTab = savedInstanceState.getInt(VIDEO_DETAIL_TAB_ID);
            errorText.setText(savedInstanceState.getString(VIDEO_DETAIL_ERROR_STRING));
            isEpisodeListShown = savedInstanceState.getBoolean(VIDEO_DETAIL_EPISODE_FLAG);
            // Defaults to true, so a bundle without this key shows the components.
            isComponentShown = savedInstanceState.getBoolean("isComponentShown", true);
        }

        return result;
    }

    @Override
    public void onStart()
    {
        // The arguments carry a video ID only until a reply is handled, because onload removes it;
        // after that, restarts skip the network request.
        Bundle args = getArguments();
        String videoID = null;

        if (args != null)
        {
            videoID = args.getString(VIDEO_DETAIL_VIDEO_ID, null);
        }

        if (videoID != null)
        {
            // Asynchronous request for the full record; the reply comes back through onload, and
            // the loading overlay stays up until then.
            videoDetailService.getVideoInfo(App.deviceDTO, videoID, "full", new Object[] { "getVideoInfo" }, this);

            showLoading(true);
        }

        // Runs on every start, hiding the action buttons and disabling the tabs until
        // showActivatedButtons enables them again for loaded data.
        hideUnusedButtons();

        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // Only fills the views when this instance has no data yet, for example after
            // onSaveInstanceState cleared it while a load is stored in App.videoInfoDTO.
            if (videoInfoDTO == null)
            {
                if (App.videoInfoDTO != null)
                {
                    videoInfoDTO = App.videoInfoDTO;
                    updateData(videoInfoDTO);
                }
            }
            
            // Restores the hidden state. The flag is flipped back to true first so that
            // showHideComponent takes its hide branch, which animates the components out, sets the
            // flag to false again and reinstalls the touch interceptor.
            if (!isComponentShown)
            {
                isComponentShown = !isComponentShown;
                showHideComponent(null);
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "onResume", tw);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Clearing this forces the next onResume through updateData, which rebuilds the views a
        // new instance starts without.
        videoInfoDTO = null;
        outState.putInt(VIDEO_DETAIL_TAB_ID, lastSelectedTab); 
        outState.putBoolean("isComponentShown", isComponentShown);

        // The error text is saved as shown, so a message set by onload survives recreation even
        // though the request is not repeated.
        outState.putString(VIDEO_DETAIL_ERROR_STRING, ((TextView)getView().findViewById(R.id.movieinfo_error_text)).getText().toString());
        outState.putBoolean(VIDEO_DETAIL_EPISODE_FLAG, isEpisodeListShown);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach()
    {
        // The shared record is cleared only when this fragment is really being removed, not on a
        // detach for a configuration change, so a recreated instance can still find it in
        // onResume.
        if (isRemoving())
        {
            App.videoInfoDTO = null;
        }

        // Pending image loads are cancelled so they stop working for a fragment that is going
        // away.
        if (wallpaperTask != null)
        {
            if (!wallpaperTask.isCancelled())
            {
                wallpaperTask.cancel(true);
            }
            
            wallpaperTask = null;
        }
        
        if (thumbnailTask != null)
        {
            if (!thumbnailTask.isCancelled())
            {
                thumbnailTask.cancel(true);
            }
            
            thumbnailTask = null;
        }
        
        if (closeListener != null)
        {
            closeListener.clearListener();
            closeListener = null;
        }
        
        if (dbListWindow != null)
        {
            dbListWindow.dismiss();
            dbListWindow = null;
        }
        
        // The view can already be null here; dropping the wallpaper bitmap lets its memory be
        // reclaimed.
        View view = getView();
        
        if (view != null)
        {
        	((ImageView)view.findViewById(R.id.movieinfo_wallpaper_image)).setImageBitmap(null);
        }
        
        super.onDetach();
        
        System.gc();
    }

    /**
     * Hands a search result to MainActivity.executeSearch; the host must be a MainActivity,
     * because the activity is cast without a check.
     */
    public void searchContentCallback(SearchResultDTO dto, String searchType)
    {
        MainActivity main = (MainActivity)getActivity();
        main.executeSearch(dto, -1, searchType, true, true);
    }

    public void closeEpisodeList()
    {
        try
        {
            FragmentManager manager = getFragmentManager();
            Fragment episodeList = manager.findFragmentByTag(VIDEO_DETAIL_EPISODE_LIST_TAG);

            // Only a list that is actually added is removed; the remove and the inclusive pop use
            // the same tag, so the back-stack entry pushed in episodeClicked goes away with the
            // view.
            if ((episodeList != null) && (episodeList.isAdded()))
            {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(episodeList);
                transaction.commit();
                manager.popBackStack(VIDEO_DETAIL_EPISODE_LIST_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "closeEpisodeList", tw);
        }
    }

    /**
     * The play button is looked up without a check, but the episode, database and Twitter buttons
     * are null-checked; showActivatedButtons can remove the first two from the tree, and
     * findViewById then no longer finds them.
     */
    private void hideUnusedButtons()
    {
        getView().findViewById(R.id.movieinfo_play_button).setVisibility(View.INVISIBLE);

        View tempView = getView().findViewById(R.id.movieinfo_episode_button);

        if (tempView != null)
        {
            tempView.setVisibility(View.INVISIBLE);
        }

        tempView = getView().findViewById(R.id.movieinfo_db_button);

        if (tempView != null)
        {
            tempView.setVisibility(View.INVISIBLE);
        }

        tempView = getView().findViewById(R.id.movieinfo_twitter_button);

        if (tempView != null)
        {
            tempView.setVisibility(View.INVISIBLE);
        }
        
        getView().findViewById(R.id.movieinfo_movie_info_button).setEnabled(false);
        getView().findViewById(R.id.movieinfo_synopsis_button).setEnabled(false);
        getView().findViewById(R.id.movieinfo_file_info_button).setEnabled(false);
        getView().findViewById(R.id.movieinfo_last_watched_button).setEnabled(false);
    }

    /**
     * Does nothing until videoInfoDTO is set. Buttons that do not apply are removed from their
     * parent rather than hidden, so a later call cannot show them again in this view.
     */
    private void showActivatedButtons()
    {
        if (videoInfoDTO != null)
        {
            View episodeButton = getView().findViewById(R.id.movieinfo_episode_button);
            View databaseButton = getView().findViewById(R.id.movieinfo_db_button);

            getView().findViewById(R.id.movieinfo_play_button).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.movieinfo_twitter_button).setVisibility(View.VISIBLE);

            if (episodeButton != null)
            {
                episodeButton.setVisibility(View.VISIBLE);
            }

            if (databaseButton != null)
            {
                databaseButton.setVisibility(View.VISIBLE);
            }

            ViewParent parent;

            // The episode button stays only for the tv_show and multiple_movie types; any other
            // type string removes it.
            if (!(videoInfoDTO.getVideoType().equals("tv_show") || videoInfoDTO.getVideoType().equals("multiple_movie")))
            {
                if (episodeButton != null)
                {
                    parent = episodeButton.getParent();
                    
                    if (parent != null)
                    {
                        ((ViewGroup)parent).removeView(episodeButton);
                    }
                }
            }

            // The database button goes only when both the content ID and the ttid used for the
            // IMDb links are null or empty; either one keeps it.
            if (Util.isNullOrEmpty(videoInfoDTO.getContentID()) && Util.isNullOrEmpty(videoInfoDTO.getTtid()))
            {
                if (databaseButton != null)
                {
                    parent = databaseButton.getParent();
                    
                    if (parent != null)
                    {
                        ((ViewGroup)parent).removeView(databaseButton);
                    }
                }
            }
            
            getView().findViewById(R.id.movieinfo_movie_info_button).setEnabled(true);
            getView().findViewById(R.id.movieinfo_synopsis_button).setEnabled(true);
            getView().findViewById(R.id.movieinfo_file_info_button).setEnabled(true);
            // The last-watched tab is usable only with a stored point of 1 or more, which matches
            // the check in showDetailFragment; a point of 0 leaves it disabled.
            getView().findViewById(R.id.movieinfo_last_watched_button).setEnabled(videoInfoDTO.getLastWatchedPoint() >= 1);
        }
    }

    /**
     * With show set to true, the overlay is added once, centred in the parent holder, which the
     * cast requires to be a RelativeLayout. With show set to false, it is removed from whatever
     * parent holds it.
     */
    private void showLoading(boolean show)
    {
        if (show)
        {
            if (loadingView == null)
            {
                ViewGroup parentHolder = (ViewGroup)getView().findViewById(R.id.movieinfo_parent_holder);
                View view = getActivity().getLayoutInflater().inflate(R.layout.layout_toast_loading, parentHolder, false);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((RelativeLayout)parentHolder).addView(view, params);
                loadingView = view;
            }
        }
        else
        {
            if (loadingView != null)
            {
                ((ViewGroup)loadingView.getParent()).removeView(loadingView);
                loadingView = null;
            }
        }
    }

    /**
     * Stores the DTO and fills the screen from it; any exception is logged, and a partly filled
     * screen stays up.
     */
    private void updateData(VideoInfoDTO dto)
    {
        try
        {
            videoInfoDTO = dto;

            // A null or empty title shows the untitled string instead.
            if ((dto.getTitle() != null) && (dto.getTitle().length() > 0))
            {
                ((TextView)getView().findViewById(R.id.movieinfo_title_text)).setText(dto.getTitle());
            }
            else
            {
                ((TextView)getView().findViewById(R.id.movieinfo_title_text)).setText(getString(R.string.untitled));
            }

            // Both images load in the background; the tasks are kept so onDetach can cancel them.
            thumbnailTask = LoadImageTask.execute((ImageView)getView().findViewById(R.id.movieinfo_thumbnail_image), dto.getThumbnailUrl(), false, false);
            wallpaperTask = LoadImageTask.execute((ImageView)getView().findViewById(R.id.movieinfo_wallpaper_image), dto.getPosterUrl(), true, false);

            // A watch status of 1 shows the watched badge; these badges are only made visible
            // here.
            if (videoInfoDTO.getWatchStatus() == 1)
            {
                getView().findViewById(R.id.movieinfo_thumbnail_watched_icon).setVisibility(View.VISIBLE);
            }

            if (videoInfoDTO.isIs3D())
            {
                getView().findViewById(R.id.movieinfo_thumbnail_3d_icon).setVisibility(View.VISIBLE);
            }

            showActivatedButtons();

            // Reopens the last pane. After a fresh load, onload sets this to the movie info tab,
            // so that pane opens first.
            if (lastSelectedTab > 0)
            {
                showDetailFragment(lastSelectedTab);
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "updateData", tw);
        }
    }

    /**
     * Gives the chosen tab the selected text style and the other three the plain one; the identity
     * comparison works because the passed button comes from the same view tree.
     */
    private void focusTab(Button focusPoint)
    {
        focusPoint.setTextAppearance(getActivity(), R.style.video_info_transparent_button_selected);

        Button[] tabs = new Button[]{(Button)getView().findViewById(R.id.movieinfo_movie_info_button), 
                                     (Button)getView().findViewById(R.id.movieinfo_synopsis_button),
                                     (Button)getView().findViewById(R.id.movieinfo_file_info_button),
                                     (Button)getView().findViewById(R.id.movieinfo_last_watched_button)};

        for (Button b : tabs)
        {
            if (b != focusPoint)
            {
                b.setTextAppearance(getActivity(), R.style.video_info_transparent_button);
            }
        }
    }

    private void showDetailFragment(int tabID)
    {
        try
        {
            // The last-watched pane is refused unless the stored point is at least 1; any other
            // tab only needs loaded data.
            if ((videoInfoDTO != null) && 
                (!(tabID == R.id.movieinfo_last_watched_button) || (videoInfoDTO.getLastWatchedPoint() >= 1)))
            {
                // Recorded before the pane is built, so a later updateData, such as after
                // recreation, reopens the same tab.
                lastSelectedTab = tabID;
                Button button = (Button)getView().findViewById(tabID);
                focusTab(button);
    
                FragmentManager manager = getFragmentManager();
    
                FragmentTransaction transaction = manager.beginTransaction();
                AbstractVideoInfoDetailFragment fragment = null;
    
                if (tabID == R.id.movieinfo_movie_info_button)
                {
                    fragment = new MovieInfoFragment();
                }
                else if (tabID == R.id.movieinfo_synopsis_button)
                {
                    fragment = new SynopsisFragment();
                }
                else if (tabID == R.id.movieinfo_file_info_button)
                {
                    fragment = new FileInfoFragment();
                }
                else if (tabID == R.id.movieinfo_last_watched_button)
                {
                    fragment = new LastWatchedFragment();
                }
    
                // Replacing under the pane tag keeps at most one detail pane, which the tab click
                // handlers find by that tag; this transaction is not added to the back stack.
                transaction.replace(R.id.movieinfo_detail_fragment_container, fragment, VIDEO_DETAIL_INFO_PANE_TAG);
                transaction.commit();
    
                if (videoInfoDTO != null)
                {
                    // commit only schedules the transaction, so the data is handed over before the
                    // new pane is attached.
                    fragment.populateData(videoInfoDTO);
                }
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "showDetailFragment", tw);
        }
    }

    /**
     * Opens the IMDb title page for the ttid through an ACTION_VIEW intent, closing the popup
     * first.
     */
    private void showTTWeb()
    {
        try
        {
            if (dbListWindow != null)
            {
                dbListWindow.dismiss();
                dbListWindow = null;
            }

            String url = String.format(URL_BASE_IMDB, videoInfoDTO.getTtid());
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webIntent);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "showTTWeb", tw);
        }
    }

    /**
     * Splits the content ID into a four-character prefix, compared in lower case, and the rest as
     * the ID. For example, TMDB42 gives the prefix tmdb and the ID 42 for the movie page format.
     * Callers reach this only with content IDs longer than four characters.
     */
    private void showContentWeb()
    {
        try
        {
            if (dbListWindow != null)
            {
                dbListWindow.dismiss();
                dbListWindow = null;
            }

            String url = "";
            String contentid = videoInfoDTO.getContentID();
            String contenttype = contentid.substring(0, 4).toLowerCase();
            String id = contentid.substring(4);

            if (contenttype.equals("tvdb"))
            {
                url = String.format(URL_BASE_TVDB, id);
            }
            else if (contenttype.equals("tmdb"))
            {
                url = String.format(URL_BASE_TMDB, id);
            }

            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webIntent);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "showContentWeb", tw);
        }
    }
    
    /**
     * Opens the title through the imdb URI scheme, which the popup offers only after
     * isUriAvailable found a handler; FLAG_ACTIVITY_NEW_TASK starts it as its own task.
     */
    private void showImdbApp()
    {
        try
        {
            if (dbListWindow != null)
            {
                dbListWindow.dismiss();
                dbListWindow = null;
            }

            String ttid = videoInfoDTO.getTtid();
            Intent imdbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("imdb:///title/" + ttid + "/"));
            imdbIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(imdbIntent);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "showImdbApp", tw);
        }
    }

    /**
     * Pops everything down to and including the back-stack entry named MainDepth.depth_2, then
     * removes this fragment with the close transition.
     */
    private void closeFragment()
    {
        try
        {
            getFragmentManager().popBackStack("MainDepth.depth_2", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(this).commit();
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "closeFragment", tw);
        }
    }

    /**
     * Callback for the load started in onStart. A reply that arrives while the fragment is not
     * resumed is dropped, and the video ID then stays in the arguments, so the next onStart
     * requests it again.
     */
    @Override
    public void onload(String data, Object[] extra, int httpStatus)
    {
        TextView errorText;
        
        try
        {
            if (isResumed())
            {
                errorText = (TextView)getView().findViewById(R.id.movieinfo_error_text);
                
                showLoading(false);

                // Removing the ID stops later onStart calls from fetching again once a reply has
                // been handled, whether it succeeded or not.
                getArguments().remove(VIDEO_DETAIL_VIDEO_ID);

                // A null result is reported as no connection. Otherwise element 0 is a numeric
                // status held as a Double, and on status 0 element 1 is the DTO.
                Object[] result = videoDetailService.parseVideoInfoXML(data, App.deviceDTO);

                if (result != null)
                {
                    // 0 means success, 11 a missing database, and every other code gives the
                    // unknown error.
                    int resultCode = ((Double)result[0]).intValue();

                    if (resultCode == 0)
                    {
                        VideoInfoDTO dto = (VideoInfoDTO)result[1];
    
                        App.videoInfoDTO = dto;
                        // A fresh load always opens on the movie info tab, replacing any tab
                        // restored from the bundle.
                        lastSelectedTab = R.id.movieinfo_movie_info_button;
                        
                        updateData(dto);
                    }
                    else if (resultCode == 11)
                    {
                        errorText.setText(getString(R.string.error_database_not_found));
                    }
                    else
                    {
                        errorText.setText(getString(R.string.error_unknown));
                    }
                }
                else
                {
                    errorText.setText(getString(R.string.error_no_connection));
                }
            }
        }
        catch(Throwable e)
        {
            // Any failure, including a result of unexpected shape, shows the unknown error; this
            // lookup needs the view to still exist.
            errorText = (TextView)getView().findViewById(R.id.movieinfo_error_text);
            errorText.setText(getString(R.string.error_unknown));
        }
    }

    /**
     * Single dispatcher for all clicks. The thumbnail group and the play button share a case; the
     * wallpaper toggles the components, while the touch interceptor only shows them.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            int id = v.getId();
    
            switch (id)
            {
                case R.id.movieinfo_last_watched_button:
                {
                    lastWatchedClicked(v);
                    break;
                }
                case R.id.movieinfo_file_info_button:
                {
                    fileInfoClicked(v);
                    break;
                }
                case R.id.movieinfo_synopsis_button:
                {
                    synopsisClicked(v);
                    break;
                }
                case R.id.movieinfo_movie_info_button:
                {
                    movieInfoClicked(v);
                    break;
                }
                case R.id.movieinfo_thumbnail_group:
                case R.id.movieinfo_play_button:
                {
                    playClicked(v);
                    break;
                }
                case R.id.movieinfo_episode_button:
                {
                    episodeClicked(v);
                    break;
                }
                case R.id.movieinfo_db_button:
                {
                    dbButtonClicked(v);
                    break;
                }
                case R.id.movieinfo_twitter_button:
                {
                    twitterClicked(v);
                    break;
                }
                case R.id.movieinfo_menu_button:
                {
                    menuClicked(v);
                    break;
                }
                case R.id.movieinfo_close_button:
                {
                    closeClicked(v);
                    break;
                }
                case R.id.movieinfo_wallpaper_image:
                {
                    showHideComponent(v);
                    break;
                }
                case R.id.movieinfo_touch_interceptor:
                {
                    showComponent(v);
                    break;
                }
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "onClick", tw);
        }
    }

    /**
     * Plays one episode. The clicked view's tag must be an Integer index into the loaded episode
     * list, and that entry's episode ID becomes the media ID, with quantity all and mode new.
     */
    public void playEpisode(View view)
    {
        try
        {
            Log.v(this.getClass().getName(), "playEpisode: " + (Integer)view.getTag());
    
            PlaybackDTO playbackDTO = new PlaybackDTO();
            playbackDTO.setQuantity("all");
            playbackDTO.setModule(PlaybackDTO.MODULE_VIDEO);
            playbackDTO.setMediaId(videoInfoDTO.getEpisodes().get((Integer)view.getTag()).getEpisodeId());
            playbackDTO.setMode("new");
            playbackDTO.setChapter("");
            playbackDTO.setDisplay("show");
            playbackDTO.setCache("disable");
    
            App.app.startPlayback(view, playbackDTO);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "playEpisode", tw);
        }
    }

    /**
     * Builds the same request as playClicked except for mode bookmark.
     */
    public void playLastWatched(View view)
    {
        try
        {
            Log.v(this.getClass().getName(), "playLastWatched:");
    
            PlaybackDTO playbackDTO = new PlaybackDTO();
    
            if (videoInfoDTO.getVideoType().equals("tv_show"))
            {
                playbackDTO.setQuantity("all");
            }
            else
            {
                playbackDTO.setQuantity("single");
            }
    
            playbackDTO.setModule(PlaybackDTO.MODULE_VIDEO);
            playbackDTO.setMediaId(videoInfoDTO.getVideoId());
            playbackDTO.setMode("bookmark");
            playbackDTO.setChapter("");
            playbackDTO.setDisplay("show");
            playbackDTO.setCache("disable");
    
            App.app.startPlayback(view, playbackDTO);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "playLastWatched", tw);
        }
    }

    /**
     * Opens MainActivity's menu panel for the pressed view.
     */
    private void menuClicked(View view)
    {
        try
        {
            ((MainActivity)getActivity()).showMenuPanel(view, false, true);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "menuClicked", tw);
        }
    }

    private void closeClicked(View view)
    {
        try
        {
            closeFragment();
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "closeClicked", tw);
        }
    }

    /**
     * Adds the episode list only for the tv_show and multiple_movie types, only when no
     * EpisodeListFragment is under the tag, and only while isEpisodeListShown is false;
     * closeEpisodeList takes it away.
     */
    private void episodeClicked(View view)
    {
        try
        {
            if ((videoInfoDTO != null) && (videoInfoDTO.getVideoType().equals("tv_show") || videoInfoDTO.getVideoType().equals("multiple_movie")))
            {
                FragmentManager manager = getFragmentManager();
                Fragment fragment = manager.findFragmentByTag(VIDEO_DETAIL_EPISODE_LIST_TAG);
    
                if ((fragment == null) || !(fragment instanceof EpisodeListFragment))
                {
                    if (!isEpisodeListShown)
                    {
                        isEpisodeListShown = true;
                        FragmentTransaction transaction = manager.beginTransaction();
                        EpisodeListFragment episodeList = new EpisodeListFragment();
                        episodeList.populateData(videoInfoDTO);
                        transaction.replace(R.id.movieinfo_episode_list_group, episodeList, VIDEO_DETAIL_EPISODE_LIST_TAG);
                        // The back-stack entry shares the tag's name, so closeEpisodeList's
                        // inclusive pop finds it.
                        transaction.addToBackStack(VIDEO_DETAIL_EPISODE_LIST_TAG);
                        transaction.commit();
                    }
                }
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "episodeClicked", tw);
        }
    }

    /**
     * Chooses among three outcomes. With a ttid and a content ID longer than four characters, a
     * popup offers the choice; with only one of them, that page opens directly. A content ID of
     * four characters or fewer counts as absent, so with no ttid as well, nothing happens.
     */
    private void dbButtonClicked(View view)
    {
        try
        {
            String ttid = videoInfoDTO.getTtid();
            String contentid = videoInfoDTO.getContentID();
    
            // Nulls become empty strings so the length checks below can run.
            if (ttid == null)
            {
                ttid = "";
            }
    
            if (contentid == null)
            {
                contentid = "";
            }
    
            if ((ttid.length() > 0) && (contentid.length() > 4))
            {
                dbListWindow = new PopupWindow(getActivity());
                dbListWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_menu));
                dbListWindow.setWidth(getResources().getDimensionPixelSize(R.dimen.menu_popup_width));
                dbListWindow.setHeight(getResources().getDimensionPixelSize(R.dimen.menu_popup_height));
    
                ListView lv = new ListView(getActivity(), null, android.R.attr.listViewStyle);
    
                // Entry order must match onItemClick: 0 is the content database, 1 is IMDb on the
                // web, and 2 is the IMDb app when present. A prefix other than tvdb or tmdb leaves
                // entry 0 with an empty title.
                String contentDbTitle = "", imdbWebTitle = getString(R.string.video_info_database_name_imdb), imdbAppTitle = "";
                String contentIDType = contentid.substring(0, 4).toLowerCase();
                
                if (contentIDType.equals("tvdb"))
                {
                    contentDbTitle = getString(R.string.video_info_database_name_tvdb);
                }
                else if (contentIDType.equals("tmdb"))
                {
                    contentDbTitle = getString(R.string.video_info_database_name_tmdb);
                }
    
                // The app entry is listed only if some activity can handle the imdb scheme.
                if (isUriAvailable(getActivity(), "imdb:///find"))
                {
                    imdbAppTitle = getString(R.string.video_info_database_name_imdb_app);
                }
    
                List<String> titles = new ArrayList<String>();
                
                titles.add(contentDbTitle);
                titles.add(imdbWebTitle);
                
                if (!imdbAppTitle.isEmpty())
                {
                	titles.add(imdbAppTitle);
                }
                
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles);
    
                lv.setAdapter(adapter);
                // These values are raw pixels, not scaled by density.
                lv.setPadding(0, 25, 0, 0);
                lv.setDivider(new ColorDrawable(0xffdedede));
                lv.setDividerHeight(1);
    
                dbListWindow.setContentView(lv);
                dbListWindow.setTouchable(true);
                dbListWindow.setFocusable(true);
    
                lv.setOnItemClickListener(this);
    
                // Drops down from the database button, 20 pixels below it.
                dbListWindow.showAsDropDown(view, 0, 20);
            }
            else if (contentid.length() > 4)
            {
                showContentWeb();
            }
            else if (ttid.length() > 0)
            {
                showTTWeb();
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "dbButtonClicked", tw);
        }
    }

	/**
	 * True when some installed activity resolves an ACTION_VIEW intent for the URI; PackageManager
	 * checks this without starting anything.
	 */
	private boolean isUriAvailable(Context context, String uri)
	{
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return context.getPackageManager().resolveActivity(intent, 0) != null;
	}

    /**
     * Starts playback of the loaded video, with quantity all for tv_show and single for any other
     * type, in mode new with caching disabled.
     */
    private void playClicked(View view)
    {
        try
        {
            PlaybackDTO playbackDTO = new PlaybackDTO();
    
            if (videoInfoDTO.getVideoType().equals("tv_show"))
            {
                playbackDTO.setQuantity("all");
            }
            else
            {
                playbackDTO.setQuantity("single");
            }
    
            playbackDTO.setModule(PlaybackDTO.MODULE_VIDEO);
            playbackDTO.setMediaId(videoInfoDTO.getVideoId());
            playbackDTO.setMode("new");
            playbackDTO.setChapter("");
            playbackDTO.setDisplay("show");
            playbackDTO.setCache("disable");
    
            App.app.startPlayback(view, playbackDTO);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "playClicked", tw);
        }
    }

    private void twitterClicked(View view)
    {
        try
        {
            String initialText = getString(R.string.twitter_video_init_text);
            // The tweet template uses the |VIDEO_TITLE| and |DEVICE_MODEL| placeholders, which are
            // filled with the title (the "untitled" string when it has none, as on screen) and the
            // device name.
            initialText = initialText.replace("|VIDEO_TITLE|", (videoInfoDTO.getTitle() != null) ? videoInfoDTO.getTitle() : getString(R.string.untitled));
            initialText = initialText.replace("|DEVICE_MODEL|", App.deviceDTO.getDeviceName());
    
            // Shown as a dialog fragment with no tag.
            TwitterComposerFragment fragment = new TwitterComposerFragment();
            fragment.setInitialText(initialText);
            fragment.setShowsDialog(true);
            fragment.show(getFragmentManager(), null);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "twitterClicked", tw);
        }
    }

    /**
     * Each tab handler looks up the current pane by tag and rebuilds only when it is of a
     * different type; a missing pane fails instanceof and so is built.
     */
    private void movieInfoClicked(View view)
    {
        try
        {
            AbstractVideoInfoDetailFragment detailFragment = (AbstractVideoInfoDetailFragment)getFragmentManager().findFragmentByTag(VIDEO_DETAIL_INFO_PANE_TAG);
    
            if (!(detailFragment instanceof MovieInfoFragment))
            {
                showDetailFragment(view.getId());
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "movieInfoClicked", tw);
        }
    }

    private void synopsisClicked(View view)
    {
        try
        {
            AbstractVideoInfoDetailFragment detailFragment = (AbstractVideoInfoDetailFragment)getFragmentManager().findFragmentByTag(VIDEO_DETAIL_INFO_PANE_TAG);
    
            if (!(detailFragment instanceof SynopsisFragment))
            {
                showDetailFragment(view.getId());
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "synopsisClicked", tw);
        }
    }

    private void fileInfoClicked(View view)
    {
        try
        {
            AbstractVideoInfoDetailFragment detailFragment = (AbstractVideoInfoDetailFragment)getFragmentManager().findFragmentByTag(VIDEO_DETAIL_INFO_PANE_TAG);
    
            if (!(detailFragment instanceof FileInfoFragment))
            {
                showDetailFragment(view.getId());
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "fileInfoClicked", tw);
        }
    }

    private void lastWatchedClicked(View view)
    {
        try
        {
            AbstractVideoInfoDetailFragment detailFragment = (AbstractVideoInfoDetailFragment)getFragmentManager().findFragmentByTag(VIDEO_DETAIL_INFO_PANE_TAG);
    
            if (!(detailFragment instanceof LastWatchedFragment))
            {
                showDetailFragment(view.getId());
            }
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "lastWatchedClicked", tw);
        }
    }

    /**
     * Toggles the top bar and detail pane. Hiding slides both out and makes the touch interceptor
     * clickable; showing slides them back and makes the interceptor inert again. The view argument
     * is not used.
     */
    private void showHideComponent(View view)
    {
    	View touchInterceptor = getView().findViewById(R.id.movieinfo_touch_interceptor);
        if (isComponentShown)
        {
            Animation topBarAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top_component);
            Animation detailPaneAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom_component);

            getView().findViewById(R.id.movieinfo_top_bar_group).startAnimation(topBarAnimation);
            getView().findViewById(R.id.movieinfo_detail_group).startAnimation(detailPaneAnimation);

            isComponentShown = false;
        	
            // The converter is stored in the view's tag so that the show branch can find and clear
            // it.
            ClickToTapConverter listener = new ClickToTapConverter(touchInterceptor, this);
            touchInterceptor.setClickable(true);
            touchInterceptor.setTag(listener);
        }
        else
        {
            Animation topBarAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top_component);
            Animation detailPaneAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom_component);

            getView().findViewById(R.id.movieinfo_top_bar_group).startAnimation(topBarAnimation);
            getView().findViewById(R.id.movieinfo_detail_group).startAnimation(detailPaneAnimation);

            isComponentShown = true;

            Object tag = touchInterceptor.getTag();
            if (tag != null)
            {
            	((ClickToTapConverter)tag).clearListener();
            	touchInterceptor.setTag(null);
            }
            
            touchInterceptor.setOnClickListener(null);
            touchInterceptor.setClickable(false);
        }
    }

    /**
     * Used for taps on the interceptor, which only ever bring the components back.
     */
    private void showComponent(View view)
    {
        if (!isComponentShown)
        {
            showHideComponent(view);
        }
    }

    /**
     * Positions match the list built in dbButtonClicked; position 2 exists only when the IMDb app
     * entry was added.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        if (position == 0)
        {
            showContentWeb();
        }
        else if (position == 1)
        {
            showTTWeb();
        }
        else if (position == 2)
        {
            showImdbApp();
        }
    }
}
