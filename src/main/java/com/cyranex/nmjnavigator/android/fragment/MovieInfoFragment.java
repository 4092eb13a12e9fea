/*
 * Shows a movie's genres, cast, directors, star rating and a year, runtime and parental line as
 * rows of views built at runtime. Taps on genre, cast or director entries become a search handed
 * to the fragment tagged "MainDepth.depth_2". populateData stores the DTO but fills the rows only
 * once the row containers exist; otherwise onResume fills them later from the stored DTO, and the
 * populated flag stops that from happening twice for one view. Each clickable entry carries its
 * source object as its tag, which onClick reads back. A one-shot layout listener hides any entry
 * that would be cut at a row's right edge, together with the separator before it.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.dto.CastDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.dto.VideoCategoryDTO;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;

public class MovieInfoFragment extends AbstractVideoInfoDetailFragment implements View.OnClickListener, View.OnLayoutChangeListener {
   private LinearLayout genreGroup = null;
   private LinearLayout castGroup = null;
   private LinearLayout otherGroup = null;
   private LinearLayout directorGroup = null;
   private ImageView ratingImg = null;
   /**
    * True once the current view's rows have been filled; it stops onResume from adding a second
    * copy of every entry.
    */
   private boolean populated = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View result = inflater.inflate(R.layout.layout_movie_info_fragments, container, false);
      this.genreGroup = (LinearLayout) result.findViewById(R.id.movieinfo_genre_group);
      this.castGroup = (LinearLayout) result.findViewById(R.id.movieinfo_cast_group);
      this.otherGroup = (LinearLayout) result.findViewById(R.id.movieinfo_other_group);
      this.directorGroup = (LinearLayout) result.findViewById(R.id.movieinfo_director_group);
      this.ratingImg = (ImageView) result.findViewById(R.id.movieinfo_rating_image);
      // A new view starts empty, so onResume fills it again.
      this.populated = false;

      return result;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Covers the case where populateData ran before onCreateView: the DTO was stored but nothing
      // was drawn, so the rows are filled now from the inherited videoInfoDTO field.
      if (this.videoInfoDTO != null && !this.populated) {
         populateData(this.videoInfoDTO);
      }
   }

   @Override
   public void onDetach() {
      // Empties the rows and drops the references, so a later onCreateView starts from fresh
      // containers; until then the fields are null and populateData stores the DTO without
      // drawing.
      this.genreGroup.removeAllViews();
      this.castGroup.removeAllViews();
      this.otherGroup.removeAllViews();
      this.directorGroup.removeAllViews();

      this.ratingImg.setImageBitmap(null);
      this.ratingImg.removeCallbacks(null);

      this.genreGroup = null;
      this.castGroup = null;
      this.directorGroup = null;
      this.otherGroup = null;
      this.ratingImg = null;

      super.onDetach();
      System.gc();
   }

   @Override
   public void populateData(VideoInfoDTO dataDTO) {
      try {
         // The DTO is kept even when the view is missing, so onResume can draw it later.
         this.videoInfoDTO = dataDTO;

         // genreGroup stands for all the containers, because onCreateView sets them together and
         // onDetach clears them together.
         if (this.genreGroup != null && dataDTO != null) {
            this.populated = true;

            Context context = getView().getContext();
            Resources resources = context.getResources();

            // params centres entries vertically; separatorParams also puts 10 px on each side of
            // every dot.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            separatorParams.leftMargin = 10;
            separatorParams.rightMargin = 10;
            separatorParams.gravity = Gravity.CENTER_VERTICAL;

            // GENRE
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Any exception from here on, such as from a null list, is caught and logged at the
            // end, and the rows not yet reached stay empty.
            int size = dataDTO.getGenre().size();
            Button tempBtn;
            // Dots go only between entries: three genres give genre, dot, genre, dot, genre,
            // followed by the blank padding button.
            for (int i = 0; i < size; i++) {
               VideoCategoryDTO genre = dataDTO.getGenre().get(i);
               tempBtn = (Button) inflater.inflate(R.layout.layout_transparent_button, this.genreGroup, false);
               tempBtn.setText(genre.getCategoryName());
               tempBtn.setTextAppearance(context, R.style.video_info_genre_button);
               tempBtn.setOnClickListener(this);
               tempBtn.addOnLayoutChangeListener(this);
               // The tag holds the VideoCategoryDTO so onClick can read its name and id.
               tempBtn.setTag(genre);
               this.genreGroup.addView(tempBtn, params);

               //add separation mark
               if (i != size - 1) {
                  ImageView separatorImg = new ImageView(context);
                  separatorImg.setImageDrawable(resources.getDrawable(R.drawable.movieinfo_separate_dot));
                  this.genreGroup.addView(separatorImg, separatorParams);
               }
            }

            //to ensure the last item does not extend beyond the right boundary
            tempBtn = (Button) inflater.inflate(R.layout.layout_transparent_button, this.genreGroup, false);
            tempBtn.setTextAppearance(context, R.style.video_info_genre_button);
            tempBtn.setText(" ");
            this.genreGroup.addView(tempBtn, params);

            //CAST
            size = dataDTO.getCasts().size();
            for (int i = 0; i < size; i++) {
               CastDTO cast = dataDTO.getCasts().get(i);
               tempBtn = (Button) inflater.inflate(R.layout.layout_transparent_button, this.castGroup, false);
               tempBtn.setText(cast.getCastName());
               tempBtn.setTextAppearance(context, R.style.video_info_cast_button);
               tempBtn.setOnClickListener(this);
               tempBtn.addOnLayoutChangeListener(this);
               // onClick casts this tag back to CastDTO to get the cast id and name.
               tempBtn.setTag(cast);
               this.castGroup.addView(tempBtn, params);

               //add separation mark
               if (i != size - 1) {
                  ImageView separatorImg = new ImageView(context);
                  separatorImg.setImageDrawable(resources.getDrawable(R.drawable.movieinfo_separate_dot));
                  this.castGroup.addView(separatorImg, separatorParams);
               }
            }

            //to ensure the last item is not extend beyond the right boundary
            tempBtn = (Button) inflater.inflate(R.layout.layout_transparent_button, this.castGroup, false);
            tempBtn.setTextAppearance(context, R.style.video_info_cast_button);
            tempBtn.setText(" ");
            this.castGroup.addView(tempBtn, params);

            //DIRECTOR
            size = dataDTO.getDirectors().size();
            for (int i = 0; i < size; i++) {
               tempBtn = (Button) inflater.inflate(R.layout.layout_transparent_button, this.directorGroup, false);
               tempBtn.setText(dataDTO.getDirectors().get(i));
               tempBtn.setTextAppearance(context, R.style.video_info_director_button);
               tempBtn.setOnClickListener(this);
               tempBtn.addOnLayoutChangeListener(this);
               // Directors are plain strings, so the tag is the name itself and onClick searches
               // by title only, with no id.
               tempBtn.setTag(dataDTO.getDirectors().get(i));
               this.directorGroup.addView(tempBtn, params);

               //add separation mark
               if (i != size - 1) {
                  ImageView separatorImg = new ImageView(context);
                  separatorImg.setImageDrawable(resources.getDrawable(R.drawable.movieinfo_separate_dot));
                  this.directorGroup.addView(separatorImg, separatorParams);
               }
            }

            //to ensure the last item does not extend beyond the right boundary
            tempBtn = (Button) inflater.inflate(R.layout.layout_transparent_button, this.directorGroup, false);
            tempBtn.setTextAppearance(context, R.style.video_info_director_button);
            tempBtn.setText(" ");
            this.directorGroup.addView(tempBtn, params);

            //STARS
            int starId = App.getRatingID(dataDTO.getRating(), context);
            if (starId > 0) {
               this.ratingImg.setImageDrawable(resources.getDrawable(starId));
            }

            //others (year + runtime + parental)
            ImageView separatorImg = null;

            if (dataDTO.getDate() != null && dataDTO.getDate().length() > 0) {
               TextView dateTxt = createMovieInfoTextView(dataDTO.getDate(), context);
               this.otherGroup.addView(dateTxt, params);

               //add separation mark
               separatorImg = new ImageView(context);
               separatorImg.setImageDrawable(resources.getDrawable(R.drawable.movieinfo_separate_dot));
            }

            if (dataDTO.getRuntime() > 0) {
               if (separatorImg != null) {
                  this.otherGroup.addView(separatorImg, separatorParams);
               }

               // Only a runtime above zero is shown, as text produced by
               // App.convertSecondToReadableFormat.
               TextView runtimeTxt = createMovieInfoTextView(App.convertSecondToReadableFormat(dataDTO.getRuntime(), context), context);
               this.otherGroup.addView(runtimeTxt, params);

               //add separation mark
               separatorImg = new ImageView(context);
               separatorImg.setImageDrawable(resources.getDrawable(R.drawable.movieinfo_separate_dot));
            }

            if (dataDTO.getParentalRating() != null && dataDTO.getParentalRating().length() > 0) {
               if (separatorImg != null) {
                  this.otherGroup.addView(separatorImg, separatorParams);
               }

               // Builds a drawable name from the rating: "PG-13" becomes common_mpaa_pg_13 after
               // lowercasing and turning spaces and hyphens into underscores. getIdentifier
               // returns 0 when no such drawable exists, so the raw rating text is shown instead.
               int prId = context.getResources().getIdentifier("common_mpaa_" + dataDTO.getParentalRating().toLowerCase().replaceAll("[\\s-]", "_"), "drawable", context.getPackageName());
               if (prId > 0) {
                  ImageView prImg = new ImageView(context);
                  prImg.setImageDrawable(resources.getDrawable(prId));
                  this.otherGroup.addView(prImg, params);
               } else {
                  TextView prTxt = createMovieInfoTextView(dataDTO.getParentalRating(), context);
                  this.otherGroup.addView(prTxt, params);
               }
            }

            // A blank trailing text view sits after the last real item, the same way the padding
            // buttons do in the rows above.
            TextView tempText = createMovieInfoTextView(" ", context);
            this.otherGroup.addView(tempText, params);
         }
      } catch (Throwable tw) {
         Log.e(this.getClass().getName(), "populateData", tw);
      }
   }

   /**
    * Builds a single-line text view in the movie info style for the date, runtime and text
    * parental ratings; these views get no click or layout listener.
    */
   private TextView createMovieInfoTextView(String text, Context context) {
      TextView result = new TextView(context);
      result.setText(text);
      result.setTextAppearance(context, R.style.video_info_movie_info_text);
      result.setSingleLine(true);

      return result;
   }

   @Override
   public void onClick(View view) {
      try {
         // Only genre, cast and director buttons register this listener, and the row that contains
         // the button decides which tag type is read back.
         Button selected = (Button) view;
         SearchResultDTO searchResult = null;
         String searchType = null;

         if (this.castGroup.indexOfChild(selected) > -1) {
            CastDTO cast = (CastDTO) selected.getTag();
            searchType = "searchType_cast";
            searchResult = new SearchResultDTO();
            searchResult.setItemID(cast.getCastId());
            searchResult.setItemTitle(cast.getCastName());
         } else if (this.directorGroup.indexOfChild(selected) > -1) {
            String director = (String) selected.getTag();
            searchType = "searchType_director";
            searchResult = new SearchResultDTO();
            searchResult.setItemTitle(director);
         } else if (this.genreGroup.indexOfChild(selected) > -1) {
            VideoCategoryDTO genre = (VideoCategoryDTO) selected.getTag();
            searchType = "searchType_videoGenre";
            searchResult = new SearchResultDTO();
            searchResult.setItemTitle(genre.getCategoryName());
            searchResult.setItemID(genre.getCategoryId());
         }

         // The search goes to the fragment registered under tag "MainDepth.depth_2", cast to
         // VideoDetailFragment; any failure, including that fragment being absent, is caught and
         // logged.
         if (searchResult != null && searchType != null) {
            VideoDetailFragment parent = (VideoDetailFragment) getFragmentManager().findFragmentByTag("MainDepth.depth_2");
            parent.searchContentCallback(searchResult, searchType);
         }
      } catch (Throwable tw) {
         Log.e(this.getClass().getName(), "onClick", tw);
      }
   }

   @Override
   public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      //to prevent the textview being cut at the end of visible area
      int[] pos = new int[2];
      int[] parentPos = new int[2];
      ViewGroup parent = (ViewGroup) v.getParent();

      v.getLocationOnScreen(pos);
      parent.getLocationOnScreen(parentPos);

      if (pos[0] + v.getWidth() >= parentPos[0] + parent.getWidth()) {
         v.setVisibility(View.INVISIBLE);

         //also hide the preceding item (separator)
         int previousItem = parent.indexOfChild(v) - 1;
         if (previousItem >= 0) {
            parent.getChildAt(previousItem).setVisibility(View.INVISIBLE);
         }
      }

      // The listener is removed after its first call, so each entry is checked once, against its
      // first layout.
      v.removeOnLayoutChangeListener(this);
   }
}
