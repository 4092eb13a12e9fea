/*
 * Lists devices as rows showing the device name followed by its IP in parentheses, or only the IP
 * when there is no name. Every row is tagged with its position and uses the one click listener
 * given to the constructor, so the handler can find the device with getItem. setSources swaps the
 * list; a null list counts as empty.
 */
package com.cyranex.nmjnavigator.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;

import java.util.List;

public class SelectDeviceAdapter extends BaseAdapter

{
	private View.OnClickListener clickCB=null;
	List<DeviceDTO> sources=null;
	
	public void setSources(List<DeviceDTO> data)
	{
		this.sources=data;
	}
	
	public SelectDeviceAdapter(View.OnClickListener click)
	{
		this.clickCB=click;
	}
	
	@Override
	public int getCount()
	{

		return sources==null?0:sources.size();
	}

	@Override
	public DeviceDTO getItem(int position)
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

		// convertView is not reused; every call inflates a fresh row.
		View view=View.inflate( parent.getContext(), R.layout.layout_selectdevice_item, null);
		
		TextView title=(TextView)view.findViewById(R.id.selectdevice_device_name);
		DeviceDTO data=this.getItem(position);
		// Example: name "Box" gives "Box" then a space and the IP in parentheses; a null or empty
		// name leaves only the IP.
		String txt="";
		if(data.getDeviceName()!=null)
		{
			txt=data.getDeviceName();
		}
		if(txt.length()>0)
		{
			txt+=" ("+data.getIp()+")";
		}
		else
		{
			txt=data.getIp();
		}
		title.setText(txt);

		
				

		// The click handler reads this position back to find the device.
		view.setTag(position);
		view.setOnClickListener(this.clickCB);
		
		return view;
	}

}
