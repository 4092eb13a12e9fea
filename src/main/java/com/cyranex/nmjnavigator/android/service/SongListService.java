/*
 * Fetches music metadata from a device through MetadataDatabaseDAO and turns the XML replies into
 * DTOs. Each request method checks its key strings first; if one is null or empty it calls the
 * callback at once with null data, the caller's array and -1, otherwise it hands all arguments and
 * the callback to the DAO. Each parse method takes reply text, stores /theDavidBox/returnValue in
 * slot 0 of a two-slot array and, when that value truncates to 0, puts the parsed payload in slot
 * 1. The class is a lazily built singleton, and the shared DAO reference is set in the same step
 * that creates the instance.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dto.ArtistDTO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.GenreDTO;
import com.cyranex.nmjnavigator.android.dto.MusicCategoryDTO;
import com.cyranex.nmjnavigator.android.dto.PlaylistItemDTO;
import com.cyranex.nmjnavigator.android.dto.SongInfoDTO;
import com.cyranex.nmjnavigator.android.support.LoadURLTask;
import com.cyranex.nmjnavigator.android.support.Util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SongListService {
    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static SongListService instance = null;
    /**
     * Static and set only inside getInstance, together with instance, so every request method can
     * reach the DAO once an instance exists.
     */
    private static MetadataDatabaseDAO metadataDatabaseDAO = null;

    private SongListService() {
    }

    /**
     * The DAO is fetched only on the call that builds the instance; later calls skip the branch
     * and return the same object.
     */
    public static SongListService getInstance() {
        if (instance == null) {
            instance = new SongListService();
            metadataDatabaseDAO = MetadataDatabaseDAO.getInstance();
        }
        return instance;
    }

    /**
     * An empty filtering short-circuits with -1 and no DAO call; extra is passed on without any
     * check, so it may be null.
     */
    public void listMusicCategory(DeviceDTO deviceDTO, String filtering, String extra, Object[] o, LoadURLTask.LoadURLCallback callback) {
        if (Util.isNullOrEmpty(filtering)) {
            callback.onload(null, o, -1);
        } else {
            metadataDatabaseDAO.listTotalCategoryMusic(deviceDTO, filtering, extra, o, callback);
        }
    }

    // Result layout: [0] = return value, [1] = parsed payload (only when return value is 0)
    public Object[] parseListMusicCategory(String data) {
        // Null or empty input returns null rather than an array, so callers must test for null
        // before reading slot 0.
        Object[] o = null;
        if (Util.isNullOrEmpty(data)) {
            return o;
        }

        o = new Object[2];
        // This call sits outside the try, so anything it throws is not wrapped by the catch below.
        Document doc = Util.getDomElement(data);
        XPath xpath = XPathFactory.newInstance().newXPath();
        List<MusicCategoryDTO> items = new ArrayList<MusicCategoryDTO>();

        try {
            // A NUMBER evaluation yields a Double. A missing element gives NaN, whose intValue is
            // 0, so it takes the same branch as a real 0. Any nonzero value leaves slot 1 null.
            o[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

            if (((Double) o[0]).intValue() == 0) {
                XPathExpression expr = xpath.compile("/theDavidBox/response/all_categories/category");
                NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

                for (int i = 0; i < nodes.getLength(); i++) {
                    MusicCategoryDTO item = new MusicCategoryDTO();
                    // Relative paths are evaluated against each category node; a missing child
                    // yields an empty string, not null.
                    item.setCategoryId((String) xpath.evaluate("id", nodes.item(i), XPathConstants.STRING));
                    item.setCategoryName((String) xpath.evaluate("name", nodes.item(i), XPathConstants.STRING));
                    items.add(item);
                }
                o[1] = items;
            }
        } catch (Throwable tw) {
            // Any failure in the XPath work is rethrown unchecked, with the raw reply text in the
            // message to aid tracing.
            throw new RuntimeException("SongListService.parseListMusicCategory error :" + data, tw);
        }
        return o;
    }

    /**
     * Both categoryID and filtering must be non-empty; either missing gives the -1 callback
     * without reaching the DAO.
     */
    public void listTotalMusicItem(DeviceDTO deviceDTO, String categoryID, String filtering, Object[] o, LoadURLTask.LoadURLCallback callback) {
        if (Util.isNullOrEmpty(categoryID) || Util.isNullOrEmpty(filtering)) {
            callback.onload(null, o, -1);
        } else {
            metadataDatabaseDAO.listTotalMusicItem(deviceDTO, categoryID, filtering, o, callback);
        }
    }

    /**
     * Follows the same slot layout as the category parser, but slot 1 holds a single number
     * instead of a list.
     */
    public Object[] parseListTotalMusicItem(String data) {
        Object[] o = null;
        if (Util.isNullOrEmpty(data)) {
            return o;
        }

        o = new Object[2];
        Document doc = Util.getDomElement(data);
        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            o[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

            if (((Double) o[0]).intValue() == 0) {
                // The total stays a Double, so a caller must cast slot 1 to Double, not Integer;
                // for example, a total of 42 arrives as 42.0.
                o[1] = (Double) xpath.evaluate("/theDavidBox/response/music/total", doc, XPathConstants.NUMBER);
            }
        } catch (Throwable tw) {
            throw new RuntimeException("SongListService.parseListTotalMusicItem error :" + data, tw);
        }
        return o;
    }

    /**
     * Only categoryID and filtering are checked; the indexes, maxItem and sorting go to the DAO as
     * given, so sorting may be null.
     */
    public void listMusicItem(DeviceDTO deviceDTO, String categoryID, int startIndex, int endIndex, int maxItem, String filtering, String sorting, Object[] o, LoadURLTask.LoadURLCallback callback) {
        if (Util.isNullOrEmpty(categoryID) || Util.isNullOrEmpty(filtering)) {
            callback.onload(null, o, -1);
        } else {
            metadataDatabaseDAO.listMusicItem(deviceDTO, categoryID, startIndex, endIndex, maxItem, filtering, sorting, o, callback);
        }
    }

    public Object[] parseListMusicItem(DeviceDTO deviceDTO, String data) {
        Object[] o = null;
        if (Util.isNullOrEmpty(data)) {
            return o;
        }

        o = new Object[2];
        Document doc = Util.getDomElement(data);
        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            o[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

            if (((Double) o[0]).intValue() == 0) {
                XPathExpression expr = xpath.compile("/theDavidBox/response/music/songs/song");
                NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                List<SongInfoDTO> songs = new ArrayList<SongInfoDTO>();
                SongInfoDTO songInfoDTO;
                for (int i = 0; i < nodes.getLength(); i++) {
                    songInfoDTO = new SongInfoDTO();
                    // Runtime is truncated to an int; a song with no runtime element gets 0,
                    // because NaN converts to 0.
                    songInfoDTO.setRuntime(((Double) xpath.evaluate("runtime", nodes.item(i), XPathConstants.NUMBER)).intValue());
                    songInfoDTO.setSongId((String) xpath.evaluate("id", nodes.item(i), XPathConstants.STRING));
                    songInfoDTO.setTitle((String) xpath.evaluate("title", nodes.item(i), XPathConstants.STRING));
                    songs.add(songInfoDTO);
                }
                o[1] = songs;
            }
        } catch (Throwable tw) {
            throw new RuntimeException("SongListService.parseListMusicItem error :" + data, tw);
        }
        return o;
    }

    public void getParticularMusicSongInfo(DeviceDTO deviceDTO, String songId, Object[] o, LoadURLTask.LoadURLCallback callback) {
        // Only songId is checked here; deviceDTO is passed on as given.
        if (Util.isNullOrEmpty(songId)) {
            callback.onload(null, o, -1);
        } else {
            metadataDatabaseDAO.getParticularMusicSongInfo(deviceDTO, songId, o, callback);
        }
    }

    public Object[] parseGetParticularMusicSongInfo(DeviceDTO deviceDTO, String data) {
        Object[] o = null;
        // An empty reply gives null, not an array, as in the other parsers.
        if (Util.isNullOrEmpty(data)) {
            return o;
        }

        o = new Object[2];
        Document doc = Util.getDomElement(data);
        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            o[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

            if (((Double) o[0]).intValue() == 0) {
                SongInfoDTO songInfoDTO = new SongInfoDTO();
                // Rating and track are read from document-level paths and truncated; if either
                // element is absent the field becomes 0.
                songInfoDTO.setRating((((Double) xpath.evaluate("/theDavidBox/response/music_info/rating", doc, XPathConstants.NUMBER)).intValue()));
                songInfoDTO.setTrack(((Double) xpath.evaluate("/theDavidBox/response/music_info/track", doc, XPathConstants.NUMBER)).intValue());

                List<ArtistDTO> artists = new ArrayList<ArtistDTO>();
                // A string evaluation over several matching nodes uses only the first in document
                // order, so the list always holds exactly one artist, possibly with empty id and
                // name.
                ArtistDTO artistDTO = new ArtistDTO();
                artistDTO.setArtistId((String) xpath.evaluate("/theDavidBox/response/music_info/artists/artist_id", doc, XPathConstants.STRING));
                artistDTO.setArtistName((String) xpath.evaluate("/theDavidBox/response/music_info/artists/artist", doc, XPathConstants.STRING));
                artists.add(artistDTO);
                songInfoDTO.setArtists(artists);

                List<GenreDTO> genres = new ArrayList<GenreDTO>();
                // Same single-entry rule as the artists: only the first genre_id and genre are
                // read, giving a one-item list even when the reply has none.
                GenreDTO genreDTO = new GenreDTO();
                genreDTO.setGenreId((String) xpath.evaluate("/theDavidBox/response/music_info/genres/genre_id", doc, XPathConstants.STRING));
                genreDTO.setGenreName((String) xpath.evaluate("/theDavidBox/response/music_info/genres/genre", doc, XPathConstants.STRING));
                genres.add(genreDTO);
                songInfoDTO.setGenres(genres);

                // Composers are the one multi-valued field collected in full, as one string per
                // composer element.
                XPathExpression expr = xpath.compile("/theDavidBox/response/music_info/composers/composer");
                NodeList composerNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                List<String> composers = new ArrayList<String>();
                for (int j = 0; j < composerNodes.getLength(); j++) {
                    // An empty composer element has no first child and is skipped.
                    if (composerNodes.item(j).getFirstChild() != null) {
                        // Only the value of the first child is taken, so the text is kept when
                        // that child is a text node.
                        composers.add(composerNodes.item(j).getFirstChild().getNodeValue().toString());
                    }
                }
                songInfoDTO.setComposers(composers);
                o[1] = songInfoDTO;
            }
        } catch (Throwable tw) {
            throw new RuntimeException("SongListService.parseGetParticularMusicSongInfo error :" + data, tw);
        }
        return o;
    }

    public void searchMusicTitle(DeviceDTO deviceDTO, String search, int startIndex, int endIndex, int maxItem, Object[] o, LoadURLTask.LoadURLCallback callback) {
        // An empty search term gives the -1 callback; the paging values are passed unchecked.
        if (Util.isNullOrEmpty(search)) {
            callback.onload(null, o, -1);
        } else {
            metadataDatabaseDAO.searchMusic(deviceDTO, search, startIndex, endIndex, maxItem, o, callback);
        }
    }

    public Object[] parseSearchMusicTitle(String data) {
        Object[] o = null;
        if (Util.isNullOrEmpty(data)) {
            return o;
        }

        o = new Object[2];
        Document doc = Util.getDomElement(data);
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The list is created before the returnValue check, which shapes what slot 1 holds below.
        ArrayList<SongInfoDTO> songs = new ArrayList<SongInfoDTO>();
        SongInfoDTO songInfoDTO;
        Node node;
        try {
            o[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

            if (((Double) o[0]).intValue() == 0) {
                XPathExpression expr = xpath.compile("/theDavidBox/response/musics/music");
                NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);

                for (int i = 0; i < nodes.getLength(); i++) {
                    node = nodes.item(i);
                    songInfoDTO = new SongInfoDTO();
                    songInfoDTO.setRuntime(((Double) xpath.evaluate("runtime", node, XPathConstants.NUMBER)).intValue());
                    songInfoDTO.setSongId((String) xpath.evaluate("id", node, XPathConstants.STRING));
                    songInfoDTO.setTitle((String) xpath.evaluate("title", node, XPathConstants.STRING));
                    songs.add(songInfoDTO);
                }
            }
            // Set outside the success branch, so slot 1 always holds a list here: empty when
            // returnValue is nonzero, unlike the other parsers, which leave it null.
            o[1] = songs;
        } catch (Throwable tw) {
            throw new RuntimeException("SearchService.parseSearchMusicTitle error :" + data, tw);
        }
        return o;
    }

    public void getParticularMusicPlaylistInfo(DeviceDTO deviceDTO, String playlistID, int startIndex, int endIndex, int maxItem, String display, Object[] o, LoadURLTask.LoadURLCallback callback) {
        // Only playlistID is checked; maxItem is accepted but not handed to the DAO.
        if (Util.isNullOrEmpty(playlistID)) {
            callback.onload(null, o, -1);
        } else {
            String displayType = null;
            // A null display falls back to "full", while an empty string is passed through
            // unchanged.
            if (display == null) {
                displayType = "full";
            } else {
                displayType = display;
            }
            metadataDatabaseDAO.getParticularMusicPlaylistInfo(deviceDTO, playlistID, displayType, startIndex, endIndex, o, callback);
        }
    }

    public Object[] parseParticularMusicPlaylistInfo(DeviceDTO deviceDTO, String data) {
        Object[] o = null;
        if (Util.isNullOrEmpty(data)) {
            return o;
        }

        o = new Object[2];
        Document doc = Util.getDomElement(data);
        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            o[0] = (Double) xpath.evaluate("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);

            if (((Double) o[0]).intValue() == 0) {
                // Songs are read from song_list under playlist_info, while title, total and id are
                // read from document-level paths.
                XPathExpression expr = xpath.compile("/theDavidBox/response/playlist_info/song_list/song");
                NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                PlaylistItemDTO dto = new PlaylistItemDTO();
                List<SongInfoDTO> songs = new ArrayList<SongInfoDTO>();
                SongInfoDTO songInfoDTO;
                dto.setTitle((String) xpath.evaluate("/theDavidBox/response/playlist_info/title", doc, XPathConstants.STRING));
                // The total comes from the reply's own count field, not from the number of song
                // nodes parsed here, so the two can differ.
                dto.setTotalItem(((Double) xpath.evaluate("/theDavidBox/response/playlist_info/playlist_total_track", doc, XPathConstants.NUMBER)).intValue());
                dto.setId((String) xpath.evaluate("/theDavidBox/response/playlist_info/id", doc, XPathConstants.STRING));
                for (int i = 0; i < nodes.getLength(); i++) {
                    songInfoDTO = new SongInfoDTO();
                    // Each song gets runtime, id and title the same way as in the music item
                    // parser; a missing runtime becomes 0.
                    songInfoDTO.setRuntime(((Double) xpath.evaluate("runtime", nodes.item(i), XPathConstants.NUMBER)).intValue());
                    songInfoDTO.setSongId((String) xpath.evaluate("id", nodes.item(i), XPathConstants.STRING));
                    songInfoDTO.setTitle((String) xpath.evaluate("title", nodes.item(i), XPathConstants.STRING));
                    songs.add(songInfoDTO);
                }
                dto.setItems(songs);
                // Slot 1 holds one PlaylistItemDTO that carries the song list, not a bare list as
                // in the other list parsers.
                o[1] = dto;
            }
        } catch (Throwable tw) {
            throw new RuntimeException("SongListService.parseListMusicItem error :" + data, tw);
        }
        return o;
    }
}
