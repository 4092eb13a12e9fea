/*
 * Shows a video's synopsis text in a scrollable view, or a no-synopsis label when the text is null
 * or empty. populateData stores the DTO and fills the view only when one exists. onResume feeds
 * the stored DTO through again, so data handed over before the view was created still appears.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;

public class SynopsisFragment extends AbstractVideoInfoDetailFragment
{
    public SynopsisFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_synopsis_fragment, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (this.videoInfoDTO != null)
        {
            this.populateData(this.videoInfoDTO);
        }
    }

    @Override
    public void populateData(VideoInfoDTO dataDTO)
    {
        try
        {
            this.videoInfoDTO = dataDTO;

            if ((this.getView() != null) && (dataDTO != null))
            {
                // Default text, replaced by the synopsis only when it has at least one character.
                String syp = this.getView().getContext().getString(R.string.video_info_no_synopsis_label);

                if ((dataDTO.getSynopsis() != null) && (dataDTO.getSynopsis().length() > 0))
                {
                    syp = dataDTO.getSynopsis();
                }

                // The inflated layout's root must itself be a TextView for this cast;
                // ScrollingMovementMethod lets long text scroll inside it.
                TextView sypTxt = (TextView) this.getView();
                sypTxt.setText(syp);
                sypTxt.setMovementMethod(new ScrollingMovementMethod());
            }
        }
        catch(Throwable tw)
        {
            // Failures are only logged, leaving the previous text in place.
            Log.e(this.getClass().getName(), "populateData", tw);
        }
    }
}
