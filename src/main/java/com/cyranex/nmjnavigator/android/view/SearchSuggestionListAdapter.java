/*
 * Feeds search result titles to a list view, one TextView row per item, with an empty list when no
 * suggestions are set.
 */
package com.cyranex.nmjnavigator.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;

import java.util.ArrayList;

public class SearchSuggestionListAdapter extends BaseAdapter
{
	private ArrayList<SearchResultDTO> suggestions = null;
	
	public void setSuggestionList(ArrayList<SearchResultDTO> suggestionList)
	{
		// Unlike clearSuggestionList, this does not notify the list view itself.
		suggestions = suggestionList;
	}
	
	public void clearSuggestionList()
	{
		suggestions = null;
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public int getCount()
	{
		return suggestions == null ? 0 : suggestions.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses the recycled row when there is one and inflates a new one otherwise.
		TextView view = (TextView) convertView;
		if(view == null)
			view = (TextView) View.inflate(parent.getContext(), R.layout.layout_search_suggestion_list_item, null);
		
		SearchResultDTO item = suggestions.get(position);
		// A null entry leaves the row showing whatever text it had.
		if(item != null)
		{					
			view.setText(item.getItemTitle());
		}
		
		return view;
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions, negative or at least the size, give null instead of throwing.
		return position < 0 || position > suggestions.size() - 1 ? null : suggestions.get(position);
	}
}
