/*
 * Base for fragments that display one video's details, handed over through populateData.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;

import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;

public abstract class AbstractVideoInfoDetailFragment extends Fragment 
{
	protected VideoInfoDTO videoInfoDTO = null; 
	
	
	public abstract void populateData(VideoInfoDTO videoInfoDTO);
	
	
}
