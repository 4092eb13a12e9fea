/*
 * The single activity that hosts the app's screens. It swaps fragments into depth containers and
 * owns the menu and search controllers, the now-playing popup, the remote control and a loading
 * overlay. Data reaches the fragments through App's static fields or Bundle arguments. On its
 * first creation it registers with MainApplication, and appOnInit then opens home. After a
 * back-quit, a recreated activity opens home at once. It implements Runnable so onPlaybackStarted
 * can post itself to show now playing 5 seconds later, and onDestroy removes that pending post.
 */
package com.cyranex.nmjnavigator.android.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.application.MainApplication;
import com.cyranex.nmjnavigator.android.cache.Cache;
import com.cyranex.nmjnavigator.android.dto.GridViewDataDTO;
import com.cyranex.nmjnavigator.android.dto.GridViewParamDTO;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.fragment.AlbumListFragment;
import com.cyranex.nmjnavigator.android.fragment.GridViewFragment;
import com.cyranex.nmjnavigator.android.fragment.HomeFragment;
import com.cyranex.nmjnavigator.android.fragment.RemoteControlFragment;
import com.cyranex.nmjnavigator.android.fragment.SongListFragment;
import com.cyranex.nmjnavigator.android.fragment.VideoDetailFragment;
import com.cyranex.nmjnavigator.android.support.UI;
import com.cyranex.nmjnavigator.android.view.ExplicitTouchEventDispatcher;
import com.cyranex.nmjnavigator.android.view.MainMenuController;
import com.cyranex.nmjnavigator.android.view.NowPlayingPopupWindow;
import com.cyranex.nmjnavigator.android.view.SearchController;
import com.cyranex.nmjnavigator.android.view.ToolGestureRecognizerView;

public class MainActivity extends Activity implements MainApplication.OnInitCallback, ToolGestureRecognizerView.OnSwipeListener, Runnable
{
    /**
     * Prefix for back stack tags. The depth number appended to it is what popBackStackUntil pops
     * back to.
     */
    public static final String FRAGMENT_TAG_DEPTH = "MainDepth.depth_";
    
    private MainMenuController menuController = null;
    public NowPlayingPopupWindow npPopupWindow = null;
    /**
     * Created with the activity. onDestroy destroys and nulls it, and the search methods recreate
     * it lazily.
     */
    private SearchController searchController = new SearchController(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Any Throwable from inflating or setup is logged and swallowed rather than propagated.
        try
        {
            super.onCreate(savedInstanceState);
            
            // The root layout must be an ExplicitTouchEventDispatcher and must contain the gesture
            // recognizer, or these casts throw. The recognizer reports swipes to swipePerformed.
            ExplicitTouchEventDispatcher view = (ExplicitTouchEventDispatcher) getLayoutInflater().inflate(R.layout.activity_main, null);
            ToolGestureRecognizerView recognizer = (ToolGestureRecognizerView)view.findViewById(R.id.main_gesture_recognizer);
            recognizer.setSwipeListener(this);
            
            setContentView(view);
            view.setExplicitView(recognizer);
            
            // The cache is created once per process and survives activity recreation, because it
            // is held in a static field.
            if(App.cache == null)
                App.cache = new Cache(this);
            // On first creation, the application is stored and this activity is registered as its
            // init callback, so home opens once init reports through appOnInit. If the app was
            // already set and the user had quit with back, home opens immediately. Otherwise no
            // fragment is started here.
            if (App.app == null)
            {
                App.app = (MainApplication) getApplication();
                App.app.setCallback(this);
            }
            else if (App.isAppQuit)
                startHomeFragment();

            npPopupWindow = null;
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "onCreate", tw);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // The popup's window and the pending now-playing check belong to this activity's window.
        if(npPopupWindow != null)
            npPopupWindow.dismiss();
        // The reference is cleared even when no popup existed, so showNowPlaying builds a fresh
        // one next time.
        npPopupWindow = null;
        View mainView = findViewById(R.id.main_activity_view);
        // Cancels a now-playing run that onPlaybackStarted posted on the main view, so it cannot
        // fire after the activity is gone.
        if(mainView != null)
            mainView.removeCallbacks(this);
        if(searchController != null)
        {
            searchController.destroy();
            searchController = null;
        }
        if(menuController != null)
        {
            menuController.destroy();
            menuController = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public void appOnInit()
    {
        startHomeFragment();
    }

    public void hideSoftInputFromWindow()
    {
        try
        {
            // With nothing focused, the main view's window token is used so the keyboard can still
            // be hidden.
            View view = this.getCurrentFocus();
            if (view == null)
                view = findViewById(R.id.main_activity_view);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "hideSoftInputFromWindow", tw);
        }
    }
    
    public void startHomeFragment()
    {
        System.gc();
        // Home replaces the depth-1 container and passes false where the other screens pass
        // addToBackStack.
        UI.replaceFragment(getFragmentManager(), R.id.main_depth_1, new HomeFragment(), false);
    }

    public void startGridViewFragment(GridViewParamDTO dto, boolean addToBackStack)
    {
        System.gc();
        try
        {
            // The grid screen gets its parameters through App.gridviewParam rather than a Bundle,
            // so the field is set before the replace. The depth-0 tag lets popBackStackUntil(0)
            // return past it.
            App.gridviewParam = dto;
            UI.replaceFragment(getFragmentManager(), R.id.main_depth_1, new GridViewFragment(), addToBackStack, FRAGMENT_TAG_DEPTH + 0);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "startGridViewFragment", tw);
        }
    }

    public void startPlaylistFragment(String itemID, int totalItem, boolean addToBackStack)
    {
        System.gc();
        try
        {
            Bundle arguments = new Bundle();
            // The playlist screen reuses AlbumListFragment, with type 2, the item ID and the item
            // count passed as arguments.
            arguments.putInt("fragmentType", 2);
            arguments.putString("itemID", itemID);
            arguments.putInt("totalItem", totalItem);

            AlbumListFragment fragment = new AlbumListFragment();
            fragment.setArguments(arguments);
            UI.replaceFragment(getFragmentManager(), R.id.main_depth_1, fragment, addToBackStack, FRAGMENT_TAG_DEPTH + 0);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "startGridViewFragment", tw);
        }
    }
    
    public void startSongListFragment(String type, String searchKey, boolean addToBackStack)
    {
        System.gc();
        try
        {
            // The previous song list is dropped and the type and search key are stored before the
            // fragment is created.
            App.songsList = null;
            App.songListType = type;
            App.songListSearchKey = searchKey;
            UI.replaceFragment(getFragmentManager(), R.id.main_depth_1, new SongListFragment(), addToBackStack, FRAGMENT_TAG_DEPTH + 0);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "startSongListFragment", tw);
        }
    }

    public void startVideoDetailFragment(GridViewDataDTO dto)
    {
        System.gc();
        try
        {
            Bundle arguments = new Bundle();
            // A null dto throws here, and the catch only logs it. The detail screen always goes on
            // the back stack in the depth-3 container, tagged depth 2.
            arguments.putString("VideoDetail.videoID", dto.getItemID());

            VideoDetailFragment fragment = new VideoDetailFragment();
            fragment.setArguments(arguments);
            UI.replaceFragment(getFragmentManager(), R.id.main_depth_3, fragment, true, FRAGMENT_TAG_DEPTH + 2);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "startVideoDetailFragment", tw);
        }
    }

    public void showMenuPanel(View anchorView, boolean relaunchAsPopupMenu, boolean shouldAddToBackStack)
    {
        System.gc();
        try
        {
            // The controller is created on first use. Each call then toggles the menu between
            // hidden and shown.
            if (menuController == null)
                menuController = new MainMenuController(this);

            if (menuController.isMenuShown())
                menuController.hideMenu();
            else
                menuController.showMenu(anchorView, relaunchAsPopupMenu, shouldAddToBackStack);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "showMenuPanel", tw);
        }
    }

    public void autoRelaunchMenu(MainMenuItemDTO parentMenu, MainMenuItemDTO selectedMenu, boolean shouldAddToBackStack)
    {
        try
        {
            executeMenu(parentMenu, selectedMenu, shouldAddToBackStack);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "autoRelaunchMenu", tw);
        }
    }

    public void executeMenu(MainMenuItemDTO parentMenu, MainMenuItemDTO selectedMenu, boolean shouldAddToBackStack)
    {
        try
        {
            if (menuController == null)
                menuController = new MainMenuController(this);
            
            // The back stack flag is set before onMenuSelected runs so that the screen the menu
            // opens uses it.
            menuController.setShouldAddBackStack(shouldAddToBackStack);
            menuController.onMenuSelected(parentMenu, selectedMenu);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "executeMenu", tw);
        }
    }

    public void popBackStackUntil(int depth)
    {
        // Only depths 0 to 3 build a tag. For example, 2 pops every entry above and including
        // "MainDepth.depth_2". If no entry has that tag, nothing is popped, and depth 4 or more
        // does nothing.
        if (depth < 4)
        {
            String tag = FRAGMENT_TAG_DEPTH + depth;
            getFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
    
    public void backToSource()
    {
        FragmentManager fragmentManager = getFragmentManager(); 
        // The entry count is read once before the loop, and each press removes one entry. If the
        // remote control is showing, the first press only hides it instead.
        for (int i = 0, size = fragmentManager.getBackStackEntryCount(); i < size; i++)
            onBackPressed();
    }

    public void onPlaybackStarted()
    {
        View view = this.getCurrentFocus();
        if (view == null)
            view = findViewById(R.id.main_activity_view);
        // Posts this Runnable, so after 5000 ms run shows now playing even when nothing is
        // playing. onDestroy removes it only from the main view.
        if (view != null)
            view.postDelayed(this, 5000);
    }
    
    @Override
    public void run()
    {
        showNowPlaying(true);
    }

    public void showNowPlaying(boolean shouldShowEmpty)
    {
        System.gc();
        
        View view = this.getCurrentFocus();
        if (view == null)
            view = findViewById(R.id.main_activity_view);
        // Nothing is shown without a view to anchor to and a device with an IP. A new popup
        // replaces the reference only when none exists or the current one is not showing, which
        // prevents stacking popups.
        if(view != null && App.deviceDTO != null && App.deviceDTO.getIp() != null)
    	    try
    	    {
                if(npPopupWindow == null || !npPopupWindow.isShow)
                {
                    npPopupWindow = new NowPlayingPopupWindow(getApplicationContext());
                    npPopupWindow.showNowPlaying(view, shouldShowEmpty);
                }
    	    } 
    	    catch (Throwable tw)
            {
                Log.e(getClass().getName(), "showNowPlaying", tw);
            }
    }

    public void showRemoteControl(boolean isShow)
    {
        // Without a device IP, the call returns without showing or hiding anything.
        if(App.deviceDTO == null || App.deviceDTO.getIp() == null)
            return;
        
        System.gc();
        try
        {
            if (isShow)
            {
                hideSoftInputFromWindow();
                // The first show adds RemoteControlFragment to its own container without a back
                // stack entry. Later calls reuse App.rcFragment and only show or hide it.
                if (App.rcFragment == null)
                    UI.replaceFragment(getFragmentManager(), R.id.main_depth_rc, new RemoteControlFragment(), false);
                else
                    ((RemoteControlFragment) App.rcFragment).showRemoteControl();
            }
            else
            {
                if (App.rcFragment != null)
                    ((RemoteControlFragment) App.rcFragment).hideRemoteControl();
            }
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "showRemoteControl", tw);
        }
    }
    
    public void showLoadMoreToast(boolean show, View progressView)
    {
        try
        {
            WindowManager wm = this.getWindowManager();
            // The overlay is added straight to the window manager, at most once, as a translucent
            // bottom panel. FLAG_NOT_TOUCHABLE passes touches through to the screen below. Any
            // failure is swallowed without logging.
            if (show)
            {
                if (App.loadingView == null)
                {
                    View view = this.getLayoutInflater().inflate(R.layout.layout_toast_loading, null, false);
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setBackgroundResource(0);
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.gravity = Gravity.BOTTOM;
                    layoutParams.format = PixelFormat.TRANSLUCENT;
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH;

                    wm.addView(view, layoutParams);
                    App.loadingView = view;
                }
            }
            else
            {
                if (App.loadingView != null)
                {
                    wm.removeView(App.loadingView);
                    App.loadingView = null;
                }
            }
        }
        catch (Throwable tw)
        {
        }
    }
    
    @Override
    protected void onPause()
    {
        try
        {
            if (menuController != null)
                menuController.hideMenu();
            // The overlay is attached to this activity's window, so it is removed on pause and the
            // static reference is cleared so a later show can add it again.
            if (App.loadingView != null)
            {
                getWindowManager().removeView(App.loadingView);
                App.loadingView = null;
            }
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "onPause", tw);
        }
        
        super.onPause();
    }
    
    @Override
    public void onBackPressed()
    {
        boolean isShow = false;
        // Back first hides a visible remote control. Otherwise, pressing back on an empty back
        // stack marks the app as quit, so the next onCreate opens home.
        if(App.rcFragment != null)
        	isShow = ((RemoteControlFragment)App.rcFragment).showRC;
        if (isShow)
            showRemoteControl(!isShow);
        else
        {
            if(getFragmentManager().getBackStackEntryCount() == 0)
                App.isAppQuit = true;
            
            super.onBackPressed();
        }
    }
    
    public void startSearchFragment()
    {
        System.gc();
        try
        {
            // Recreated here if onDestroy nulled it.
            if(searchController == null)
                searchController = new SearchController(this);
            searchController.showSearchFragment();
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "startSearchFragment", tw);
        }
    }
    
    public void executeSearch(SearchResultDTO currentSearch, int selectedIndex, String searchType, boolean isExecute, boolean shouldAddToBackStack)
    {
        try
        {
            if(searchController == null)
                searchController = new SearchController(this);
            
            // The back stack flag is set before onSearch so that a screen opened by the search
            // uses it.
            searchController.setShouldAddBackStack(shouldAddToBackStack);
            searchController.onSearch(currentSearch, selectedIndex, searchType, isExecute);
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "executeSearch", tw);
        }
    }
    
    @Override
    public void swipePerformed(int direction, int numberOfFinger)
    {
        try
        {
            // Only two-finger swipes act. Right toggles the remote control, and shows it when no
            // remote control fragment exists yet.
            if(numberOfFinger == 2)
            {
                // left: show now playing, right: toggle remote control
                if(direction == SWIPE_DIRECTION_LEFT)
                    showNowPlaying(false);
                else if(direction == SWIPE_DIRECTION_RIGHT)
                {
                    boolean showState = true;
                    if(App.rcFragment != null)
                    	showState = !((RemoteControlFragment)App.rcFragment).showRC;
                    showRemoteControl(showState);
                }
            }
        }
        catch (Throwable tw)
        {
            Log.e(getClass().getName(), "swipePerformed", tw);
        }
    }
}
