/*
 * Fetches album and song metadata for a device and turns the XML responses into DTOs. The two get
 * methods answer an empty id straight away by calling the callback with a null result and -1.
 * Otherwise they pass the device, id, callback params and callback unchanged to the shared
 * metadata DAO. The two parse methods take a response string and return null when it is empty.
 * Otherwise they return a two-slot array: slot 0 holds the numeric return value, and slot 1 holds
 * the built DTO only when that value is zero. One service instance and its DAO are created lazily
 * by getInstance.
 */
package com.cyranex.nmjnavigator.android.service;

import com.cyranex.nmjnavigator.android.App;
import com.cyranex.nmjnavigator.android.dao.MetadataDatabaseDAO;
import com.cyranex.nmjnavigator.android.dto.AlbumInfoDTO;
import com.cyranex.nmjnavigator.android.dto.ArtistDTO;
import com.cyranex.nmjnavigator.android.dto.DeviceDTO;
import com.cyranex.nmjnavigator.android.dto.GenreDTO;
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
import org.w3c.dom.NodeList;

public final class AlbumListService
{
    private static AlbumListService instance     = null;
    /**
     * Assigned only inside getInstance, so it stays null until the first getInstance call, and the
     * instance methods depend on that call having happened.
     */
    private static MetadataDatabaseDAO metadataDatabaseDAO = null;

    private AlbumListService ()
    {
        super ();
    }

    /**
     * On the first call this creates the instance and fetches the DAO together; every later call
     * returns the same object without touching the DAO.
     */
    public static AlbumListService getInstance ()
    {
        if (AlbumListService.instance == null)
        {
            AlbumListService.instance = new AlbumListService ();
            AlbumListService.metadataDatabaseDAO = MetadataDatabaseDAO.getInstance ();
        }

        return AlbumListService.instance;
    }

    public void getParticularMusicAlbumInfo (DeviceDTO deviceDTO, String id, final Object[] callbackParams, LoadURLTask.LoadURLCallback loadURLCallback)
    {
        // A null or empty id never reaches the DAO; the callback runs at once on this thread with
        // a null result, the caller's params and status -1.
        if (Util.isNullOrEmpty (id))
            loadURLCallback.onload (null, callbackParams, -1);
        else
        {
            AlbumListService.metadataDatabaseDAO.getParticularMusicAlbumInfo (deviceDTO, id, callbackParams, loadURLCallback);
        }
    }

    public Object[] parseGetParticularMusicAlbumInfo (DeviceDTO deviceDTO, String result)
    {
        Object[] resultObjects = null;

        if (Util.isNullOrEmpty (result))
            resultObjects = null;
        else
        {
            // Slot 1 is filled only on success, so a non-zero return value yields an array like
            // {2.0, null}.
            resultObjects = new Object[2];

            Document doc = Util.getDomElement (result);
            XPath xpath = XPathFactory.newInstance ().newXPath ();

            try
            {
                // XPath NUMBER results come back as Double and are compared after intValue, so 0.0
                // counts as success.
                resultObjects[0] = (Double) xpath.evaluate ("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
                if (((Double) resultObjects[0]).intValue () == 0)
                {
                    AlbumInfoDTO albumInfoDTO = new AlbumInfoDTO ();
                    albumInfoDTO.setAlbumId ((String) xpath.evaluate ("/theDavidBox/response/album_info/id", doc, XPathConstants.STRING));
                    // The stored thumbnail is not the raw poster text; App.getThumbPath combines
                    // it with the device IP.
                    albumInfoDTO.setThumbnail (App.getThumbPath (deviceDTO.getIp (), (String) xpath.evaluate ("/theDavidBox/response/album_info/poster", doc, XPathConstants.STRING)));
                    albumInfoDTO.setTitle ((String) xpath.evaluate ("/theDavidBox/response/album_info/title", doc, XPathConstants.STRING));
                    albumInfoDTO.setTotalTrack ((String) xpath.evaluate ("/theDavidBox/response/album_info/total_track", doc, XPathConstants.STRING));
                    albumInfoDTO.setYear ((String) xpath.evaluate ("/theDavidBox/response/album_info/year", doc, XPathConstants.STRING));

                    XPathExpression expr = xpath.compile ("/theDavidBox/response/album_info/artists/artist");
                    NodeList subnodes = (NodeList) expr.evaluate (doc, XPathConstants.NODESET);

                    List<ArtistDTO> artists = new ArrayList<ArtistDTO> ();
                    for (int i = 0; i < subnodes.getLength (); i++)
                    {
                        ArtistDTO artistDTO = new ArtistDTO ();
                        // These relative paths are evaluated against the current artist node, so
                        // each DTO takes the id and name children of its own element.
                        artistDTO.setArtistId ((String) xpath.evaluate ("id", subnodes.item (i), XPathConstants.STRING));
                        artistDTO.setArtistName ((String) xpath.evaluate ("name", subnodes.item (i), XPathConstants.STRING));

                        artists.add (artistDTO);
                    }
                    albumInfoDTO.setArtists (artists);

                    expr = xpath.compile ("/theDavidBox/response/album_info/song_list/song");
                    subnodes = (NodeList) expr.evaluate (doc, XPathConstants.NODESET);

                    List<SongInfoDTO> songs = new ArrayList<SongInfoDTO> ();
                    // Song elements are not read for an album title; every song gets the album's
                    // title, read once here.
                    String albumTitle = albumInfoDTO.getTitle ();
                    for (int i = 0; i < subnodes.getLength (); i++)
                    {
                        SongInfoDTO songInfoDTO = new SongInfoDTO ();
                        songInfoDTO.setAlbumTitle (albumTitle);
                        // A missing or non-numeric runtime evaluates to NaN, and intValue turns
                        // NaN into 0, so such songs report a runtime of 0.
                        songInfoDTO.setRuntime (((Double) xpath.evaluate ("runtime", subnodes.item (i), XPathConstants.NUMBER)).intValue ());
                        songInfoDTO.setSongId ((String) xpath.evaluate ("id", subnodes.item (i), XPathConstants.STRING));
                        songInfoDTO.setTitle ((String) xpath.evaluate ("title", subnodes.item (i), XPathConstants.STRING));

                        songs.add (songInfoDTO);
                    }
                    albumInfoDTO.setSongs (songs);

                    resultObjects[1] = albumInfoDTO;
                }
            }
            catch (Throwable tw)
            {
                // Any failure, casts included, is rethrown unchecked with the whole response text
                // in the message, so callers get no partial array.
                throw new RuntimeException ("AlbumListService.parseGetParticularMusicAlbumInfo error :" + result, tw);
            }

        }

        return resultObjects;
    }

    public void getParticularMusicSongInfo (DeviceDTO deviceDTO, String id, final Object[] callbackParams, LoadURLTask.LoadURLCallback loadURLCallback)
    {
        if (Util.isNullOrEmpty (id))
            loadURLCallback.onload (null, callbackParams, -1);
        else
        {
            AlbumListService.metadataDatabaseDAO.getParticularMusicSongInfo (deviceDTO, id, callbackParams, loadURLCallback);
        }
    }

    public Object[] parseGetParticularMusicSongInfo (DeviceDTO deviceDTO, String result)
    {
        Object[] resultObjects = null;

        if (Util.isNullOrEmpty (result))
            resultObjects = null;
        else
        {
            // This uses the same two-slot layout as the album parse, with slot 1 holding a
            // SongInfoDTO only when the return value is zero.
            resultObjects = new Object[2];

            Document doc = Util.getDomElement (result);
            XPath xpath = XPathFactory.newInstance ().newXPath ();

            try
            {
                resultObjects[0] = (Double) xpath.evaluate ("/theDavidBox/returnValue", doc, XPathConstants.NUMBER);
                if (((Double) resultObjects[0]).intValue () == 0)
                {
                    SongInfoDTO songInfoDTO = new SongInfoDTO ();
                    // Rating and track follow the same NUMBER-to-int path, so an absent element
                    // gives 0 rather than an error.
                    songInfoDTO.setRating (((Double) xpath.evaluate ("/theDavidBox/response/music_info/rating", doc, XPathConstants.NUMBER)).intValue ());
                    songInfoDTO.setTrack (((Double) xpath.evaluate ("/theDavidBox/response/music_info/track", doc, XPathConstants.NUMBER)).intValue ());

                    // A string evaluation of a path matching several nodes yields only the first
                    // node's text, so this list holds exactly one artist even if the response
                    // names more.
                    List<ArtistDTO> artists = new ArrayList<ArtistDTO> ();
                    ArtistDTO artistDTO = new ArtistDTO ();
                    artistDTO.setArtistId ((String) xpath.evaluate ("/theDavidBox/response/music_info/artists/artist_id", doc, XPathConstants.STRING));
                    artistDTO.setArtistName ((String) xpath.evaluate ("/theDavidBox/response/music_info/artists/artist", doc, XPathConstants.STRING));
                    artists.add (artistDTO);
                    songInfoDTO.setArtists (artists);

                    // Genres are built the same way: always a one-element list taken from the
                    // first genre_id and genre matches.
                    List<GenreDTO> genres = new ArrayList<GenreDTO> ();
                    GenreDTO genreDTO = new GenreDTO ();
                    genreDTO.setGenreId ((String) xpath.evaluate ("/theDavidBox/response/music_info/genres/genre_id", doc, XPathConstants.STRING));
                    genreDTO.setGenreName ((String) xpath.evaluate ("/theDavidBox/response/music_info/genres/genre", doc, XPathConstants.STRING));
                    genres.add (genreDTO);
                    songInfoDTO.setGenres (genres);

                    XPathExpression expr = xpath.compile ("/theDavidBox/response/music_info/composers/composer");
                    NodeList composerNodes = (NodeList) expr.evaluate (doc, XPathConstants.NODESET);

                    List<String> composers = new ArrayList<String> ();
                    // Unlike artists and genres, composers keep every matching element, but an
                    // element with no child node, such as an empty composer tag, is skipped, and
                    // only the first child's value is used.
                    for (int j = 0; j < composerNodes.getLength (); j++)
                        if (composerNodes.item (j).getFirstChild () != null)
                            composers.add (composerNodes.item (j).getFirstChild ().getNodeValue ().toString ());
                    songInfoDTO.setComposers (composers);

                    resultObjects[1] = songInfoDTO;
                }
            }
            catch (Throwable tw)
            {
                throw new RuntimeException ("AlbumListService.parseGetParticularMusicSongInfo error :" + result, tw);
            }

        }

        return resultObjects;
    }

}
