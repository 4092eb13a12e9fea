/*
 * Shows file details for a video: the file path, a row of subtitle names, and a row with file
 * format and dimension, each entry a TextView with dot images between entries. The DTO sits in the
 * inherited videoInfoDTO field and populateData builds the rows only once a view exists. onResume
 * applies data that has not yet reached the current view, and onCreateView clears the populated
 * flag for every new view. onDetach empties both rows and drops references to them.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;

public class FileInfoFragment extends AbstractVideoInfoDetailFragment
{
   /**
    * True once populateData has filled the current view.
    */
   private boolean populated = false;

   private LinearLayout fileInfoGroup = null;
   private LinearLayout subtitleGroup = null;
   private TextView filePath = null;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View result = inflater.inflate(R.layout.layout_file_info_fragment, container, false);

      fileInfoGroup = (LinearLayout) result.findViewById(R.id.movieinfo_file_info_group);
      subtitleGroup = (LinearLayout) result.findViewById(R.id.movieinfo_subtitle_group);
      filePath = (TextView) result.findViewById(R.id.movieinfo_file_path_text);
      // A new view starts empty, so onResume fills it again.
      populated = false;

      return result;
   }

   @Override
   public void onResume()
   {
      super.onResume();
      // Applies data that was set before the view existed, once per view.
      if (videoInfoDTO != null && !populated)
      {
         populateData(videoInfoDTO);
      }
   }

   @Override
   public void onDetach()
   {
      fileInfoGroup.removeAllViews();
      subtitleGroup.removeAllViews();

      fileInfoGroup = null;
      subtitleGroup = null;

      super.onDetach();
      System.gc();
   }

   @Override
   public void populateData(VideoInfoDTO dataDTO)
   {
      try
      {
         this.videoInfoDTO = dataDTO;
         // Without a view only the DTO is stored, leaving populated false so onResume fills it
         // later.
         if (getView() != null && dataDTO != null)
         {
            populated = true;
            Context context = getView().getContext();

            // One LayoutParams instance is shared by every added view: wrap content, a 10 pixel
            // right margin and vertical centring.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 10, 0);
            params.gravity = Gravity.CENTER_VERTICAL;

            // A null or empty path leaves the layout's own text in place.
            if (dataDTO.getFilePath() != null && dataDTO.getFilePath().length() > 0)
            {
               filePath.setText(dataDTO.getFilePath());
            }

            // A dot goes between subtitle names but not after the last; three subtitles give name,
            // dot, name, dot, name.
            int size = dataDTO.getSubtitles().size();
            TextView tempText;
            ImageView separatorImg;

            for (int i = 0; i < size; i++)
            {
               tempText = new TextView(context);
               tempText.setText(dataDTO.getSubtitles().get(i));
               tempText.setTextAppearance(context, R.style.video_info_subtitle_text);
               tempText.setSingleLine(true);

               subtitleGroup.addView(tempText, params);

               if (i != size - 1)
               {
                  separatorImg = new ImageView(context);
                  separatorImg.setImageDrawable(context.getResources().getDrawable(R.drawable.movieinfo_separate_dot));
                  subtitleGroup.addView(separatorImg, params);
               }
            }

            // The subtitle row ends with a single-space text view.
            tempText = new TextView(context);
            tempText.setText(" ");
            tempText.setTextAppearance(context, R.style.video_info_subtitle_text);
            subtitleGroup.addView(tempText, params);

            // separatorImg is reset and only created when a format is shown, so the dot before the
            // dimension appears only when both exist; format "mkv" with dimension "1920x1080"
            // gives format, dot, dimension, while a dimension alone gets no dot.
            separatorImg = null;
            if (dataDTO.getFileFormat() != null && dataDTO.getFileFormat().length() > 0)
            {
               tempText = new TextView(context);
               tempText.setText(dataDTO.getFileFormat());
               tempText.setTextAppearance(context, R.style.video_info_subtitle_text);
               tempText.setSingleLine(true);

               fileInfoGroup.addView(tempText, params);

               separatorImg = new ImageView(context);
               separatorImg.setImageDrawable(context.getResources().getDrawable(R.drawable.movieinfo_separate_dot));
            }

            if (dataDTO.getDimension() != null && dataDTO.getDimension().length() > 0)
            {
               if (separatorImg != null)
                  fileInfoGroup.addView(separatorImg, params);
               tempText = new TextView(context);
               tempText.setText(dataDTO.getDimension());
               tempText.setTextAppearance(context, R.style.video_info_subtitle_text);
               tempText.setSingleLine(true);

               fileInfoGroup.addView(tempText, params);
            }

            // The file info row ends with a single-space text view, as the subtitle row does.
            tempText = new TextView(context);
            tempText.setText(" ");
            tempText.setTextAppearance(context, R.style.video_info_subtitle_text);

            fileInfoGroup.addView(tempText, params);
         }
      }
      catch (Throwable tw)
      {
         // Any failure is only logged, and views added before it stay in the rows.
         Log.e(getClass().getName(), "populateData", tw);
      }
   }

}
