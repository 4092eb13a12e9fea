/*
 * Lists media sources as rows that show each source's name with an icon chosen from its API type.
 * Each row is tagged with its position and uses the shared click listener, so the handler finds
 * the source with getItem. setSources swaps the list; a null list counts as empty.
 */
package com.cyranex.nmjnavigator.android.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.SourceDTO;

import java.util.List;

public class SourceListAdapter extends BaseAdapter
{
	/**
	 * Package-private, unlike the other fields.
	 */
	List<SourceDTO> sources=null;
	
	public static interface SourceListItemCallback
	{
		public void onItemShow(int position);
	}
	
	private View.OnClickListener clickCB=null;
	private SourceListItemCallback showCB=null;
	
	public SourceListAdapter(View.OnClickListener click,SourceListItemCallback show)
	{
		this.showCB=show;
		this.clickCB=click;
	}
	
	public void setSources(List<SourceDTO> data)
	{
		this.sources=data;
	}
	
	@Override
	public int getCount()
	{

		return sources==null?0:sources.size();
	}

	@Override
	public SourceDTO getItem(int position)
	{
		return sources.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// convertView is not reused; a new row is inflated each time.
		View view=View.inflate( parent.getContext(), R.layout.layout_selectsource_item, null);
		
		TextView title=(TextView)view.findViewById(R.id.sourceTitle);
		SourceDTO data=this.getItem(position);
		title.setText(data.getName());
		// pick the icon by the source's API type
		switch (data.getApiType()) 
		{
			case 0:
				// Type 0 picks the jukebox disk icon when isNmjExist is true, else the plain disk
				// icon.
				if(data.isNmjExist()==true)
				{
					data.setIconPath(R.drawable.selectsource_icon_harddisk_jukebox);
					
				}
				else
				{
					data.setIconPath(R.drawable.selectsource_icon_harddisk);
				}
				break;
			case 1:
				data.setIconPath(R.drawable.selectsource_icon_network_shared);
				break;
			case 2:
				data.setIconPath(R.drawable.selectsource_icon_network_browser);
				break;
			case 3:
				data.setIconPath(R.drawable.selectsource_icon_network_pc);
				break;
			case 4:
				data.setIconPath(R.drawable.selectsource_icon_user_pc);
				break;
			// Types 1 and 5 share the same icon.
			case 5:
				data.setIconPath(R.drawable.selectsource_icon_network_shared);
				break;
		}
		// The chosen id is written into the DTO and read back here; a type outside 0 to 5 keeps
		// whatever id the DTO already held.
		Drawable icon=view.getResources().getDrawable(data.getIconPath());
		title.setCompoundDrawablesWithIntrinsicBounds(icon, null,null,null);

		
				

		// The position tag lets the click handler find the source.
		view.setTag(position);
		view.setOnClickListener(this.clickCB);
		
		return view;
	}

}
