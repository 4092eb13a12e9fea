/*
 * Shows songs in an expandable list where each song is a group with exactly one child. The group
 * row shows title and runtime, dimmed while collapsed. The child pane shows album, track,
 * composers, genres, artists, rating and a play button. Group and child both find the same
 * SongInfoDTO by groupPosition. The genre, artist and play buttons all use the one click listener,
 * told apart by their tags. showCB hears each group position as its row is bound.
 */
package com.cyranex.nmjnavigator.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.SongInfoDTO;
import com.cyranex.nmjnavigator.android.support.Util;

import java.util.List;

public class SongListAdapter extends BaseExpandableListAdapter
{
	/**
	 * onItemShow receives a group's position each time its row is built.
	 */
	public interface SongListItemCallback
	{
		public void onItemShow(int position);
	}
	
	private List<SongInfoDTO> songs=null;
	private View.OnClickListener clickCB=null;
	private SongListItemCallback showCB=null;

	public SongListAdapter(View.OnClickListener click,SongListItemCallback show)
	{
		this.showCB=show;
		this.clickCB=click;
	}

	public void setSongs(List<SongInfoDTO> data)
	{
		this.songs=data;
	}

	static private class SongListItemTag
	{
		public TextView title = null;
		public TextView runtime = null;
	}
	
	@Override
	public boolean hasStableIds()
	{
		// True holds because getGroupId returns each song's own id rather than its position.
		return true;
	}

	@Override
	public SongInfoDTO getChild(int groupPosition, int childPosition)
	{
		// childPosition is ignored, since each group has only one child; a position outside the
		// list gives null.
		return groupPosition >= 0 && groupPosition <= songs.size() - 1 ? songs.get(groupPosition) : null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		// One child per group, so a fixed id is enough.
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return 1;
	}

	@Override
	public SongInfoDTO getGroup(int groupPosition)
	{
		return getChild(groupPosition, 0);
	}

	@Override
	public int getGroupCount()
	{		
		return songs == null ? 0 : songs.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// The song's own id, so an open group follows its song when the list changes.
		return Util.parseInt(this.songs.get(groupPosition).getSongId());
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	private String getDisplayRuntime(int runtime)
	{
		// runtime is in seconds; the text comes from Util.
		return Util.convertSecondToDigitalFormat(runtime);
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if(showCB != null)
		{
			// Called before binding, on every redraw of the row, not only the first.
			showCB.onItemShow(groupPosition);
		}
		
		// The two text views are found once per inflated row and cached in its tag for recycled
		// rows.
		if(convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.layout_album_list_item, null);
			SongListItemTag tag = new SongListItemTag();
			tag.title = (TextView) convertView.findViewById(R.id.songlistTitle);
			tag.runtime = (TextView) convertView.findViewById(R.id.songlistRuntime);
			convertView.setTag(tag);
		}
		
		SongListItemTag tag = (SongListItemTag) convertView.getTag();
		SongInfoDTO data = this.songs.get(groupPosition);
		tag.title.setText(data.getTitle());
		tag.runtime.setText(getDisplayRuntime(data.getRuntime()));
		
		Context c = convertView.getContext();
		// Only an expanded group gets the full styles; a collapsed one uses the dimmed ones.
		if(isExpanded == true)
		{
			tag.title.setTextAppearance(c, R.style.songlist_title_text);
			tag.runtime.setTextAppearance(c, R.style.songlist_runtime_text);
		}
		else
		{
			tag.title.setTextAppearance(c, R.style.songlist_title_text_dimmed);
			tag.runtime.setTextAppearance(c, R.style.songlist_runtime_text_dimmed);
		}
		return convertView;
	}

	@Override

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		// The pane is recycled, so every view is looked up and overwritten on each call.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(), R.layout.layout_album_list_details_pane, null);
		}
		
		TextView album = (TextView)convertView.findViewById(R.id.songlist_album_name);
		TextView track = (TextView)convertView.findViewById(R.id.songlist_track);
		TextView composer = (TextView)convertView.findViewById(R.id.songlist_composer_name);
		Button genre = (Button)convertView.findViewById(R.id.songlist_genre);
		Button singer = (Button)convertView.findViewById(R.id.songlist_singer_name);
		ImageView rating = (ImageView)convertView.findViewById(R.id.songlist_rating);
		
		
		SongInfoDTO data = this.getChild(groupPosition, childPosition);
		// A recycled pane may hold another song's listeners; they are set again below only for
		// this song's links and play button.
		genre.setOnClickListener(null);
		singer.setOnClickListener(null);
		convertView.findViewById(R.id.songlist_play_btn).setOnClickListener(null);
		
		// When genres are null the other lists are not read, and every field shows a placeholder
		// with a rating of 0.
		if(data.getGenres()==null)
		{
			album.setText("-");
			track.setText("");
			composer.setText("-");
			genre.setText("-");
			singer.setText("-");
			rating.setImageResource(App.getRatingID(0,parent.getContext()));
		}
		else
		{
			if("".equals(data.getAlbumTitle()))
			{
				album.setText("-");
			}
			else
			{
				
				album.setText(data.getAlbumTitle());
			}
			// Example: track 7 shows "#7"; 0 or less shows nothing.
			if(data.getTrack() > 0)
			{
				track.setText("#" + data.getTrack());
			}
			else
			{
				track.setText("");
			}
			

			// Joins a list with ", " only between items: composers A and B give "A, B".
			int i, len = 0;
			String displayStr = "";
			
			len = data.getComposers().size();
			for( i=0 ; i < len ; i++ )
			{
				displayStr += data.getComposers().get(i);
				if(i+1 != len)
				{
					displayStr += ", ";
				}
			}
			// An empty list leaves displayStr as the same "" literal, so this reference check
			// finds it.
			if(displayStr == "")
			{
				composer.setText("-");
			}
			else
			{
				composer.setText(displayStr);
			}
			
			len = data.getGenres().size();
			displayStr = "";
			for( i=0 ; i < len ; i++ )
			{
				displayStr += data.getGenres().get(i).getGenreName();
				if(i+1 != len)
				{
					displayStr += ", ";
				}
			}
			if(displayStr == "")
			{
				genre.setText("-");
			}
			else
			{
				genre.setText(displayStr);
				// Only the first genre goes into the tag, even when several are shown.
				genre.setTag(data.getGenres().get(0));
				genre.setOnClickListener(this.clickCB);
			}
		
			len = data.getArtists().size();
			displayStr = "";
			for( i=0 ; i < len ; i++ )
			{
				displayStr += data.getArtists().get(i).getArtistName();
				if(i+1 != len) 
				{
					displayStr += ", ";
				}
			}
			if(displayStr == "")
			{
				singer.setText("-");
			}
			else
			{
				singer.setText(displayStr);
				// As with genres, only the first artist is tagged.
				singer.setTag(data.getArtists().get(0));
				singer.setOnClickListener(this.clickCB);
			}
		
			rating.setImageResource(App.getRatingID(data.getRating(),parent.getContext()));
	
			Button playBtn = (Button)convertView.findViewById(R.id.songlist_play_btn);
			// The play button's tag is the group position, while the genre and artist tags hold
			// objects.
			playBtn.setTag(groupPosition);
			playBtn.setOnClickListener(clickCB);

		}
		
		return convertView;
	}

}
