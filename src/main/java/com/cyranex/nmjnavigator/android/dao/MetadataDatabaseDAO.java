/*
 * Turns metadata_database queries on a media device into request URLs and passes each one to
 * LoadURLTask along with the caller's tag and callback. Every method starts from the device's
 * host, names the operation in arg0 and then appends positional arguments. Most of them put the
 * device's stored database path in arg1. The class keeps no state beyond its one lazily created
 * instance, so each call carries everything it needs and calls may come in any order.
 */
package com.cyranex.nmjnavigator.android.dao;

import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

public final class MetadataDatabaseDAO {
    private static MetadataDatabaseDAO instance = null;

    private MetadataDatabaseDAO() {
        // disable
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call. The
     * constructor is private, so this is the only way to get one.
     */
    public static MetadataDatabaseDAO getInstance() {
        if (instance == null) {
            instance = new MetadataDatabaseDAO();
        }
        return instance;
    }

    /**
     * This is the only request in the class that sends nothing after the operation name, not even
     * a database path.
     */
    public void checkScannerStatus(DeviceDTO device, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=check_scanner_status
        String url = device.getHost()
                + "metadata_database?arg0=check_scanner_status";

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * The query methods read the path from device.getDbPath(), but this one takes dbPath as an
     * argument. A caller can therefore check a database path that differs from the one stored on
     * the device.
     */
    public void checkDatabase(DeviceDTO device, String dbPath, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=check_database&arg1=root/.nmt/MEDIADB/Daemon2.db
        String url = device.getHost()
                + "metadata_database?arg0=check_database"
                + "&arg1=" + Util.urlEncode(dbPath);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Has the same shape as checkDatabase under a different operation name, and dbPath again comes
     * from the caller rather than the device.
     */
    public void checkScandir(DeviceDTO device, String dbPath, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=check_scandir&arg1=root/.nmt/MEDIADB/Daemon2.db
        String url = device.getHost()
                + "metadata_database?arg0=check_scandir"
                + "&arg1=" + Util.urlEncode(dbPath);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Sends arg2 to arg4 in the same positions and with the same encoding as listAllItem, but with
     * no paging or sort. A count request and the page requests can therefore share one set of
     * filter values.
     */
    public void listAllTotalItem(DeviceDTO device, String mediaTypeFilter, String directoryFilter,
                                 String searchString, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_all_total_item&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=music&arg3=false&arg4=
        String url = device.getHost()
                + "metadata_database?arg0=list_all_total_item"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(mediaTypeFilter)
                + "&arg3=" + Util.urlEncode(directoryFilter)
                + "&arg4=" + Util.urlEncode(searchString);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Paging is given as offset and quantity, written as plain integers into arg5 and arg6. For
     * the third page of 10 items the caller passes offset 20, which gives arg5=20&arg6=10.
     * sortFilter is encoded into arg7 as a string.
     */
    public void listAllItem(DeviceDTO device, String mediaTypeFilter, String directoryFilter,
                            String searchString, int offset, int quantity, String sortFilter,
                            Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_all_item&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=music&arg3=false&arg4=&arg5=0&arg6=10&arg7=14
        String url = device.getHost()
                + "metadata_database?arg0=list_all_item"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(mediaTypeFilter)
                + "&arg3=" + Util.urlEncode(directoryFilter)
                + "&arg4=" + Util.urlEncode(searchString)
                + "&arg5=" + offset
                + "&arg6=" + quantity
                + "&arg7=" + Util.urlEncode(sortFilter);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * videoId and mode are both encoded strings placed in arg2 and arg3. The database path comes
     * from the device, not from the caller.
     */
    public void getVideoInfo(DeviceDTO device, String videoId, String mode, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=get_video_info&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=680&arg3=detail
        String url = device.getHost()
                + "metadata_database?arg0=get_video_info"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(videoId)
                + "&arg3=" + Util.urlEncode(mode);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * listType and filter are both encoded and placed in arg2 and arg3, after the device's
     * database path.
     */
    public void listTotalVideoItem(DeviceDTO device, String listType, String filter, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_total_video_item&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=movie&arg3=all
        String url = device.getHost()
                + "metadata_database?arg0=list_total_video_item"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(listType)
                + "&arg3=" + Util.urlEncode(filter);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Takes three integers, startIndex, endIndex and maxItem, which are written unencoded into
     * arg3 to arg5, and generate is encoded into arg6. As in searchPerson, the keyword goes in
     * right after the path, but here that position is arg2.
     */
    public void searchVideo(DeviceDTO device, String keyword, int startIndex, int endIndex, int maxItem,
                            String generate, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        String url = device.getHost()
                + "metadata_database?arg0=search_video"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(keyword)
                + "&arg3=" + startIndex
                + "&arg4=" + endIndex
                + "&arg5=" + maxItem
                + "&arg6=" + Util.urlEncode(generate);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * searchType is appended as given, without encoding, so it must already be URL-safe. Only
     * keyword is encoded. arg6 and arg7 are fixed values, arg7 is left empty, and callers cannot
     * set either one.
     */
    public void searchPerson(DeviceDTO device, String searchType, String keyword, int startIndex,
                             int endIndex, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=search_person&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=all&arg3=wood%20steve&arg4=0&arg5=5&arg6=0&arg7=
        String url = device.getHost()
                + "metadata_database?arg0=search_person"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + searchType
                + "&arg3=" + Util.urlEncode(keyword)
                + "&arg4=" + startIndex
                + "&arg5=" + endIndex
                + "&arg6=0"
                + "&arg7=";

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Sends one encoded filter in arg2, after the database path.
     */
    public void listTotalCategoryVideo(DeviceDTO device, String filter, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_total_category_video&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=continue_watch
        String url = device.getHost()
                + "metadata_database?arg0=list_total_category_video"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(filter);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Only albumId varies. arg3, the empty arg4 and arg5 are fixed literals, so this method gives
     * callers no way to change them.
     */
    public void getParticularMusicAlbumInfo(DeviceDTO device, String albumId, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=get_particular_music_album_info&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=998&arg3=full&arg4=&arg5=album
        String url = device.getHost()
                + "metadata_database?arg0=get_particular_music_album_info"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(albumId)
                + "&arg3=full"
                + "&arg4="
                + "&arg5=album";

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * infoType is appended unencoded, like the two integer indices, so it must hold URL-safe text.
     * Only playlistId is encoded.
     */
    public void getParticularMusicPlaylistInfo(DeviceDTO device, String playlistId, String infoType,
                                               int startIndex, int endIndex, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=get_particular_music_playlist_info&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=180&arg3=detail&arg4=0&arg5=0
        String url = device.getHost()
                + "metadata_database?arg0=get_particular_music_playlist_info"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(playlistId)
                + "&arg3=" + infoType
                + "&arg4=" + startIndex
                + "&arg5=" + endIndex;

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Sends just the database path, so every call against the same device produces the same
     * request.
     */
    public void listAllMusicPlaylist(DeviceDTO device, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_all_music_playlist&arg1=root/.nmt/MEDIADB/Daemon2.db
        String url = device.getHost()
                + "metadata_database?arg0=list_all_music_playlist"
                + "&arg1=" + Util.urlEncode(device.getDbPath());

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * songId is appended without encoding, unlike the ids in the album and playlist methods, so it
     * must already be URL-safe.
     */
    public void getParticularMusicSongInfo(DeviceDTO device, String songId, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=get_particular_music_song_info&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=1009
        String url = device.getHost()
                + "metadata_database?arg0=get_particular_music_song_info"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + songId;

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * albumItem and filter are both encoded into arg2 and arg3.
     */
    public void listTotalCategoryMusic(DeviceDTO device, String albumItem, String filter, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_total_category_music&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=all&arg3=
        String url = device.getHost()
                + "metadata_database?arg0=list_total_category_music"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(albumItem)
                + "&arg3=" + Util.urlEncode(filter);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Combines an album id with startIndex, endIndex and maxItem, the same three-integer paging
     * layout that searchVideo uses. It then adds the encoded filtering and generate strings in
     * arg6 and arg7.
     */
    public void listMusicItem(DeviceDTO device, String albumId, int startIndex, int endIndex, int maxItem,
                              String filtering, String generate, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_music_item&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=998&arg3=0&arg4=0&arg5=10&arg6=&arg7=detail
        String url = device.getHost()
                + "metadata_database?arg0=list_music_item"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(albumId)
                + "&arg3=" + startIndex
                + "&arg4=" + endIndex
                + "&arg5=" + maxItem
                + "&arg6=" + Util.urlEncode(filtering)
                + "&arg7=" + Util.urlEncode(generate);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * categoryId and filtering are encoded into arg2 and arg3, and no paging values are sent.
     */
    public void listTotalMusicItem(DeviceDTO device, String categoryId, String filtering, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=list_total_music_item&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=genre_665&arg3=
        String url = device.getHost()
                + "metadata_database?arg0=list_total_music_item"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(categoryId)
                + "&arg3=" + Util.urlEncode(filtering);

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Paging is given as offset and quantity in arg3 and arg4, and arg5 and the empty arg6 are
     * fixed. With offset 10 and quantity 10 the request carries arg3=10&arg4=10.
     */
    public void searchArtist(DeviceDTO device, String searchString, int offset, int quantity,
                             Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=search_artist&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=ben&arg3=0&arg4=10&arg5=0&arg6=
        String url = device.getHost()
                + "metadata_database?arg0=search_artist"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(searchString)
                + "&arg3=" + offset
                + "&arg4=" + quantity
                + "&arg5=0"
                + "&arg6=";

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Unlike searchArtist, this adds a caller-supplied maxItem in arg5 and appends nothing after
     * it.
     */
    public void searchMusic(DeviceDTO device, String searchString, int offset, int quantity, int maxItem,
                            Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=search_music&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=ben&arg3=0&arg4=5&arg5=0
        String url = device.getHost()
                + "metadata_database?arg0=search_music"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(searchString)
                + "&arg3=" + offset
                + "&arg4=" + quantity
                + "&arg5=" + maxItem;

        LoadURLTask.execute(url, tag, callback);
    }

    /**
     * Sends only the encoded search string after the path, with no paging values.
     */
    public void searchTotalArtist(DeviceDTO device, String searchString, Object[] tag, LoadURLTask.LoadURLCallback callback) {
        //...metadata_database?arg0=search_total_artist&arg1=root/.nmt/MEDIADB/Daemon2.db&arg2=ben
        String url = device.getHost()
                + "metadata_database?arg0=search_total_artist"
                + "&arg1=" + Util.urlEncode(device.getDbPath())
                + "&arg2=" + Util.urlEncode(searchString);

        LoadURLTask.execute(url, tag, callback);
    }

}
