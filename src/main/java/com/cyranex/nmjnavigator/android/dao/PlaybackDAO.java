/*
 * Starts playback of database items on a device and asks what is currently playing, building
 * playback URLs and handing them to LoadURLTask. The start methods take their arguments from a
 * PlaybackDTO plus the device's database path. The info methods send only the operation name. One
 * lazily created instance is shared by all callers.
 */
package com.cyranex.nmjnavigator.android.dao;

import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.PlaybackDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

public final class PlaybackDAO {
    private static PlaybackDAO instance = null;

    private PlaybackDAO() {
        // disable
    }

    public static PlaybackDAO getInstance() {
        if (instance == null) {
            instance = new PlaybackDAO();
        }
        return instance;
    }

    /**
     * Audio and video status are separate requests, and this method and getCurrentVODInfo differ
     * only in arg0.
     */
    public void getCurrentAODInfo(DeviceDTO device, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        String url = device.getHost()
                + "playback?arg0=get_current_aod_info";

        LoadURLTask.execute(url, tag, callback);
    }

    public void getCurrentVODInfo(DeviceDTO device, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        String url = device.getHost()
                + "playback?arg0=get_current_vod_info";

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * For video, the media id comes before the mode in arg2 and arg3, followed by chapter,
     * quantity, display and cache. Every value taken from the DTO is encoded.
     */
    public void startDatabaseVOD(DeviceDTO device, PlaybackDTO playbackDTO, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        String url = device.getHost()
                + "playback?arg0=start_database_vod"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(playbackDTO.getMediaId())
                + "&arg3=" + Util.urlEncode(playbackDTO.getMode())
                + "&arg4=" + Util.urlEncode(playbackDTO.getChapter())
                + "&arg5=" + Util.urlEncode(playbackDTO.getQuantity())
                + "&arg6=" + Util.urlEncode(playbackDTO.getDisplay())
                + "&arg7=" + Util.urlEncode(playbackDTO.getCache());

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Audio reverses the video order, putting the mode in arg2 ahead of the media id in arg3. It
     * also adds filtering, categoryId and startFrom. Passing one PlaybackDTO to both start methods
     * sends the same fields in different positions.
     */
    public void startDatabaseAOD(DeviceDTO device, PlaybackDTO playbackDTO, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        // ...playback?arg0=start_database_aod&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=song&arg3=678&arg4=all&arg5=&arg6=all_inorder_playback&arg7=detail&arg8=false

        String url = device.getHost()
                + "playback?arg0=start_database_aod"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(playbackDTO.getMode())
                + "&arg3=" + Util.urlEncode(playbackDTO.getMediaId())
                + "&arg4=" + Util.urlEncode(playbackDTO.getFiltering())
                + "&arg5=" + Util.urlEncode(playbackDTO.getCategoryId())
                + "&arg6=" + Util.urlEncode(playbackDTO.getStartFrom())
                + "&arg7=" + Util.urlEncode(playbackDTO.getDisplay())
                + "&arg8=" + Util.urlEncode(playbackDTO.getCache());

        LoadURLTask.execute(url, tag, callback);
    }

}
