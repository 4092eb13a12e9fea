/*
 * Expandable list adapter over EpisodeDTO entries. Each episode is a group row with exactly one
 * child, which holds its synopsis and a play button. Group rows show title, episode number,
 * duration and a watched icon, with dimmed styles and a half-transparent icon while collapsed. The
 * play button carries its group position in its tag and passes itself to the
 * EpisodeListPlayCallback, so the caller can read which episode to play.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.EpisodeDTO;
import com.cyranex.nmjnavigator.android.support.Util;

import java.util.List;

public class EpisodeListAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	
	public interface EpisodeListPlayCallback {
		void playEpisode(View selectedView);
	}
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class EpisodeListItemTag {
		public TextView title = null;
		public TextView episodeNumber = null;
		public TextView duration = null;
		public ImageView watchedIcon = null;
	}
	
	private List<EpisodeDTO> episodes = null;
	private EpisodeListPlayCallback callback = null;
	
	public EpisodeListAdapter(EpisodeListPlayCallback callback) {
		this.callback = callback;
	}
	
	public void setEpisodes(List<EpisodeDTO> eps) {
		episodes = eps;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Episode ids that do not parse as integers all map to 0.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		// The episode's own id, so an open group follows its episode when the list changes.
		return Util.parseInt(episodes.get(groupPosition).getEpisodeId());
	}

	/**
	 * Each group has exactly one child, so a fixed child id is enough.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	/**
	 * A null list counts as empty.
	 */
	@Override
	public int getGroupCount() {
		return episodes == null ? 0 : episodes.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View retView = convertView;
		EpisodeListItemTag tag = null;
		// A new row is inflated, and its views cached, only when there is no recycled view to
		// reuse.
		if (retView == null) {
			retView = View.inflate(parent.getContext(), R.layout.layout_episode_list_item, null);
			tag = new EpisodeListItemTag();
			tag.title = (TextView)retView.findViewById(R.id.episodelist_episode_title_text);
        	tag.duration = (TextView)retView.findViewById(R.id.episodelist_duration_text);
        	tag.episodeNumber = (TextView)retView.findViewById(R.id.episodelist_episode_number_text);
        	tag.watchedIcon = (ImageView)retView.findViewById(R.id.episodelist_watched_icon);
        	retView.setTag(tag);
		}
		else {
			tag = (EpisodeListItemTag)retView.getTag();
		}
		
		// set value
		Context context = retView.getContext();
		EpisodeDTO episode = episodes.get(groupPosition);
		// A null or empty title shows the "untitled" string.
		if (episode.getEpisodeTitle() != null && episode.getEpisodeTitle().length() > 0)
        {
            tag.title.setText(episode.getEpisodeTitle());
        }
        else
        {
            tag.title.setText(context.getString(R.string.untitled));
        }
        
        // An episode number of -1 or less is treated as absent and clears the text.
        if (episode.getEpisodeNumber() > -1)
        {
            tag.episodeNumber.setText(retView.getContext().getString(R.string.video_info_episode_number_label, episode.getEpisodeNumber()));
        }
        else
        {
            tag.episodeNumber.setText("");
        }

        // Duration is in seconds, so 2700 shows as "45:00".
        tag.duration.setText(Util.convertSecondToDigitalFormat(episode.getDuration()));

        // Only watch status 1 shows the icon; INVISIBLE keeps its space, so the row layout does
        // not shift.
        if (episode.getWatchStatus() == 1)
        {
            tag.watchedIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            tag.watchedIcon.setVisibility(View.INVISIBLE);
        }
        
        // Styles are reapplied on every bind because a recycled row may come from a group in the
        // other expanded state.
        if (isExpanded) {
        	tag.title.setTextAppearance(context, R.style.episodelist_title_text);
        	tag.episodeNumber.setTextAppearance(context, R.style.episodelist_episode_number_text);
        	tag.duration.setTextAppearance(context, R.style.episodelist_duration_text);
        	tag.watchedIcon.setAlpha(1.0f);
        }
        else {
        	tag.title.setTextAppearance(context, R.style.episodelist_title_text_dimmed);
        	tag.episodeNumber.setTextAppearance(context, R.style.episodelist_episode_number_text_dimmed);
        	tag.duration.setTextAppearance(context, R.style.episodelist_duration_text_dimmed);
        	tag.watchedIcon.setAlpha(0.5f);
        }
		
		return retView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View retView = convertView;
		if ( retView == null ) {
			retView = View.inflate(parent.getContext(), R.layout.layout_episode_synopsis, null);
		}
		
		ScrollableTextView synText = (ScrollableTextView)retView.findViewById(R.id.episodelist_synopsis_text);
		synText.setInterceptionView(parent);
		
		// Reset first so a recycled view does not keep the previous episode's synopsis when this
		// one is null.
		synText.setText("");
		Object childItem = getChild(groupPosition, childPosition);
		if (childItem != null) {
			String syn = (String)childItem;
			// An empty synopsis shows the no-synopsis label, while a null one stays blank.
			if (syn.length() == 0) {
				syn = retView.getContext().getString(R.string.video_info_no_synopsis_label);
			}
			synText.setText(syn);
		}
		
		// set up play button
		View playButton = retView.findViewById(R.id.episodelist_play_button);
		// The group position in the tag is how the callback learns which episode's button was
		// pressed.
		playButton.setTag(groupPosition);
		playButton.setOnClickListener(this);
		
		return retView;
	}

	/**
	 * Returns null for positions outside the list instead of throwing.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		Object ret = null;
		if (groupPosition >= 0 && groupPosition <= episodes.size() - 1) {
			ret = episodes.get(groupPosition);
		}
		return ret;
	}

	/**
	 * Returns the episode's synopsis string, or null when the position is out of range or the
	 * episode is null.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object ret = null;
		if (groupPosition >= 0 && groupPosition <= episodes.size() - 1) {
			EpisodeDTO ep = episodes.get(groupPosition);
			if (ep != null) {
				ret = ep.getSynopsis();
			}
		}
		return ret;
	}
	
	/**
	 * Exceptions from the callback are logged rather than propagated out of the click handler.
	 */
	@Override
	public void onClick(View v) {
		try{
			if (callback != null) {
				callback.playEpisode(v);
			}
		}
		catch (Throwable tw) {
			Log.e(this.getClass().getName(), "onClick", tw);
		}
	}
	
}
