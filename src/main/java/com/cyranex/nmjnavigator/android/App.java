package com.cyranex.nmjnavigator.android;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.cyranex.nmjnavigator.android.activity.R;
import com.cyranex.nmjnavigator.android.application.MainApplication;
import com.cyranex.nmjnavigator.android.cache.Cache;
import com.cyranex.nmjnavigator.android.dto.AlbumInfoDTO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.GridViewDataDTO;
import com.cyranex.nmjnavigator.android.dto.GridViewParamDTO;
import com.cyranex.nmjnavigator.android.dto.MainMenuItemDTO;
import com.cyranex.nmjnavigator.android.dto.MusicCategoryDTO;
import com.cyranex.nmjnavigator.android.dto.PlaylistItemDTO;
import com.cyranex.nmjnavigator.android.dto.SearchResultDTO;
import com.cyranex.nmjnavigator.android.dto.SongInfoDTO;
import com.cyranex.nmjnavigator.android.dto.SourceDTO;
import com.cyranex.nmjnavigator.android.dto.VideoInfoDTO;
import com.cyranex.nmjnavigator.android.view.SearchController;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import twitter4j.auth.RequestToken;

/**
 * Process-wide state shared by MainActivity and its fragments through static fields, plus helpers
 * that turn device data into resource ids, names and URLs.
 */
public class App
{
    /**
     * Inclusive bounds for the number in a "POP-nnn" customer code. validateFirmwareVersion
     * rejects any code outside them.
     */
    public static final int MIN_POP_CODE = 420;
    public static final int MAX_POP_CODE = 500;
    public static final String DEFAULT_DEVICE_NAME = "Popcorn Hour";
    public static final int MIN_FW_USE_SONG_INDEX = 130508;
    public static final String TWITTER_API_KEY = "YOUR_TWITTER_API_KEY";
    public static final String TWITTER_API_SECRET = "YOUR_TWITTER_API_SECRET";
    public static final String PREFERENCE_KEY_TWITTER_ACCESS_TOKEN = "twitter_access_token";
    public static final String PREFERENCE_KEY_TWITTER_ACCESS_SECRET = "twitter_access_secret";
    
    /**
     * Keyed by the seven-character code cut from the firmware string. A code inside the accepted
     * range but absent here, such as POP-423, still passes and gets DEFAULT_DEVICE_NAME.
     */
    private static final Map<String, String> CUSTOMER_CODE_LIST = new HashMap<String, String>();
    static
    {
        CUSTOMER_CODE_LIST.put("POP-433", "PCH-A500-U");
        CUSTOMER_CODE_LIST.put("POP-432", "PCH-A500");
        CUSTOMER_CODE_LIST.put("POP-431", "PCH-A500-PRO-U");
        CUSTOMER_CODE_LIST.put("POP-430", "PCH-A500-PRO");
        CUSTOMER_CODE_LIST.put("POP-429", "PCH-VTEN-U");
        CUSTOMER_CODE_LIST.put("POP-428", "PCH-V100");
        CUSTOMER_CODE_LIST.put("POP-427", "PCH-VTEN");
        CUSTOMER_CODE_LIST.put("POP-426", "PCH-A410U");
        CUSTOMER_CODE_LIST.put("POP-425", "PCH-A410");
        CUSTOMER_CODE_LIST.put("POP-424", "PCH-A410-PRO");
        CUSTOMER_CODE_LIST.put("POP-422", "PCH-A400");
        CUSTOMER_CODE_LIST.put("POP-421", "PCH-A300");
        CUSTOMER_CODE_LIST.put("POP-420", "PCH-C300");
    }
    
    public static DeviceDTO deviceDTO;
    public static String appVersionCode = null;
    public static String appVersionName = null;
    /**
     * isAppQuit is set when back is pressed with an empty back stack. MainActivity.onCreate then
     * starts the home fragment itself.
     */
    public static boolean isFirstLaunch = true;
    public static boolean isAppQuit = false;
    public static boolean isSelectFromSource = false;
    public static String currentTitle = null;
    
    public static MainApplication app = null;
    public static Cache cache = null;
    public static Toast toast = null;
    public static Fragment rcFragment = null;
    /**
     * Non-null only while the loading overlay is attached to the window manager. MainActivity
     * clears it on every removal.
     */
    public static View loadingView = null;

    public static MainMenuItemDTO parentMenu = null;
    public static MainMenuItemDTO selectedMenu = null;
    public static LinkedList<MainMenuItemDTO> menuHistory = null;
    
    public static VideoInfoDTO videoInfoDTO = null;
    public static List<GridViewDataDTO> gridData = null;
    public static GridViewParamDTO gridviewParam = null;
    public static GridViewDataDTO seasonParam = null;
    public static List<GridViewDataDTO> seasonData = null;
    
    public static GridViewDataDTO albumParam = null;
    public static AlbumInfoDTO albumInfo = null;
    public static PlaylistItemDTO playlistItem = null;

    public static List<SongInfoDTO> songsList = null;
    public static List<MusicCategoryDTO> musicCategoryList = null;
    public static List<SourceDTO> sources = null;
    public static List<SourceDTO> selectedSource = null;
    public static boolean sourceIsNetwork = false;
    public static String songListType = null;
    public static String songListSearchKey = null;
    public static RequestToken twitterRequestToken = null;
    
    public static SearchController.SearchSaveState searchSaveState = null;
    public static List<SearchResultDTO> searchSuggestionList = null;
    public static String lastSearchKeyword = null;
    public static String lastSearchType = null;
    
    /**
     * Splits seconds into parts: 3725 gives 1 hour, 2 minutes and 5 seconds. A zero part leaves
     * its placeholder empty and trim drops padding at the ends. Negative input leaves every part
     * empty.
     */
    public static String convertSecondToReadableFormat(int second, Context context)
    {
        int time = second;
        int hour = time / 60 / 60;
        int minute = time / 60 % 60;
        int remainderSecond = time % 60;
        
        Resources resource = context.getResources();
        String result = resource.getString(R.string.time_readable_format);
        String hourFormat = resource.getString(R.string.time_hour_format);
        String minuteFormat = resource.getString(R.string.time_minute_format);
        String secondFormat = resource.getString(R.string.time_second_format);

        String hourInfo = "";
        String minuteInfo = "";
        String secondInfo = "";

        if (hour > 0)
            hourInfo = String.format(hourFormat, hour);
        if (minute > 0)
            minuteInfo = String.format(minuteFormat, minute);
        if (remainderSecond > 0)
            secondInfo = String.format(secondFormat, remainderSecond);

        return result.replace("|FORMAT_HOUR|", hourInfo).replace("|FORMAT_MINUTE|", minuteInfo).replace("|FORMAT_SECOND|", secondInfo).trim();
    }
    
    public static int getRatingID(int rating, Context context)
    {
        // Values outside 0..10 fall back to common_star_0. getIdentifier returns 0 when no such
        // drawable exists.
        if (rating < 0 || rating > 10)
            rating = 0;
        
        String starName = "common_star_" + rating;
        int starId =  context.getResources().getIdentifier(starName, "drawable", context.getPackageName());

        return starId;
    }
    
    public static int getParentalRating(String parentalRating, Context context)
    {
        // Spaces and hyphens become underscores, so "PG-13" looks up common_mpaa_pg_13. A null
        // rating throws here, and an unknown one yields 0.
        parentalRating = parentalRating.toLowerCase().replaceAll("[\\s-]", "_");
        int ratingId =  context.getResources().getIdentifier("common_mpaa_" + parentalRating, "drawable", context.getPackageName());
        
        return ratingId;
    }
    
    /**
     * Returns the player name, or null when the code lacks the POP- prefix or its number is
     * outside MIN_POP_CODE..MAX_POP_CODE. The string must be at least 23 characters, or substring
     * throws.
     */
    public static String validateFirmwareVersion(String firmwareVersion)
    {
        String name = null;

        // Get customer code from firmware version
        String customerCode = firmwareVersion.substring(16, 23);
        // The digits after "POP-", so "POP-432" gives 432.
        int codeNumber = com.cyranex.nmjnavigator.android.support.Util.parseInt(customerCode.substring(4));

        if (customerCode.startsWith("POP-") && codeNumber >= MIN_POP_CODE && codeNumber <= MAX_POP_CODE)
        {
            // Get player name by customer code.
            if (App.CUSTOMER_CODE_LIST.containsKey(customerCode))
                name = App.CUSTOMER_CODE_LIST.get(customerCode);
            else
                name = DEFAULT_DEVICE_NAME;
        }
        
        return name;
    }
    
    public static String getThumbPath(String playerAddress, String thumbPath)
    {
        String finalThumbPath = "";

        // An empty path yields an empty string rather than a URL. A null path throws.
        if (thumbPath.length() > 0)
        {
            // remove unnecessary portion
            thumbPath = thumbPath.replace("/opt/sybhttpd/localhost.drives/", "");

            thumbPath = "http://" + playerAddress + ":8883/drives/" + com.cyranex.nmjnavigator.android.support.Util.urlEncode(thumbPath);
            finalThumbPath = thumbPath;
        }

        return finalThumbPath;
    }
    
    public static String getImgCacheKey(String cacheKey)
    {
        // strip scheme and host from the url
        for (int i = 0; i < 3; i++) 
             cacheKey = cacheKey.substring(cacheKey.indexOf("/") + 1);
        
        // prefix with board id and flatten path separators
        cacheKey = App.deviceDTO.getBoardId() + "_" + cacheKey;
        cacheKey = cacheKey.replaceAll("/", "_");
        
        return cacheKey;
    }
    
    /**
     * The key must contain a dot. The extension after the last dot, upper-cased and with JPG read
     * as JPEG, goes to Enum.valueOf, which throws IllegalArgumentException unless it equals a
     * constant name exactly. The log line makes the same call, so a mismatch throws before
     * anything is logged.
     */
    public static Bitmap.CompressFormat getImgCompressFormat(String imgKey)
    {
        String format = imgKey.substring(imgKey.lastIndexOf(".") + 1).toUpperCase(Locale.US).replace("JPG", "JPEG");
        Log.v("app_compressFormat", format + "_" + Bitmap.CompressFormat.valueOf(format));
        
        return Bitmap.CompressFormat.valueOf(format);
    }
}
