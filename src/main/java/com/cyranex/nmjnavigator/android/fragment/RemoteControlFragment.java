/*
 * Shows an on-screen remote control whose key buttons send key codes to App.deviceDTO through
 * RemoteControlService, with each key showing a pressed image for 100 ms. Key buttons are found by
 * the id names in two arrays, and every click lands in one onClick that routes on the view id. The
 * panel is scaled to fit the device and spread over pages of a CustomViewFlipper that has a page
 * indicator. It is shown or hidden by switching view visibility, with the showRC flag saved and
 * restored when the fragment is recreated. The static App.rcFragment reference is set on create,
 * restored from saved state and cleared on detach.
 */
package com.cyranex.nmjnavigator.android.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.service.RemoteControlService;
import com.cyranex.nmjnavigator.android.view.ClickToTapConverter;
import com.cyranex.nmjnavigator.android.view.CustomViewFlipper;
import com.cyranex.nmjnavigator.android.view.IrregularButton;

public class RemoteControlFragment extends Fragment implements View.OnClickListener, CustomViewFlipper.OnFlipListener {
   /**
    * Id resource names of plain Button keys, resolved with getIdentifier when the view is created;
    * each name must match a Button in the layout, and a trailing 2 marks a second copy that shares
    * the unsuffixed key's images.
    */
   private static final String[] idKeys = new String[] {
           "rc_power", "rc_source", "rc_home", "rc_eject", "rc_return", "rc_menu",
           "rc_info", "rc_pageup", "rc_setup", "rc_pagedown", "rc_colorred", "rc_colorgreen",
           "rc_coloryellow", "rc_colorblue", "rc_title", "rc_angle", "rc_timeseek", "rc_repeat",
           "rc_audio", "rc_mute", "rc_subtitle", "rc_prev", "rc_zoom", "rc_tvmode",
           "rc_next", "rc_power2", "rc_source2", "rc_home2", "rc_menu2", "rc_info2",
           "rc_colorred2", "rc_colorgreen2", "rc_coloryellow2", "rc_colorblue2"
   };
   /**
    * The same lookup for the IrregularButton keys, which are the navigation and playback controls.
    */
   private static final String[] idKeysSpecial = new String[] {
           "rc_navienter", "rc_navileft", "rc_naviright", "rc_naviup", "rc_navidown", "rc_playbackrev",
           "rc_playbackstop", "rc_playbackfwd", "rc_playbackpause", "rc_playbackplay", "rc_playbackrev2",
           "rc_playbackstop2", "rc_playbackfwd2", "rc_playbackpause2", "rc_playbackplay2"
   };
   private ImageView pageIndicator = null;
   private RemoteControlService remoteControlService = RemoteControlService.getInstance();
   /**
    * Whether the panel should be visible; it is saved in onSaveInstanceState and read back in
    * onCreateView.
    */
   public boolean showRC = false;
   private ClickToTapConverter closeListener = null;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.layout_remote_control, container, false);
      // Passes the root view and this fragment to ClickToTapConverter; the reference is released
      // in onDetach.
      this.closeListener = new ClickToTapConverter(view, this);

      Button rcClose = (Button) view.findViewById(R.id.rcClose);
      rcClose.setOnClickListener(this);
      this.pageIndicator = (ImageView) view.findViewById(R.id.rc_indicator);
      this.pageIndicator.setOnClickListener(this);
      CustomViewFlipper viewFlipper = (CustomViewFlipper) view.findViewById(R.id.remote_control_viewflipper);
      viewFlipper.setOnFlipListener(this);
      Resources resource = this.getResources();
      Button btn;
      IrregularButton iBtn;
      int viewid;
      String key;
      String packageName = this.getActivity().getPackageName();

      int len = RemoteControlFragment.idKeys.length;
      for (int i = 0; i < len; i++) {
         key = RemoteControlFragment.idKeys[i];
         viewid = resource.getIdentifier(key, "id", packageName);
         btn = (Button) view.findViewById(viewid);
         btn.setOnClickListener(this);
      }

      len = RemoteControlFragment.idKeysSpecial.length;
      for (int i = 0; i < len; i++) {
         key = RemoteControlFragment.idKeysSpecial[i];
         viewid = resource.getIdentifier(key, "id", packageName);
         iBtn = (IrregularButton) view.findViewById(viewid);
         iBtn.setOnClickListener(this);
      }

      //if fragment was recreated after screen rotatation or theme change,
      //savedInstanceState won't be null
      if(savedInstanceState == null) {
         this.showRC = true;
      } else {
         //restore rcFragment from the saved state
         App.rcFragment = this.getFragmentManager().getFragment(savedInstanceState, "myfragment");
         // Visibility follows the saved flag, so a remote that was hidden stays hidden after
         // recreation.
         this.showRC = savedInstanceState.getBoolean("showRC");
         if(this.showRC) {
            view.setVisibility(View.VISIBLE);
         }else {
            view.setVisibility(View.INVISIBLE);
         }
      }

      //scale the panel to fit the screen
      RelativeLayout rcPanel = (RelativeLayout) view.findViewById(R.id.remote_control_panel);
      float scaleFactor = this.getScaleFactor(rcPanel);
      // The pivot is set to the top-left corner so the scaled panel grows from that corner, not
      // from its centre.
      rcPanel.setPivotX(0);
      rcPanel.setPivotY(0);
      rcPanel.setScaleX(scaleFactor);
      rcPanel.setScaleY(scaleFactor);

      return view;
   }

   @Override
   public void onDetach() {
      App.rcFragment = null;
      if (this.closeListener != null) {
         this.closeListener.clearListener();
         this.closeListener = null;
      }
      this.pageIndicator.removeCallbacks(null);
      this.pageIndicator.setImageBitmap(null);
      this.pageIndicator = null;

      super.onDetach();
      System.gc();
   }

   /**
    * Picks the smaller of the two screen-to-panel ratios so the whole panel fits: an 800x480 panel
    * on a 1280x720 screen gives 1.6 and 1.5, so it is scaled by 1.5 to 1200x720. Width and height
    * come from the panel's LinearLayout params, so they need to be fixed sizes.
    */
   private float getScaleFactor(View v) {
      float scaleFactor = 1f;
      Point size = App.app.getDeviceSize();

      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();

      float w = params.width;
      float h = params.height;
      float sW = size.x;
      float sH = size.y;

      float wRatio = sW/w;
      float hRatio = sH/h;

      if(wRatio > hRatio) {
         //use height ratio
         scaleFactor *= hRatio;
      } else {
         //use width ratio
         scaleFactor *= wRatio;
      }

      return scaleFactor;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean("showRC", this.showRC);
      // Stores this fragment in the bundle under "myfragment" so onCreateView can point
      // App.rcFragment back to it.
      this.getFragmentManager().putFragment(outState, "myfragment", this);
   }

   @Override
   public void onCreate(Bundle state) {
      super.onCreate(state);
      // Only the first instance claims the static reference; onDetach clears it for the next one.
      if (App.rcFragment == null) {
         App.rcFragment = this;
      }
   }

   /**
    * Needs the view made in onCreateView, because getView returns null before that.
    */
   public void showRemoteControl() {
      this.showRC = true;
      this.getView().setVisibility(View.VISIBLE);
   }

   public void hideRemoteControl() {
      this.showRC = false;
      this.getView().setVisibility(View.INVISIBLE);
   }

   @Override
   public void onFlip(int page) {
      // Page 1 shows the second indicator image; every other page shows the first.
      if (page == 1) {
         this.pageIndicator.setImageResource(R.drawable.rc_indicator2);
      } else {
         this.pageIndicator.setImageResource(R.drawable.rc_indicator1);
      }
   }

   @Override
   public void onClick(View view) {
      try {
         switch (view.getId()) {
            case R.id.remote_control_parent:
            case R.id.rcClose:
               hideRemoteControl();
               break;
            case R.id.rc_indicator:
               CustomViewFlipper viewFlipper = (CustomViewFlipper) this.getView().findViewById(R.id.remote_control_viewflipper);
               viewFlipper.flipView();
               break;
            default:
               //change the image to xxxon then change back
               Resources resource = this.getResources();
               // A resource name such as pkg:id/rc_power2 is cut after the slash to rc_power2,
               // every "2" is removed to give rc_power, and the drawable rc_poweron is shown.
               String key = resource.getResourceName(view.getId());
               key = key.substring(key.lastIndexOf("/") + 1);
               String packageName = this.getActivity().getPackageName();
               String img = key.replace("2", "");
               int id = resource.getIdentifier(img + "on", "drawable", packageName);
               view.setBackgroundDrawable(resource.getDrawable(id));
               final View v = view;
               // After 100 ms the same name is rebuilt and the plain drawable, such as rc_power,
               // is put back.
               view.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     // Read through the key's view, which outlives a detach of this fragment.
                     Resources resource = v.getResources();
                     String key = resource.getResourceName(v.getId());
                     key = key.substring(key.lastIndexOf("/") + 1);
                     String packageName = v.getContext().getPackageName();
                     String img = key.replace("2", "");
                     int id = resource.getIdentifier(img, "drawable", packageName);
                     v.setBackgroundDrawable(resource.getDrawable(id));
                  }
               }, 100);

               // The key sent to the device is the view's String tag, not its id name.
               String keyPressed = (String) view.getTag();
               remoteControlService.sendKey(App.deviceDTO, keyPressed, new Object[] {"sendKey"}, null);
               break;
         }
      } catch (Throwable tw) {
         Log.e(this.getClass().getName(), "onClick", tw);
      }
   }
}
