/*
 * Keeps app-wide state in the static App fields in step with one private SharedPreferences store.
 * On process start onCreate reads the app version, restores the saved parent and selected menus
 * (falling back to the first-launch menu set when that fails), resets the menu history, and
 * rebuilds App.deviceDTO only when an IP address was saved. The save and clear methods all write
 * through the single editor created in onCreate and commit synchronously, so they depend on
 * onCreate having run. Code that needs the restored state registers an OnInitCallback, which fires
 * either at once or at the end of onCreate.
 */
package com.cyranex.nmjnavigator.android.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;
import com.cyranex.nmjnavigator.android.dto.PlaybackDTO;
import com.cyranex.nmjnavigator.android.service.MenuService;
import com.cyranex.nmjnavigator.android.view.PlaybackDialog;

import java.util.LinkedList;

public class MainApplication extends Application
{
    private final static String PREFS_NAME = "NMJ Navigator Prefs file";

    private final static String PREFERENCE_KEY_IP_ADDRESS = "IP_ADDRESS";
    private final static String PREFERENCE_KEY_FIRMWARE_VERSION = "FIRMWARE_VERSION";
    private final static String PREFERENCE_KEY_BOARD_ID = "BOARD_ID";
    private final static String PREFERENCE_KEY_DATABASE_PATH = "DATABASE_PATH";
    private final static String PREFERENCE_KEY_STORAGE_PATH = "STORAGE_PATH";
    private final static String PREFERENCE_KEY_DEVICE_NAME = "DEVICE_NAME";

    private final static String PREFERENCE_KEY_PARENT_MENU = "pref_parent_menu";
    private final static String PREFERENCE_KEY_SELECTED_MENU = "pref_selected_menu";

	/**
	 * Both are assigned in onCreate; the one editor is reused by every write method, and each
	 * group of puts or removes ends with its own commit.
	 */
	private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    /**
     * A single slot, so a second registration made before init finishes replaces the first; it is
     * not cleared after it fires.
     */
    private OnInitCallback callback = null;
    /**
     * Set only after onCreate completes without a throw; if onCreate fails it stays false, and
     * setCallback then stores callbacks that never fire.
     */
    private boolean isInitDone = false;
    /**
     * getDeviceSize returns this when it is non-null; otherwise it queries the display on each
     * call.
     */
    private Point deviceSize = null;
    private PlaybackDialog playbackDialog = null;
    
    public static interface OnInitCallback
    {
    	public void appOnInit();
    }
    
    /**
     * Runs the callback at once, on the caller's thread, when init is already done; otherwise
     * keeps it for onCreate to fire.
     */
    public void setCallback(OnInitCallback cb)
    {
    	if (isInitDone)
    	{
    		cb.appOnInit();
    	}
    	else
    	{
    		callback = cb;
    	}
    }

    @Override
    public void onCreate ()
    {
        try
        {
            super.onCreate();
            this.prefs = getSharedPreferences(MainApplication.PREFS_NAME, MODE_PRIVATE);
            this.editor = this.prefs.edit();
            // Runs before any other step, so the App version fields are filled even if the later
            // menu or device restore throws.
            this.getAppVersion();

            // Parent menu and selected menu data are stored in JSON format
            this.getLastSavedMenuSelection(); // This call will set the App::parentMenu & App::selectedMenu
            // The history starts empty on each process start, independent of the menus restored
            // just above.
            App.isFirstLaunch = true;
            App.menuHistory = new LinkedList<MainMenuItemDTO>();

            // The saved IP address decides whether a device is known; when it is null,
            // App.deviceDTO is left untouched, and the other fields may still be null one by one.
            String ipAddress = this.prefs.getString(MainApplication.PREFERENCE_KEY_IP_ADDRESS, null);
            if (ipAddress != null)
            {
                App.deviceDTO = new DeviceDTO();
                App.deviceDTO.setIp(ipAddress);
                App.deviceDTO.setFirmwareVersion(this.prefs.getString(MainApplication.PREFERENCE_KEY_FIRMWARE_VERSION, null));
                App.deviceDTO.setBoardId(this.prefs.getString(MainApplication.PREFERENCE_KEY_BOARD_ID, null));
                App.deviceDTO.setDbPath(this.prefs.getString(MainApplication.PREFERENCE_KEY_DATABASE_PATH, null));
                App.deviceDTO.setStoragePath(this.prefs.getString(MainApplication.PREFERENCE_KEY_STORAGE_PATH, null));
                App.deviceDTO.setDeviceName(this.prefs.getString(MainApplication.PREFERENCE_KEY_DEVICE_NAME, null));
            }

            // The callback fires before isInitDone becomes true, so a setCallback made from inside
            // appOnInit is stored rather than run.
            if (this.callback != null)
            {
                this.callback.appOnInit();
            }
            this.isInitDone = true;
        }
        catch (Throwable tw)
        {
            // Any failure, including one from the default-menu fallback, ends up here, leaving
            // isInitDone false.
            Log.e(this.getClass().getName(), "onCreate", tw);
        }
    }

    /**
     * Needs App.deviceDTO to be set: if it is null, the first getter throws before any put, and
     * the error is only logged.
     */
    public void saveDeviceInfo ()
    {
        try
        {
            this.editor.putString(MainApplication.PREFERENCE_KEY_IP_ADDRESS, App.deviceDTO.getIp());
            this.editor.putString(MainApplication.PREFERENCE_KEY_FIRMWARE_VERSION, App.deviceDTO.getFirmwareVersion());
            this.editor.putString(MainApplication.PREFERENCE_KEY_BOARD_ID, App.deviceDTO.getBoardId());
            this.editor.putString(MainApplication.PREFERENCE_KEY_DATABASE_PATH, App.deviceDTO.getDbPath());
            this.editor.putString(MainApplication.PREFERENCE_KEY_STORAGE_PATH, App.deviceDTO.getStoragePath());
            this.editor.putString(MainApplication.PREFERENCE_KEY_DEVICE_NAME, App.deviceDTO.getDeviceName());
            // commit writes to disk on the calling thread and returns only after the write.
            this.editor.commit();
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "saveMenuSelection", tw);
        }
    }

    /**
     * For example, versionCode 12 and versionName "2.1" give "12" and "v 2.1"; if the package
     * lookup fails, the fixed values below are used.
     */
    private void getAppVersion ()
    {
        try
        {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            App.appVersionCode = String.valueOf(packageInfo.versionCode);
            App.appVersionName = "v " + packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException nnex)
        {
            App.appVersionCode = "1";
            App.appVersionName = "v 1.0.0";
        }
    }

    public void clearAllSavedData ()
    {
        try
        {
            // Removes every key in this store, including device, menu and Twitter values;
            // App.deviceDTO in memory is not reset.
            this.editor.clear();
            this.editor.commit();
            // Rebuilds App.parentMenu and App.selectedMenu from the emptied store, so they do not
            // keep values that were just cleared.
            this.getLastSavedMenuSelection(); // This call will set App::parentMenu & App::selectedMenu
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "clearAllSavedData", tw);
        }
    }

    private void getLastSavedMenuSelection ()
    {
        // New objects are created first, so a read that stops partway still leaves fresh DTOs
        // rather than the previous ones.
        App.parentMenu = new MainMenuItemDTO();
        App.selectedMenu = new MainMenuItemDTO();

        try
        {
            // A missing key passes an empty string to readFromJSON.
            App.parentMenu.readFromJSON(this.prefs.getString(MainApplication.PREFERENCE_KEY_PARENT_MENU, ""));
            App.selectedMenu.readFromJSON(this.prefs.getString(MainApplication.PREFERENCE_KEY_SELECTED_MENU, ""));
        }
        catch (Throwable tw)
        {
            // Replaces both menus even when only the second read failed; an exception thrown here
            // is not caught in this method.
            this.getDefaultMenuSelection();
        }
    }

    public void saveMenuSelection ()
    {
        String parentMenuString, selectedMenuString;

        try
        {
            // Both menus are serialized before anything is put, so if either one fails, neither
            // key is written.
            parentMenuString = App.parentMenu.outputToJSONString();
            selectedMenuString = App.selectedMenu.outputToJSONString();

            this.editor.putString(MainApplication.PREFERENCE_KEY_PARENT_MENU, parentMenuString);
            this.editor.putString(MainApplication.PREFERENCE_KEY_SELECTED_MENU, selectedMenuString);
            this.editor.commit();
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "saveMenuSelection", tw);
        }
    }

    public void clearLastSavedMenuSelection ()
    {
        try
        {
            // Only the stored copies are removed; App.parentMenu and App.selectedMenu in memory
            // keep their values.
            this.editor.remove(MainApplication.PREFERENCE_KEY_PARENT_MENU);
            this.editor.remove(MainApplication.PREFERENCE_KEY_SELECTED_MENU);
            this.editor.commit();
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "clearLastSavedMenuSelection", tw);
        }
    }

    public void getDefaultMenuSelection ()
    {
        // Index 0 is taken as the parent menu and index 1 as the selected menu.
        MainMenuItemDTO[] firstLaunchMenu = MenuService.getInstance().getFirstLaunchMenuSet();
        App.parentMenu = firstLaunchMenu[0];
        App.selectedMenu = firstLaunchMenu[1];
    }
    
	public void startPlayback(View view, PlaybackDTO playbackDTO) 
	{
		// One dialog is created on first use and reused for every later playback request.
		if (this.playbackDialog == null)
		{
			this.playbackDialog = new PlaybackDialog();
		}
		this.playbackDialog.startPlayback(view, playbackDTO);
	}

    // ------------------------------------------------------------- [Twitter] ---------------------------------------------------------- //
    private final static String PREFERENCE_KEY_TWITTER_ACCESS_TOKEN = "twitter_access_token";
    private final static String PREFERENCE_KEY_TWITTER_ACCESS_SECRET = "twitter_access_secret";

    /**
     * Token and secret are stored as plain strings in the same private store; clearAllSavedData
     * also removes them.
     */
    public void saveTwitterAccess (String accessToken, String accessSecret)
    {
        try
        {
            this.editor.putString(MainApplication.PREFERENCE_KEY_TWITTER_ACCESS_TOKEN, accessToken);
            this.editor.putString(MainApplication.PREFERENCE_KEY_TWITTER_ACCESS_SECRET, accessSecret);
            this.editor.commit();
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "saveTwitterAccess", tw);
        }
    }

    public void clearTwitterAccess ()
    {
        try
        {
            this.editor.remove(MainApplication.PREFERENCE_KEY_TWITTER_ACCESS_TOKEN);
            this.editor.remove(MainApplication.PREFERENCE_KEY_TWITTER_ACCESS_SECRET);
            this.editor.commit();
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "clearTwitterAccess", tw);
        }
    }

    /**
     * Returns a two-element array of token then secret; either entry is null when it was never
     * saved or the read failed.
     */
    public String[] getTwitterAccess ()
    {
        String[] access = new String[2];
        access[0] = null;
        access[1] = null;

        try
        {
            access[0] = this.prefs.getString(MainApplication.PREFERENCE_KEY_TWITTER_ACCESS_TOKEN, null);
            access[1] = this.prefs.getString(MainApplication.PREFERENCE_KEY_TWITTER_ACCESS_SECRET, null);
        }
        catch (Throwable tw)
        {
            Log.e(this.getClass().getName(), "getTwitterAccess", tw);
        }
        return access;
    }
    // ----------------------------------------------------------------------------------------------------------------------------------- //

    public Point getDeviceSize ()
    {
        Point size = this.deviceSize;

        if (this.deviceSize == null)
        {
            WindowManager wm = (WindowManager) this.getSystemService(MainApplication.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            size = new Point();
            display.getSize(size);
        }
        return size;
    }
}
