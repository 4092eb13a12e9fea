/*
 * Player stand-in (stubs/standin): a plain stand-in for the networked media player's HTTP API,
 * following ../shared/specs/device-api.md. This file holds the player's library and sources, read
 * from a plain-text file (stubs/player-library.txt; its record formats are listed at its top).
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

/** The library that the stand-in answers from: videos, music, storages, the network tree. */
public final class Library {

    /** A movie, a TV series (kind tv_show), one of its seasons or one of a season's episodes. */
    public static final class Video {
        public String id, kind, title, year = "", parental = "", format = "", resolution = "";
        public String ttid = "", contentId = "", synopsis = "";
        public int rating, threeD, runtime, watched, lastWatch, number;
        public List<String> genres = List.of(), cast = List.of(), directors = List.of(), subtitles = List.of();
        public Video parent;
        public final List<Video> children = new ArrayList<>();
    }

    public static final class Album {
        public String id, title, year, genre;
        public List<String> artists;
        public final List<Song> songs = new ArrayList<>();
    }

    public static final class Song {
        public String id, title;
        public int runtime, rating, track;
        public List<String> composers;
        public Album album;
    }

    public static final class Playlist {
        public String id, title;
        public final List<Song> songs = new ArrayList<>();
    }

    /** A source: kind local, shared or net; code 0, 57, 64, 65 or the error check_database returns. */
    public static final class Storage {
        public String kind, name, path, deviceType, library;
        public int code;

        public boolean hasDatabase() {
            return code == 0 || code == 64 || code == 65;
        }

        public String databasePath() {
            return path + "/nmj_database/media.db";
        }
    }

    /** A workgroup, computer or share of the network browser; a user name makes it need a login. */
    public static final class Net {
        public String parent, name, url, user, password;
    }

    public String name = "", firmware = "", boardId = "";
    /** Movies and series by title; songs and albums by title; playlists in file order. */
    public final List<Video> shows = new ArrayList<>();
    public final List<Album> albums = new ArrayList<>();
    public final List<Song> songs = new ArrayList<>();
    public final List<Playlist> playlists = new ArrayList<>();
    public final List<Storage> storages = new ArrayList<>();
    public final List<Net> net = new ArrayList<>();
    public final Map<String, Video> videoById = new HashMap<>();
    public final Map<String, Album> albumById = new HashMap<>();
    public final Map<String, Song> songById = new HashMap<>();
    /** Category names; a name's id is its 1-based position. */
    public final List<String> videoGenres = new ArrayList<>(), musicGenres = new ArrayList<>();
    public final List<String> artists = new ArrayList<>(), persons = new ArrayList<>();

    public static Library read(Path file) throws IOException {
        Library lib = new Library();
        Video series = null, season = null;
        Album album = null;
        int n = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            n++;
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            try {
                switch (f[0]) {
                case "player":
                    lib.name = at(f, 1);
                    lib.firmware = at(f, 2);
                    lib.boardId = at(f, 3);
                    break;
                case "storage": {
                    Storage s = new Storage();
                    s.kind = at(f, 1); s.name = at(f, 2); s.path = at(f, 3); s.deviceType = at(f, 4);
                    s.code = Integer.parseInt(at(f, 5)); s.library = at(f, 6);
                    lib.storages.add(s);
                    break;
                }
                case "net": {
                    Net s = new Net();
                    s.parent = at(f, 1); s.name = at(f, 2); s.url = at(f, 3); s.user = at(f, 4); s.password = at(f, 5);
                    lib.net.add(s);
                    break;
                }
                case "movie": {
                    Video v = lib.video(f, "movie", null);
                    v.year = at(f, 3); v.genres = list(f, 4); v.rating = num(f, 5); v.parental = at(f, 6);
                    v.threeD = num(f, 7); v.runtime = num(f, 8); v.format = at(f, 9); v.resolution = at(f, 10);
                    v.watched = num(f, 11); v.lastWatch = num(f, 12); v.ttid = at(f, 13); v.contentId = at(f, 14);
                    v.cast = list(f, 15); v.directors = list(f, 16); v.subtitles = list(f, 17); v.synopsis = at(f, 18);
                    lib.shows.add(v);
                    break;
                }
                case "series":
                    series = lib.video(f, "tv_show", null);
                    series.year = at(f, 3); series.genres = list(f, 4); series.rating = num(f, 5);
                    series.parental = at(f, 6); series.format = at(f, 7); series.resolution = at(f, 8);
                    series.ttid = at(f, 9); series.contentId = at(f, 10); series.cast = list(f, 11);
                    series.directors = list(f, 12); series.synopsis = at(f, 13);
                    lib.shows.add(series);
                    break;
                case "season":
                    season = lib.video(f, "season", series);
                    season.number = num(f, 2); season.title = at(f, 3); season.year = at(f, 4); season.rating = num(f, 5);
                    break;
                case "episode": {
                    Video v = lib.video(f, "episode", season);
                    v.number = num(f, 2); v.title = at(f, 3); v.runtime = num(f, 4); v.watched = num(f, 5);
                    v.lastWatch = num(f, 6); v.synopsis = at(f, 7); v.year = season.year; v.rating = season.rating;
                    break;
                }
                case "album":
                    album = new Album();
                    album.id = at(f, 1); album.title = at(f, 2); album.year = at(f, 3); album.genre = at(f, 4);
                    album.artists = list(f, 5);
                    lib.albums.add(album);
                    lib.albumById.put(album.id, album);
                    break;
                case "song": {
                    Song s = new Song();
                    s.id = at(f, 1); s.title = at(f, 2); s.runtime = num(f, 3); s.rating = num(f, 4); s.composers = at(f, 5).isEmpty() ? List.of() : Arrays.stream(at(f, 5).split(";", -1)).map(String::trim).toList();
                    s.album = album;
                    s.track = album.songs.size() + 1;
                    album.songs.add(s);
                    lib.songs.add(s);
                    lib.songById.put(s.id, s);
                    break;
                }
                case "playlist": {
                    Playlist p = new Playlist();
                    p.id = at(f, 1);
                    p.title = at(f, 2);
                    for (String id : list(f, 3)) {
                        Song s = lib.songById.get(id);
                        if (s == null) {
                            throw new IllegalArgumentException("unknown song " + id);
                        }
                        p.songs.add(s);
                    }
                    lib.playlists.add(p);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + n + ": bad record: " + line, e);
            }
        }
        Comparator<Video> byTitle = Comparator.comparing(v -> v.title.toLowerCase(Locale.ROOT));
        lib.shows.sort(byTitle);
        lib.albums.sort(Comparator.comparing(a -> a.title.toLowerCase(Locale.ROOT)));
        lib.songs.sort(Comparator.comparing(s -> s.title.toLowerCase(Locale.ROOT)));
        TreeSet<String> vg = new TreeSet<>(), mg = new TreeSet<>(), ar = new TreeSet<>(), pe = new TreeSet<>();
        for (Video v : lib.videoById.values()) {
            vg.addAll(v.genres);
            pe.addAll(v.cast);
            pe.addAll(v.directors);
        }
        for (Album a : lib.albums) {
            mg.add(a.genre);
            ar.addAll(a.artists);
        }
        lib.videoGenres.addAll(vg);
        lib.musicGenres.addAll(mg);
        lib.artists.addAll(ar);
        lib.persons.addAll(pe);
        return lib;
    }

    /** A new video with id and title from fields 1 and 2; seasons and episodes take their parent's details. */
    private Video video(String[] f, String kind, Video parent) {
        Video v = new Video();
        v.id = at(f, 1);
        v.kind = kind;
        v.title = at(f, 2);
        if (parent != null) {
            v.parent = parent;
            parent.children.add(v);
            v.genres = parent.genres; v.parental = parent.parental; v.format = parent.format; v.resolution = parent.resolution;
            v.ttid = parent.ttid; v.contentId = parent.contentId; v.cast = parent.cast; v.directors = parent.directors;
            v.synopsis = parent.synopsis;
        }
        if (videoById.put(v.id, v) != null) {
            throw new IllegalArgumentException("duplicate video id " + v.id);
        }
        return v;
    }

    /** The 1-based id of a name in a category list, or "" when it is not there. */
    public static String id(List<String> names, String name) {
        int i = names.indexOf(name);
        return i < 0 ? "" : String.valueOf(i + 1);
    }

    /** The name with a 1-based id in a category list, or null. */
    public static String name(List<String> names, String id) {
        int i = num(id) - 1;
        return i >= 0 && i < names.size() ? names.get(i) : null;
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String at(String[] f, int i) {
        return i < f.length ? f[i].trim() : "";
    }

    private static int num(String[] f, int i) {
        String s = at(f, i);
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    private static List<String> list(String[] f, int i) {
        return Arrays.stream(at(f, i).split(";")).map(String::trim).filter(s -> !s.isEmpty()).toList();
    }
}
