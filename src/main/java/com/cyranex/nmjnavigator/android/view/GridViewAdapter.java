/*
 * Feeds a grid of media items from a list given to setGridData, drawing each cell in a video or an
 * audio layout chosen by setGridType. getView reports every requested position to the callback and
 * reuses a recycled cell only when its holder matches the current grid type. It then fills the
 * cell from the item and queues the thumbnail on the adapter's ImageLoader. setGridType must be
 * called with VIDEO_GRID or AUDIO_GRID before cells are built, because any other type makes
 * getView return null.
 */
package com.cyranex.nmjnavigator.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.GridViewDataDTO;
import com.cyranex.nmjnavigator.android.support.ImageLoader;

import java.util.List;

public class GridViewAdapter extends BaseAdapter {
	
	/**
	 * Holds a cell's child views after inflation so findViewById runs once per cell; gridMode
	 * records which layout the cell was built from.
	 */
	private static class ItemViewHolder {
		public TextView title = null;
		public ImageView thumb = null;
		public TextView year = null;
		public ImageView rating = null;
		public ImageView parentalRating = null;
		public TextView parentalRatingTxt = null;
		public TextView artist = null;
		public ImageView threeDIcon = null;
		public int gridMode = 0;
	}
	
	public static interface GridViewItemCallback {
		void onItemShow(int idx_on_screen);
	}
	
	private List<GridViewDataDTO> items = null;
	private ImageLoader imageLoader = new ImageLoader(false);
	private GridViewItemCallback callback = null;
	/**
	 * Stays -1 until setGridType is called, and -1 matches neither VIDEO_GRID nor AUDIO_GRID.
	 */
	private int type = -1;
	
	public GridViewAdapter(GridViewItemCallback cb) {
		this.callback = cb;
	}
	
	public void setGridData(List<GridViewDataDTO> data) {
		this.items = data;
	}
	
	@Override
	public int getCount() {
		// No data set yet counts as an empty grid.
		return (this.items == null) ? 0 : this.items.size();
	}
	
	@Override
	public GridViewDataDTO getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private static final int VIDEO_GRID = 0;
	private static final int AUDIO_GRID = 1;
	public void setGridType(int gridType) {
		this.type = gridType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fires before any check, so the callback sees every position the grid asks for, including
		// ones that end up returning null.
		this.callback.onItemShow(position);

		// A recycled cell built for the other grid type lacks the views this type needs; an audio
		// cell, for example, has no year or rating view. Such a cell is dropped and a fresh one is
		// inflated.
		if (convertView != null) {
			ItemViewHolder vh = (ItemViewHolder) convertView.getTag();
			if (this.type != vh.gridMode) {
				convertView = null;
			}
		}

		ItemViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ItemViewHolder();
			if (this.type == VIDEO_GRID) {
				convertView = View.inflate(parent.getContext(), R.layout.layout_video_grid_item, null);
				viewHolder.gridMode = VIDEO_GRID;
				viewHolder.title = (TextView) convertView.findViewById(R.id.gridItemTitle);
				viewHolder.thumb = (ImageView) convertView.findViewById(R.id.gridItemThumb);
				viewHolder.year = (TextView) convertView.findViewById(R.id.gridItemYear);
				viewHolder.rating = (ImageView) convertView.findViewById(R.id.gridItemRating);
				viewHolder.parentalRating = (ImageView) convertView.findViewById(R.id.gridItemParentalRating);
				viewHolder.parentalRatingTxt = (TextView) convertView.findViewById(R.id.gridItemParentalRatingTxt);
				viewHolder.threeDIcon = (ImageView) convertView.findViewById(R.id.gridItem_3d_icon);
			} else if (this.type == AUDIO_GRID) {
				convertView = View.inflate(parent.getContext(), R.layout.layout_audio_grid_item, null);
				viewHolder.gridMode = AUDIO_GRID;
				viewHolder.title = (TextView) convertView.findViewById(R.id.gridItemTitle);
				viewHolder.artist = (TextView) convertView.findViewById(R.id.gridItemArtist);
				viewHolder.thumb = (ImageView) convertView.findViewById(R.id.gridItemThumb);
			} else {
				return null;
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemViewHolder) convertView.getTag();
		}

		if (this.items == null) return null;
		final GridViewDataDTO item = this.items.get(position);

		String title = item.getItemTitle();
		// Clears any bitmap left from the cell's previous item before the placeholder is set and
		// the real thumbnail is queued.
		viewHolder.thumb.setImageBitmap(null);
		if (this.type == VIDEO_GRID) {
			if (title.length() < 1) title = "Untitle Video";
			viewHolder.thumb.setImageResource(R.drawable.gridview_video_wall_default_thumb);
			viewHolder.year.setText(item.getItemYear());
			viewHolder.rating.setImageResource(App.getRatingID(item.getItemRating(), parent.getContext()));
			// A positive resource id means the rating has an icon, and the text is blanked;
			// otherwise the icon is cleared and the raw rating text is shown, so icon and text
			// never both show.
			final int id = App.getParentalRating(item.getItemParentalRating(), parent.getContext());
			if (id > 0) {
				viewHolder.parentalRatingTxt.setText("");
				viewHolder.parentalRating.setImageResource(id);
			} else {
				viewHolder.parentalRating.setImageResource(0);
				viewHolder.parentalRatingTxt.setText(item.getItemParentalRating());
			}
			if (item.isIs3D()) {
				viewHolder.threeDIcon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE keeps the icon's space, so cells without the 3D icon keep the same
				// layout as cells with it.
				viewHolder.threeDIcon.setVisibility(View.INVISIBLE);
			}
		} else {
			if (title.length() < 1) title = "Untitle Audio";
			viewHolder.thumb.setImageResource(R.drawable.gridview_music_wall_default_thumb);
			viewHolder.artist.setText(item.getItemArtists());
		}
		viewHolder.title.setText(title);
		// Hands the cell's image view and the item's thumbnail reference to the loader queue; the
		// placeholder stays until the loader replaces it.
		this.imageLoader.insertImageQueue(viewHolder.thumb, item.getItemThumbnail());

		return convertView;
	}

}
