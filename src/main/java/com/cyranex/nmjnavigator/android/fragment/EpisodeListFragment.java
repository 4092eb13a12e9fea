/*
 * Shows a video's episodes in an expandable list, one group per episode, with at most one group
 * kept open by the expand and collapse handlers. Episode data comes from the shared
 * App.videoInfoDTO, read when the view is built or on resume, and is handed to the adapter by
 * populateData, which also reopens the remembered group. Expanding a group whose synopsis is
 * missing starts a fetch through VideoDetailsService, and onload stores the parsed synopsis on
 * that episode. onClick, which ClickToTapConverter is given as listener for the episodelist_group
 * view, runs a slide-out animation whose end asks the parent fragment tagged "MainDepth.depth_2"
 * to close this list; play requests go to that same parent.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.EpisodeDTO;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;
import com.cyranex.nmjnavigator.android.service.VideoDetailsService;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.view.ClickToTapConverter;
import com.cyranex.nmjnavigator.android.view.EpisodeListAdapter;

public class EpisodeListFragment extends Fragment implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener, LoadURLTask.LoadURLCallback, View.OnClickListener,
      EpisodeListAdapter.EpisodeListPlayCallback, Animation.AnimationListener
{
   /**
    * Bundle keys for the open group index and the first-launch flag, written in
    * onSaveInstanceState and read back in onCreate.
    */
   private static final String EPISODE_LIST_KEY_OPEN_INDEX = "EpisodeListFragment.currentOpenIndex";
   private static final String EPISODE_LIST_KEY_LAUNCH_FLAG = "EpisodeListFragment.isFirstLaunch";

   private ExpandableListView episodeList = null;
   private TextView errorText = null;

   private VideoInfoDTO videoInfoDTO = null;

   private boolean populated = false;
   /**
    * Stays true until a saved state is restored, so the slide-in animation in onCreateView runs
    * only on the first creation.
    */
   private boolean isFirstLaunch = true;

   private EpisodeListAdapter listAdapter = null;
   /**
    * Position of the expanded group, or -1 when none is open; it survives recreation so
    * populateData can expand it again.
    */
   private int currentOpenIndex = -1;

   private VideoDetailsService videoDetailService = VideoDetailsService.getInstance();

   private ClickToTapConverter closeListener = null;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      listAdapter = new EpisodeListAdapter(this);
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null)
      {
         currentOpenIndex = savedInstanceState.getInt(EPISODE_LIST_KEY_OPEN_INDEX);
         isFirstLaunch = savedInstanceState.getBoolean(EPISODE_LIST_KEY_LAUNCH_FLAG, true);
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View result = inflater.inflate(R.layout.layout_episode_list_fragment, container, false);

      episodeList = (ExpandableListView) result.findViewById(R.id.movieinfo_episode_list);
      errorText = (TextView) result.findViewById(R.id.episodelist_error_text);

      closeListener = new ClickToTapConverter(result.findViewById(R.id.episodelist_group), this);

      // Take the shared DTO only when none is set, so data already given through populateData is
      // not replaced.
      if (App.videoInfoDTO != null && videoInfoDTO == null)
      {
         videoInfoDTO = App.videoInfoDTO;
      }

      episodeList.setAdapter(listAdapter);

      episodeList.setOnGroupCollapseListener(this);
      episodeList.setOnGroupExpandListener(this);

      // populateData does nothing to the list while episodeList is null, so data that arrived
      // before the view existed is applied here.
      if (videoInfoDTO != null)
         populateData(videoInfoDTO);

      if (isFirstLaunch)
      {
         Animation openAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
         episodeList.startAnimation(openAnimation);
      }

      return result;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      outState.putInt(EPISODE_LIST_KEY_OPEN_INDEX, currentOpenIndex);
      // Always false, so any fragment rebuilt from this state skips the slide-in animation.
      outState.putBoolean(EPISODE_LIST_KEY_LAUNCH_FLAG, false);
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onResume()
   {
      super.onResume();

      if (videoInfoDTO == null && App.videoInfoDTO != null)
      {
         videoInfoDTO = App.videoInfoDTO;
      }

      // The populated flag keeps each resume from handing the same episodes to the adapter again
      // once they have been applied.
      if (videoInfoDTO != null && !populated)
         populateData(videoInfoDTO);

      VideoDetailFragment parent = (VideoDetailFragment) getFragmentManager().findFragmentByTag("MainDepth.depth_2");
      parent.isEpisodeListShown = false;
   }

   @Override
   public void onDetach()
   {

      if (closeListener != null)
      {
         closeListener.clearListener();
         closeListener = null;
      }

      episodeList.setOnGroupCollapseListener(null);
      episodeList.setOnGroupExpandListener(null);
      super.onDetach();
      System.gc();
   }

   /**
    * Populates data into the view
    * 
    * @param dataDTO
    */
   public void populateData(VideoInfoDTO dataDTO)
   {
      try
      {
         this.videoInfoDTO = dataDTO;
         // Without a view only the DTO is kept and populated stays false, so onCreateView or
         // onResume calls back here later.
         if (episodeList != null && dataDTO != null)
         {
            populated = true;

            listAdapter.setEpisodes(dataDTO.getEpisodes());
            listAdapter.notifyDataSetChanged();

            // A null or empty episode list shows the no-data message instead of reopening a group.
            if (dataDTO.getEpisodes() == null || dataDTO.getEpisodes().size() == 0)
            {
               errorText.setText(getString(R.string.error_no_data_found));
            }
            else
            {
               // Reopens the group remembered from saved state.
               if (currentOpenIndex > -1)
               {
                  episodeList.expandGroup(currentOpenIndex);
               }
            }

         }
      }
      catch (Throwable tw)
      {
         Log.e(getClass().getName(), "populateData", tw);
      }
   }

   private void closeEpisodeListFragment()
   {
      try
      {
         // The parent is looked up by its tag; any failure here is only logged, leaving the list
         // on screen.
         VideoDetailFragment parent = (VideoDetailFragment) getFragmentManager().findFragmentByTag("MainDepth.depth_2");
         parent.closeEpisodeList();
      }
      catch (Throwable tw)
      {
         Log.e(getClass().getName(), "closeEpisodeListFragment", tw);
      }
   }

   @Override
   public void onGroupExpand(int groupPosition)
   {
      EpisodeDTO epiDTO = (EpisodeDTO) listAdapter.getGroup(groupPosition);

      // The synopsis is fetched only when missing; the array {"getSummary", groupPosition} comes
      // back in onload so the reply can be matched to its episode.
      if (epiDTO.getSynopsis() == null)
         videoDetailService.getVideoInfo(App.deviceDTO, epiDTO.getEpisodeId(), "episode", new Object[] { "getSummary", groupPosition }, this);

      // The index is switched before collapsing the old group, so onGroupCollapse, which fires for
      // that old group, finds the new group expanded and keeps the index; e.g. opening 3 while 1
      // is open collapses 1 and leaves currentOpenIndex at 3.
      int groupToCollapse = currentOpenIndex;

      currentOpenIndex = groupPosition;

      if (groupToCollapse >= 0)
      {
         episodeList.collapseGroup(groupToCollapse);
      }
      // Parent views stop intercepting touches while a group is open; onGroupCollapse gives this
      // back once no group is open.
      episodeList.requestDisallowInterceptTouchEvent(true);
   }

   @Override
   public void onGroupCollapse(int groupPosition)
   {
      // Resets only when the tracked group itself has closed, not when onGroupExpand collapses the
      // previous one.
      if (!episodeList.isGroupExpanded(currentOpenIndex))
      {
         currentOpenIndex = -1;
         episodeList.requestDisallowInterceptTouchEvent(false);
      }
   }

   @Override
   public void onload(String data, Object[] o, int httpStatus)
   {
      try
      {
         if (((String) o[0]).equals("getSummary")) // Summary loaded after group
                                                   // expands
         {
            int index = (Integer) o[1];

            // Slot 0 holds a numeric status as a Double and slot 1 the synopsis; only status 0 is
            // applied.
            Object[] returnObjects = videoDetailService.parseEpisodeXML(data);
            int returnValue = ((Double) returnObjects[0]).intValue();
            if (returnValue == 0)
            {
               String synopsis = (String) returnObjects[1];
               // The synopsis is stored even if its group has since closed, so a later expand
               // finds it and skips the fetch.
               videoInfoDTO.getEpisodes().get(index).setSynopsis(synopsis);
               if (index == currentOpenIndex) // avoid updating if group is
                                              // closed
               {
                  listAdapter.notifyDataSetChanged();
               }
            }
         }
      }
      catch (Throwable tw)
      {
         Log.e(getClass().getName(), "onload", tw);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * android.view.View.OnClickListener#onClick(android.view.View)
    */
   @Override
   public void onClick(View view)
   {
      try
      {
         // Closing waits for the slide-out animation; onAnimationEnd then asks the parent to close
         // the list.
         Animation closeAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
         closeAnimation.setAnimationListener(this);
         episodeList.startAnimation(closeAnimation);
      }
      catch (Throwable tw)
      {
         Log.e(getClass().getName(), "onClick", tw);
      }
   }

   @Override
   public void playEpisode(View v)
   {
      VideoDetailFragment parent = (VideoDetailFragment) getFragmentManager().findFragmentByTag("MainDepth.depth_2");
      // Playback is handed to the parent fragment found by the same tag.
      parent.playEpisode(v);
   }

   @Override
   public void onAnimationEnd(Animation animation)
   {
      closeEpisodeListFragment();
   }

   @Override
   public void onAnimationRepeat(Animation animation)
   {
   }

   @Override
   public void onAnimationStart(Animation animation)
   {
   }

}
