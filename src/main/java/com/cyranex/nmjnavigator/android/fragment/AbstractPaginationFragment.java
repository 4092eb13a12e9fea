/*
 * Tracks paged loading of a list in ranges of at most 60 items. getLoadRange moves
 * startIndex/endIndex to the next page and keeps the previous range in
 * tempStartIndex/tempEndIndex. rollback restores that range after a failed request so the same
 * page is computed again. calculateLoadMore sets hasNext from endIndex and totalItem. The counters
 * go into the Bundle and come back from it under matching keys.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;
import android.os.Bundle;

public abstract class AbstractPaginationFragment extends Fragment 
{
	/**
	 * Page size: no computed range spans more than this many items.
	 */
	public static final int MAX_LOAD = 60;
	
	public int totalItem = 0;
	public int startIndex = 0;
	public int endIndex = 0;
	
	public int nextStartIndex = 0;
	public int nextEndIndex = 0;
	public int maxItem = 0;
	
	public boolean isLoading = false;
	public boolean hasNext = false;
	
	/**
	 * Range of the page before the one being requested, kept so rollback can undo a failed
	 * request.
	 */
	public int tempStartIndex = 0;
	public int tempEndIndex = 0;
	
	
	
	/**
	 * Resets the counters only; isLoading and hasNext keep their current values.
	 */
	public void initLoadData()
	{
		this.totalItem = 0;
		this.startIndex = 0;
		this.endIndex = 0;
		this.nextStartIndex = 0;
		this.nextEndIndex = 0;
		this.maxItem = 0;
		this.tempStartIndex = 0;
		this.tempEndIndex = 0;
	}
	
	
	/**
	 * Needs a non-null Bundle written by onSaveInstanceState, because the keys must match.
	 */
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		this.totalItem = savedInstanceState.getInt("totalItem");
		this.startIndex = savedInstanceState.getInt("startIndex");
		this.endIndex = savedInstanceState.getInt("endIndex");
		this.nextStartIndex = savedInstanceState.getInt("nextStartIndex");
		this.nextEndIndex = savedInstanceState.getInt("nextEndIndex");
		this.maxItem = savedInstanceState.getInt("maxItem");
		this.isLoading = savedInstanceState.getBoolean("isLoading");
		this.hasNext = savedInstanceState.getBoolean("hasNext");
		this.tempStartIndex = savedInstanceState.getInt("tempStartIndex");
		this.tempEndIndex = savedInstanceState.getInt("tempEndIndex");
	}
	
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
		savedInstanceState.putInt("totalItem", totalItem);
		savedInstanceState.putInt("startIndex", startIndex);
		savedInstanceState.putInt("endIndex", endIndex);
		savedInstanceState.putInt("nextStartIndex", nextStartIndex);
		savedInstanceState.putInt("nextEndIndex", nextEndIndex);
		savedInstanceState.putInt("maxItem", maxItem);
		savedInstanceState.putBoolean("isLoading", isLoading);
		savedInstanceState.putBoolean("hasNext", hasNext);
		savedInstanceState.putInt("tempStartIndex", tempStartIndex);
		savedInstanceState.putInt("tempEndIndex", tempEndIndex);
    }
	
	
	/**
	 * An endIndex of 0 means nothing has been loaded yet (or a single item). Otherwise the next page
	 * follows the last range. With 150 items, calls give 0..59, then 60..119, then 120..149; with
	 * 30 items, 0..29.
	 */
	public boolean getLoadRange()
	{
		boolean load = false;
		
		if (this.endIndex == 0)
		{
			this.tempStartIndex = 0;
			this.tempEndIndex = 0;
			
			this.startIndex = 0;
			if (totalItem < MAX_LOAD)
				this.endIndex = Math.max(totalItem - 1, 0);
			else
				this.endIndex = MAX_LOAD - 1;
			load = true;
			
			this.nextStartIndex = startIndex;
			this.nextEndIndex = endIndex;
		}
		else 
		{
			// Resume from the last range handed out; when nothing remains (endIndex 149 of 150)
			// only these two fields change and false is returned.
			this.endIndex = nextEndIndex;
			this.startIndex = nextStartIndex;
			if (endIndex + 1 < totalItem)
			{
				this.tempStartIndex = nextStartIndex;
				this.tempEndIndex = nextEndIndex;
				
				int n = totalItem - (this.endIndex + 1);
				if (n > MAX_LOAD)
					n = MAX_LOAD;
				startIndex = endIndex + 1;
				endIndex = endIndex + n;
				load = true;
				
				this.nextStartIndex = startIndex;
				this.nextEndIndex = endIndex;
			}
		}
		
		return load;
	}
	
	
	/**
	 * After a failed first page temp is 0..0, so endIndex returns to 0 and the next call starts
	 * over at 0; after a failed 60..119 request, next returns to 0..59 and the next call computes
	 * 60..119 again.
	 */
	public void rollback()
	{
		this.nextStartIndex = tempStartIndex;
		this.nextEndIndex = tempEndIndex;
		this.endIndex = tempEndIndex;
	}
	
	
	public void calculateLoadMore()
	{
		// With 150 items, endIndex 59 gives true and endIndex 149 gives false.
		if (this.endIndex + 1 < totalItem)
		{
			this.hasNext = true;
		}
		else
		{
			this.hasNext = false;
		}
	}

}
