/*
 * Player stand-in (stubs/standin): a plain stand-in for the networked media player's HTTP API that
 * the app controls, following ../shared/specs/device-api.md. It is not the player: it answers the
 * app's requests on port 8008 (control) and 8883 (images) of one loopback address, computing every
 * reply from its library file (stubs/player-library.txt unless another is given) and the state of
 * this run. JDK only. Run: java standin.PlayerStandIn [address [library file [name]]].
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.stream.*;
import javax.imageio.ImageIO;
import standin.Library.*;

/**
 * Serves two JDK HttpServers on one loopback address, sharing a cached pool of daemon threads: the
 * constructor only reads the library, start() binds the ports, and stop() closes both servers and
 * the pool. Each control request is logged, and its query is split into decoded argN values. It is
 * then dispatched by "service/arg0" under the instance lock, and the matching handler builds an
 * XML reply whose returnValue is 0 on success or another code on failure; a RuntimeException
 * becomes returnValue 1. The handlers read and change the shared run state: the current
 * NowPlaying, the unlocked network nodes, the received keys and the last accepted set_info.
 * Storage databases and network login checks gate the library and playback commands. The image
 * port answers any /drives/ path with a 64x96 PNG in one colour taken from the hash of the decoded
 * path.
 */
public final class PlayerStandIn {
    public static final int CONTROL_PORT = 8008, IMAGE_PORT = 8883;
    public static final Path DEFAULT_LIBRARY = Path.of("stubs", "player-library.txt");
    /** The remote-control key codes the player knows (send_key arg1). */
    public static final Set<String> KEYS = Set.of("power", "source", "home", "eject", "return", "menu", "info",
            "pageup", "setup", "pagedown", "red", "green", "yellow", "blue", "title", "angle", "timeseek", "repeat",
            "audio", "mute", "subtitle", "prev", "zoom", "tvmode", "next", "enter", "left", "right", "up", "down",
            "rev", "stop", "fwd", "pause", "play");

    /** What the player plays: kind video or audio, the queued item ids (the current one first). */
    public static final class NowPlaying {
        public final String kind, mode, title, album, artist, fullPath;
        public final List<String> ids;
        public final int totalTime;
        private String status = "play";
        private int offset;
        private long since = System.nanoTime();

        NowPlaying(String kind, String mode, List<String> ids, String title, String album, String artist,
                   String fullPath, int totalTime, int offset) {
            this.kind = kind;
            this.mode = mode;
            this.ids = List.copyOf(ids);
            this.title = title;
            this.album = album;
            this.artist = artist;
            this.fullPath = fullPath;
            this.totalTime = totalTime;
            this.offset = offset;
        }

        public String id() {
            return ids.get(0);
        }

        /** play or pause. */
        public synchronized String status() {
            return status;
        }

        /** Seconds played, counted while the status is play. */
        public synchronized int currentTime() {
            long run = status.equals("play") ? (System.nanoTime() - since) / 1_000_000_000L : 0;
            return (int) Math.min(totalTime, offset + run);
        }

        synchronized void setStatus(String s) {
            offset = currentTime();
            since = System.nanoTime();
            status = s;
        }
    }

    private final String address;
    private final Library lib;
    private volatile String firmware, name, boardId;
    private volatile String scannerStatus = "false";
    private volatile String lastSetInfo;
    private volatile NowPlaying nowPlaying;
    private final List<String> keys = new CopyOnWriteArrayList<>(), requests = new CopyOnWriteArrayList<>();
    private final Set<String> unlocked = ConcurrentHashMap.newKeySet();
    private HttpServer control, images;
    private ExecutorService pool;

    /** Reads the library; start() binds the ports. */
    public PlayerStandIn(String bindAddress, Path libraryFile) throws IOException {
        this.address = bindAddress;
        this.lib = Library.read(libraryFile == null ? DEFAULT_LIBRARY : libraryFile);
        this.firmware = lib.firmware;
        this.name = lib.name;
        this.boardId = lib.boardId;
    }

    /** Starts a stand-in on bindAddress (a loopback address) ports 8008 and 8883. */
    public static PlayerStandIn start(String bindAddress, Path libraryFile) throws IOException {
        return new PlayerStandIn(bindAddress, libraryFile).start();
    }

    public static PlayerStandIn start(String bindAddress) throws IOException {
        return start(bindAddress, null);
    }

    public synchronized PlayerStandIn start() throws IOException {
        InetAddress ip = InetAddress.getByName(address);
        if (!ip.isLoopbackAddress()) {
            throw new IllegalArgumentException("the stand-in binds loopback addresses only: " + address);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "player-stand-in " + address);
            t.setDaemon(true);
            return t;
        });
        control = HttpServer.create(new InetSocketAddress(ip, CONTROL_PORT), 50);
        control.createContext("/", this::handleControl);
        control.setExecutor(pool);
        images = HttpServer.create(new InetSocketAddress(ip, IMAGE_PORT), 50);
        images.createContext("/", this::handleImage);
        images.setExecutor(pool);
        control.start();
        images.start();
        return this;
    }

    public synchronized void stop() {
        if (control != null) {
            control.stop(0);
            images.stop(0);
            pool.shutdownNow();
            control = null;
        }
    }

    public static void main(String[] args) throws Exception {
        PlayerStandIn p = new PlayerStandIn(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 && !args[1].isEmpty() ? Path.of(args[1]) : null);
        if (args.length > 2) {
            p.setName(args[2]);
        }
        p.start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::stop));
        System.out.println("player stand-in \"" + p.name() + "\" on " + p.address + ":" + CONTROL_PORT + " and :" + IMAGE_PORT);
        new CountDownLatch(1).await();
    }

    // ----- settings and state, for tests -----

    public PlayerStandIn setFirmware(String firmware) { this.firmware = firmware; return this; }

    public PlayerStandIn setName(String name) { this.name = name; return this; }

    public PlayerStandIn setBoardId(String boardId) { this.boardId = boardId; return this; }

    /** check_scanner_status answers this; anything but "false" means scanning (set_info then fails). */
    public PlayerStandIn setScannerStatus(String status) { this.scannerStatus = status; return this; }

    public String address() { return address; }

    public String firmware() { return firmware; }

    public String name() { return name; }

    public String boardId() { return boardId; }

    public String scannerStatus() { return scannerStatus; }

    public Library library() { return lib; }

    /** Null when nothing plays. */
    public NowPlaying nowPlaying() { return nowPlaying; }

    /** The JSON of the last accepted set_info, or null. */
    public String lastSetInfo() { return lastSetInfo; }

    /** send_key arg1 values in the order received. */
    public List<String> keys() { return List.copyOf(keys); }

    /** Request URIs (path and query as sent) received on both ports, in order. */
    public List<String> requests() { return List.copyOf(requests); }

    /** Network shares or computers whose credentials were given. */
    public Set<String> unlockedUrls() { return Set.copyOf(unlocked); }

    /** The id of the video, album, song or playlist with this title (ignoring case), or null. */
    public String idOf(String title) {
        Stream<String[]> all = Stream.of(lib.videoById.values().stream().map(v -> new String[] {v.id, v.title}),
                lib.albums.stream().map(al -> new String[] {al.id, al.title}), lib.songs.stream().map(x -> new String[] {x.id, x.title}),
                lib.playlists.stream().map(pl -> new String[] {pl.id, pl.title})).flatMap(x -> x);
        return all.filter(t -> t[1].equalsIgnoreCase(title)).map(t -> t[0]).findFirst().orElse(null);
    }

    /** Starts a video (movie, series, season or episode id) as start_database_vod mode new would. */
    public synchronized boolean playVideo(String id) { return startVod(firstDb(), id, "new", "all") == 0; }

    /** Starts a song as start_database_aod mode song would. */
    public synchronized boolean playSong(String id) { return startAod(firstDb(), "song", id, "") == 0; }

    // ----- HTTP -----

    private void handleControl(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        String body;
        try {
            body = answer(ex.getRequestURI().getPath().replaceAll("^/+|/+$", ""), args(ex.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            body = reply(1, "");
        }
        send(ex, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    /** GET /drives/<percent-encoded path>: a solid-colour PNG whose colour comes from the path. */
    private void handleImage(HttpExchange ex) throws IOException {
        requests.add(ex.getRequestURI().toString());
        String raw = ex.getRequestURI().getRawPath();
        if (!raw.startsWith("/drives/") || raw.length() == "/drives/".length()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String path = decode(raw.substring("/drives/".length()));
        BufferedImage img = new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[64 * 96];
        Arrays.fill(pixels, path.hashCode() & 0xFFFFFF);
        img.setRGB(0, 0, 64, 96, pixels, 0, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> args(String query) {
        Map<String, String> a = new HashMap<>();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                a.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
        }
        return a;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ----- XML -----

    private static String reply(int returnValue, CharSequence response) {
        return "<theDavidBox>" + el("returnValue", returnValue) + wrap("response", response) + "</theDavidBox>";
    }

    private static String wrap(String tag, CharSequence inner) {
        return "<" + tag + ">" + inner + "</" + tag + ">";
    }

    /** An element with text, kept on one line and escaped. */
    private static String el(String tag, Object value) {
        String v = String.valueOf(value).replaceAll("[\r\n]+", " ").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        return wrap(tag, v);
    }

    private static <T> String each(List<T> items, Function<T, String> f) {
        return items.stream().map(f).collect(Collectors.joining());
    }

    /** Items start..end of the app's inclusive range, cut at the list's end. */
    private static <T> List<T> page(List<T> items, String start, String end) {
        int from = Math.max(0, Library.num(start)), to = Math.min(Library.num(end), items.size() - 1);
        return from > to ? List.of() : items.subList(from, to + 1);
    }

    /** Pairs (owner, item) as one element per owner, holding head(owner) and a list of item(item). */
    private static <O, I> String group(List<Object[]> pairs, String tag, String listTag, Function<O, String> head,
                                       Function<I, String> item) {
        StringBuilder b = new StringBuilder();
        Object owner = null;
        for (Object[] p : pairs) {
            if (!p[0].equals(owner)) {
                if (owner != null) {
                    b.append("</").append(listTag).append("></").append(tag).append('>');
                }
                owner = p[0];
                @SuppressWarnings("unchecked") O o = (O) owner;
                b.append('<').append(tag).append('>').append(head.apply(o)).append('<').append(listTag).append('>');
            }
            @SuppressWarnings("unchecked") I i = (I) p[1];
            b.append(item.apply(i));
        }
        if (owner != null) {
            b.append("</").append(listTag).append("></").append(tag).append('>');
        }
        return b.toString();
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    private static String letter(String s) {
        char c = s.isEmpty() ? '#' : Character.toUpperCase(s.charAt(0));
        return Character.isLetter(c) ? String.valueOf(c) : "#";
    }

    private static String arg(Map<String, String> a, int i) {
        return a.getOrDefault("arg" + i, "");
    }

    // ----- the API -----

    private synchronized String answer(String service, Map<String, String> a) {
        String cmd = arg(a, 0);
        switch (service + "/" + cmd) {
        case "system/get_firmware_version":
            return reply(0, el("firmwareVersion", firmware));
        case "system/get_nmt_device_name":
            return reply(0, el("name", name));
        case "system/get_board_id":
            return reply(0, el("boardId", boardId));
        case "system/send_key":
            return sendKey(arg(a, 1));
        case "system/set_info":
            if (arg(a, 1).isEmpty() || !scannerStatus.equals("false")) {
                return reply(1, "");
            }
            lastSetInfo = arg(a, 1);
            return reply(0, "");
        case "system/load_phf":
            return reply(arg(a, 1).isEmpty() ? 1 : 0, "");
        case "metadata_database/check_scanner_status":
            return reply(0, el("status", scannerStatus));
        case "metadata_database/check_database":
            return checkDatabase(arg(a, 1));
        case "metadata_database/check_scandir": {
            Storage st = storageByDb(arg(a, 1));
            return st == null ? reply(11, "") : reply(blocked(st.path) ? 910 : st.code, "");
        }
        case "playback/get_current_vod_info":
            return current("video");
        case "playback/get_current_aod_info":
            return current("audio");
        case "playback/start_database_vod":
            return reply(startVod(db(arg(a, 1)), arg(a, 2), arg(a, 3), arg(a, 5)), "");
        case "playback/start_database_aod":
            return reply(startAod(db(arg(a, 1)), arg(a, 2), arg(a, 3), arg(a, 6)), "");
        case "file_operation/list_user_storage_file":
            return reply(0, wrap("fileList", arg(a, 1).isEmpty() ? each(storages("local"), s -> wrap("file",
                    el("device_type", s.deviceType) + el("name", s.name) + el("path", s.path)
                    + el("nmj", s.hasDatabase()))) : ""));
        case "setting/list_network_shared_folder":
            return reply(0, each(storages("shared"), s -> wrap("networkShare", el("shareName", s.name) + el("url", s.path))));
        case "network_browse/list_network_resource":
        case "network_browse/authenticate_network_resource":
            return network(cmd, arg(a, 1), arg(a, 2), arg(a, 3));
        default:
            return service.equals("metadata_database") ? database(cmd, a) : reply(1, "");
        }
    }

    private String sendKey(String key) {
        keys.add(key);
        if (!KEYS.contains(key)) {
            return reply(1, "");
        }
        NowPlaying np = nowPlaying;
        if (key.equals("stop")) {
            nowPlaying = null;
        } else if (np != null && (key.equals("pause") || key.equals("play"))) {
            np.setStatus(key);
        }
        return reply(0, "");
    }

    private String current(String kind) {
        NowPlaying np = nowPlaying;
        if (np == null || !np.kind.equals(kind)) {
            return reply(1, "");
        }
        String r = el("currentStatus", np.status()) + el("currentTime", np.currentTime()) + el("mediatype", kind)
                + el("fullPath", np.fullPath) + el("title", np.title) + el("totalTime", np.totalTime);
        return reply(0, kind.equals("audio") ? r + el("album", np.album) + el("artist", np.artist) : r);
    }

    // ----- sources -----

    private List<Storage> storages(String kind) {
        return lib.storages.stream().filter(s -> s.kind.equals(kind)).toList();
    }

    private Storage storageByDb(String db) {
        return lib.storages.stream().filter(s -> s.hasDatabase() && s.databasePath().equals(db)).findFirst().orElse(null);
    }

    private String checkDatabase(String path) {
        Storage st = lib.storages.stream().filter(s -> s.path.equals(path)).findFirst().orElse(null);
        if (blocked(path)) {
            return reply(910, "");
        }
        if (st == null) {
            return reply(62, "");
        }
        return st.hasDatabase() ? reply(0, el("database_path", st.databasePath())) : reply(st.code, "");
    }

    private Net node(String url) {
        return lib.net.stream().filter(n -> n.url.equals(url)).findFirst().orElse(null);
    }

    /** Whether url is the node at ancestor or lies below it in the network tree. */
    private boolean under(String url, String ancestor) {
        for (Net n = node(url); n != null; n = node(n.parent)) {
            if (n.url.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /** A share or computer needing a login, at url or above it, whose credentials were not given. */
    private boolean blocked(String url) {
        for (Net n = node(url); n != null; n = node(n.parent)) {
            if (!n.user.isEmpty() && !unlocked.contains(n.url)) {
                return true;
            }
        }
        return false;
    }

    /** Credentials given with a request on url unlock the matching nodes above and below it. */
    private String network(String cmd, String url, String user, String password) {
        if (!user.isEmpty() || !password.isEmpty()) {
            boolean asked = false, given = false;
            for (Net n : lib.net) {
                if (!n.user.isEmpty() && (url.isEmpty() || under(url, n.url) || under(n.url, url))) {
                    asked = true;
                    if (n.user.equals(user) && n.password.equals(password)) {
                        unlocked.add(n.url);
                        given = true;
                    }
                }
            }
            if (asked && !given) {
                return reply(910, "");
            }
        }
        if (blocked(url)) {
            return reply(910, "");
        }
        if (!url.isEmpty() && node(url) == null) {
            return reply(62, "");
        }
        if (cmd.equals("authenticate_network_resource")) {
            return reply(0, "");
        }
        return reply(0, each(lib.net.stream().filter(n -> n.parent.equals(url)).toList(),
                n -> wrap("networkResource", el("name", n.name) + el("url", n.url))));
    }

    // ----- the database -----

    /** The library as seen through one storage's database: its paths, or nothing if it is empty. */
    private final class Db {
        final Storage st;
        final boolean empty;

        Db(Storage st) {
            this.st = st;
            this.empty = st.library.equals("empty");
        }

        String image(String kind, String id) { return st.path + "/nmj_database/media/" + kind + "/" + id + ".jpg"; }

        List<Video> shows() { return empty ? List.of() : lib.shows; }

        List<Album> albums() { return empty ? List.of() : lib.albums; }

        List<Song> songs() { return empty ? List.of() : lib.songs; }

        List<Playlist> playlists() { return empty ? List.of() : lib.playlists; }

        Video video(String id) { return empty ? null : lib.videoById.get(id); }

        Album album(String id) { return empty ? null : lib.albumById.get(id); }

        Song song(String id) { return empty ? null : lib.songById.get(id); }

        Playlist playlist(String id) { return playlists().stream().filter(p -> p.id.equals(id)).findFirst().orElse(null); }

        String file(Video v) {
            return switch (v.kind) {
            case "movie" -> st.path + "/Video/Movies/" + v.title + " (" + v.year + ")." + v.format;
            case "tv_show" -> st.path + "/Video/TV/" + v.title;
            case "season" -> file(v.parent) + "/Season " + v.number;
            default -> file(v.parent) + String.format("/%s S%02dE%02d %s.%s", v.parent.parent.title, v.parent.number,
                    v.number, v.title, v.format);
            };
        }

        String file(Song s) {
            return st.path + "/Music/" + s.album.artists.get(0) + "/" + s.album.title + String.format("/%02d %s.mp3", s.track, s.title);
        }
    }

    private Db db(String dbPath) {
        Storage st = storageByDb(dbPath);
        return st == null || blocked(st.path) ? null : new Db(st);
    }

    private Db firstDb() {
        return lib.storages.stream().filter(s -> s.code == 0 && s.library.equals("full")).map(Db::new).findFirst().orElseThrow();
    }

    private String database(String cmd, Map<String, String> a) {
        Db db = db(arg(a, 1));
        if (db == null) {
            return reply(storageByDb(arg(a, 1)) == null ? 11 : 910, "");
        }
        switch (cmd) {
        case "list_total_category_video":
        case "list_total_category_music": {
            List<String[]> cats = cmd.endsWith("video") ? videoCategories(db, arg(a, 2)) : musicCategories(db, arg(a, 2), arg(a, 3));
            return cats == null ? reply(1, "") : reply(0, wrap("all_categories",
                    each(cats, c -> wrap("category", el("id", c[0]) + el("name", c[1])))));
        }
        case "list_all_total_item":
        case "list_all_item": {
            List<?> items = items(db, arg(a, 2), arg(a, 3), arg(a, 4));
            if (items == null) {
                return reply(1, "");
            }
            if (cmd.equals("list_all_total_item")) {
                return reply(0, wrap("All", el("total_item", items.size())));
            }
            List<?> p = page(items, arg(a, 5), arg(a, 6));
            return reply(0, wrap("All", arg(a, 2).equals("show")
                    ? each(p, v -> wrap("show", show(db, (Video) v, "")))
                    : each(p, x -> {
                        Album al = (Album) x;
                        return wrap("music_album", el("id", al.id) + el("title", al.title) + el("thumbnail", db.image("covers", al.id))
                                + el("date", al.year) + wrap("artists", each(al.artists, n -> el("artist", n))));
                    })));
        }
        case "get_video_info": {
            Video v = db.video(arg(a, 2));
            if (v == null) {
                return reply(1, "");
            }
            if (arg(a, 3).equals("episode")) {
                return reply(0, wrap("video_episode_info", el("synopsis", v.synopsis)));
            }
            return reply(0, videoInfo(db, v));
        }
        case "list_total_video_item": {
            String type = arg(a, 3);
            List<?> l = type.equals("search_index") ? titled(db, arg(a, 2)) : persons(db, type, arg(a, 2));
            return l == null ? reply(1, "") : reply(0, wrap("video", el("total", l.size())));
        }
        case "search_video":
            return reply(0, wrap("videos", each(page(titled(db, arg(a, 2)), arg(a, 3), arg(a, 4)),
                    v -> wrap("video", show(db, v, "")))));
        case "search_person": {
            String type = arg(a, 2);
            List<Object[]> pairs = persons(db, type, arg(a, 3));
            if (pairs == null) {
                return reply(1, "");
            }
            return reply(0, wrap(type + "s", PlayerStandIn.<String, Video>group(page(pairs, arg(a, 4), arg(a, 5)), type,
                    "shows", n -> el("person_name", n), v -> wrap("show", show(db, v, "show_")))));
        }
        case "search_total_artist":
            return reply(0, el("total", artistAlbums(db, arg(a, 2)).size()));
        case "search_artist":
            return reply(0, wrap("artists", PlayerStandIn.<String, Album>group(page(artistAlbums(db, arg(a, 2)), arg(a, 3), arg(a, 4)),
                    "artist", "albums", n -> el("artist_id", Library.id(lib.artists, n)) + el("artist_name", n),
                    al -> wrap("album", el("album_id", al.id) + el("album_title", al.title)
                            + el("album_thumbnail", db.image("covers", al.id))))));
        case "search_music":
            return reply(0, wrap("musics", each(page(songs(db, arg(a, 2), "search_index"), arg(a, 3), arg(a, 4)),
                    s -> wrap("music", songRow(s)))));
        case "list_total_music_item":
        case "list_music_item": {
            boolean total = cmd.equals("list_total_music_item");
            List<Song> l = songs(db, arg(a, 2), arg(a, total ? 3 : 6));
            if (l == null) {
                return reply(1, "");
            }
            return reply(0, wrap("music", total ? el("total", l.size())
                    : wrap("songs", each(page(l, arg(a, 3), arg(a, 4)), s -> wrap("song", songRow(s))))));
        }
        case "get_particular_music_song_info": {
            Song s = db.song(arg(a, 2));
            if (s == null) {
                return reply(1, "");
            }
            return reply(0, wrap("music_info", el("id", s.id) + el("title", s.title) + el("album", s.album.title)
                    + el("runtime", s.runtime) + el("rating", s.rating) + el("track", s.track) + el("path", db.file(s))
                    + wrap("artists", each(s.album.artists, n -> el("artist", n) + el("artist_id", Library.id(lib.artists, n))))
                    + wrap("genres", el("genre", s.album.genre) + el("genre_id", Library.id(lib.musicGenres, s.album.genre)))
                    + wrap("composers", each(s.composers, c -> el("composer", c)))));
        }
        case "get_particular_music_album_info": {
            Album al = db.album(arg(a, 2));
            if (al == null) {
                return reply(1, "");
            }
            return reply(0, wrap("album_info", el("id", al.id) + el("title", al.title) + el("poster", db.image("covers", al.id))
                    + el("total_track", al.songs.size()) + el("year", al.year)
                    + wrap("artists", each(al.artists, n -> wrap("artist", el("id", Library.id(lib.artists, n)) + el("name", n))))
                    + wrap("song_list", each(al.songs, s -> wrap("song", songRow(s))))));
        }
        case "list_all_music_playlist":
            return reply(0, wrap("music", each(db.playlists(), p -> wrap("playlist",
                    el("id", p.id) + el("title", p.title) + el("total", p.songs.size())))));
        case "get_particular_music_playlist_info": {
            Playlist p = db.playlist(arg(a, 2));
            if (p == null) {
                return reply(1, "");
            }
            return reply(0, wrap("playlist_info", el("title", p.title) + el("id", p.id) + el("playlist_total_track", p.songs.size())
                    + wrap("song_list", each(page(p.songs, arg(a, 4), arg(a, 5)), s -> wrap("song", songRow(s))))));
        }
        default:
            return reply(1, "");
        }
    }

    private static String songRow(Song s) {
        return el("id", s.id) + el("title", s.title) + el("runtime", s.runtime);
    }

    /** A grid item of a movie or series; person search names the first three fields show_*. */
    private static String show(Db db, Video v, String prefix) {
        return el(prefix + "id", v.id) + el(prefix + "title", v.title) + el(prefix + "thumbnail", db.image("thumbs", v.id))
                + el("date", v.year) + el("rating", v.rating) + el("parental_rating", v.parental) + el("three_d", v.threeD);
    }

    private static List<String[]> pairs(Stream<String> names, Function<String, String> id) {
        return names.map(n -> new String[] {id.apply(n), n}).toList();
    }

    private static Stream<String> ratings(Stream<Integer> r) {
        return r.distinct().sorted((x, y) -> y - x).map(String::valueOf);
    }

    /** Genre, year or rating categories of the shows, or null for another filter. */
    private List<String[]> videoCategories(Db db, String filter) {
        return switch (filter) {
        case "genre" -> pairs(new TreeSet<>(db.shows().stream().flatMap(v -> v.genres.stream()).toList()).stream(),
                n -> Library.id(lib.videoGenres, n));
        case "year" -> pairs(new TreeSet<>(db.shows().stream().map(v -> v.year).toList()).descendingSet().stream(), n -> n);
        case "rating" -> pairs(ratings(db.shows().stream().map(v -> v.rating)), n -> n);
        default -> null;
        };
    }

    /** Album genres and years, song ratings and first letters, artists' first letters, or the artists of one letter. */
    private List<String[]> musicCategories(Db db, String type, String parent) {
        TreeSet<String> artists = new TreeSet<>(db.albums().stream().flatMap(al -> al.artists.stream()).toList());
        return switch (type) {
        case "genre" -> pairs(new TreeSet<>(db.albums().stream().map(al -> al.genre).toList()).stream(),
                n -> Library.id(lib.musicGenres, n));
        case "year" -> pairs(new TreeSet<>(db.albums().stream().map(al -> al.year).toList()).descendingSet().stream(), n -> n);
        case "rating" -> pairs(ratings(db.songs().stream().map(x -> x.rating)), n -> n);
        case "song" -> pairs(new TreeSet<>(db.songs().stream().map(x -> letter(x.title)).toList()).stream(), n -> n);
        case "artist_group" -> pairs(artists.stream().map(PlayerStandIn::letter).distinct(), n -> n);
        case "artist" -> pairs(artists.stream().filter(n -> parent.isEmpty() || letter(n).equals(parent)),
                n -> Library.id(lib.artists, n));
        default -> null;
        };
    }

    /** The grid items of list_all_*: shows or albums under one filter, or null for an unknown one. */
    private List<?> items(Db db, String type, String filter, String key) {
        if (type.equals("show")) {
            Predicate<Video> p = switch (filter) {
            case "movie", "tv_show" -> v -> v.kind.equals(filter);
            case "genre" -> v -> v.genres.contains(Library.name(lib.videoGenres, key));
            case "year" -> v -> v.year.equals(key);
            case "rating" -> v -> String.valueOf(v.rating).equals(key);
            default -> null;
            };
            return p == null ? null : db.shows().stream().filter(p).toList();
        }
        Predicate<Album> p = !type.equals("music_album") ? null : switch (filter) {
        case "all" -> al -> true;
        case "genre" -> al -> al.genre.equals(Library.name(lib.musicGenres, key));
        case "year" -> al -> al.year.equals(key);
        case "artist" -> al -> al.artists.contains(Library.name(lib.artists, key));
        default -> null;
        };
        return p == null ? null : db.albums().stream().filter(p).toList();
    }

    private List<Video> titled(Db db, String text) {
        return db.shows().stream().filter(v -> contains(v.title, text)).toList();
    }

    /** (person, show) for each person whose name holds text, by name, then their shows by title. */
    private List<Object[]> persons(Db db, String type, String text) {
        if (!type.equals("cast") && !type.equals("director")) {
            return null;
        }
        return lib.persons.stream().filter(n -> contains(n, text)).flatMap(n -> db.shows().stream()
                .filter(v -> (type.equals("cast") ? v.cast : v.directors).contains(n)).map(v -> new Object[] {n, v})).toList();
    }

    /** (artist, album) for each artist whose name holds text, by name, then their albums by title. */
    private List<Object[]> artistAlbums(Db db, String text) {
        return lib.artists.stream().filter(n -> contains(n, text)).flatMap(n -> db.albums().stream()
                .filter(al -> al.artists.contains(n)).map(al -> new Object[] {n, al})).toList();
    }

    /** Songs by title of a song-letter, rating or search_index category, or null for another type. */
    private List<Song> songs(Db db, String key, String type) {
        Predicate<Song> p = switch (type) {
        case "song" -> x -> letter(x.title).equals(key);
        case "rating" -> x -> String.valueOf(x.rating).equals(key);
        case "search_index" -> x -> contains(x.title, key);
        default -> null;
        };
        return p == null ? null : db.songs().stream().filter(p).toList();
    }

    private String videoInfo(Db db, Video v) {
        List<Video> episodes = new ArrayList<>();
        if (v.kind.equals("season")) {
            episodes.addAll(v.children);
        } else if (v.kind.equals("tv_show")) {
            v.children.forEach(s -> episodes.addAll(s.children));
        }
        Video last = episodes.isEmpty() ? (v.lastWatch > 0 ? v : null)
                : episodes.stream().filter(e -> e.lastWatch > 0).findFirst().orElse(null);
        boolean series = !episodes.isEmpty() || v.kind.equals("tv_show");
        StringBuilder b = new StringBuilder();
        b.append(el("id", v.id)).append(el("title", v.kind.equals("season") ? v.parent.title + " - " + v.title : v.title))
                .append(el("poster", db.image("posters", v.id))).append(el("wallpaper", db.image("wallpapers", v.id)))
                .append(el("format", v.format)).append(el("resolution", v.resolution)).append(el("synopsis", v.synopsis))
                .append(el("date", v.year)).append(el("parental_rating", v.parental)).append(el("path", db.file(v)))
                .append(el("content_ttid", v.contentId)).append(el("ttid", v.ttid))
                .append(el("video_type", v.kind.equals("season") ? "tv_show" : v.kind))
                .append(el("runtime", series ? episodes.stream().mapToInt(e -> e.runtime).sum() : v.runtime))
                .append(el("rating", v.rating))
                .append(el("watch_status", series ? (!episodes.isEmpty() && episodes.stream().allMatch(e -> e.watched == 1) ? 1 : 0) : v.watched))
                .append(el("three_d", v.threeD));
        if (last != null) {
            b.append(wrap("lastwatchscene", el("title", last.title) + el("thumbnail", db.image("scenes", last.id))
                    + el("lastwatchpoint", last.lastWatch) + el("video_id", last.id)));
        }
        b.append(wrap("casts", each(v.cast, n -> wrap("cast", el("id", Library.id(lib.persons, n)) + el("name", n)))));
        b.append(wrap("genres", each(v.genres, n -> wrap("genre", el("id", Library.id(lib.videoGenres, n)) + el("name", n)))));
        b.append(wrap("directors", each(v.directors, n -> el("director", n))));
        b.append(wrap("subtitles", each(v.subtitles, n -> el("subtitle", n))));
        if (series) {
            b.append(wrap("video_list", each(episodes, e -> wrap("item", el("video_id", e.id) + el("item_title", e.title)
                    + el("runtime", e.runtime) + el("original_path", db.file(e)) + el("watch_status", e.watched)
                    + el("item_no", e.number)))));
        }
        if (v.kind.equals("tv_show")) {
            b.append(wrap("season_list", each(v.children, s -> wrap("item", el("id", s.id) + el("title", s.title)
                    + el("thumbnail", db.image("thumbs", s.id)) + el("date", s.year) + el("rating", s.rating)))));
        }
        return wrap("video_info", b);
    }

    // ----- playback -----

    /** start_database_vod: a movie or episode, or a season's or series' episodes (single: just one). */
    private int startVod(Db db, String id, String mode, String quantity) {
        if (db == null) {
            return 11;
        }
        Video v = db.video(id);
        if (v == null) {
            return 1;
        }
        List<Video> queue = new ArrayList<>();
        if (v.kind.equals("season")) {
            queue.addAll(v.children);
        } else if (v.kind.equals("tv_show")) {
            v.children.forEach(s -> queue.addAll(s.children));
        } else if (v.kind.equals("episode") && quantity.equals("all")) {
            queue.addAll(v.parent.children.subList(v.parent.children.indexOf(v), v.parent.children.size()));
        } else {
            queue.add(v);
        }
        if (queue.isEmpty()) {
            return 1;
        }
        int from = 0;
        while (mode.equals("bookmark") && from < queue.size() - 1 && queue.get(from).lastWatch == 0) {
            from++;
        }
        from = queue.get(from).lastWatch > 0 ? from : 0;
        List<Video> play = quantity.equals("single") ? queue.subList(from, from + 1) : queue.subList(from, queue.size());
        Video first = play.get(0);
        String title = first.kind.equals("episode") ? first.parent.parent.title + " - " + first.title : first.title;
        nowPlaying = new NowPlaying("video", mode, play.stream().map(x -> x.id).toList(), title, "", "", db.file(first),
                first.runtime, mode.equals("bookmark") ? first.lastWatch : 0);
        return 0;
    }

    /** start_database_aod: a song, an album or a playlist, from its start or from startFrom. */
    private int startAod(Db db, String mode, String id, String startFrom) {
        if (db == null) {
            return 11;
        }
        List<Song> queue;
        int from = 0;
        if (mode.equals("song")) {
            Song s = db.song(id);
            queue = s == null ? null : List.of(s);
        } else if (mode.equals("album") || mode.equals("playlist")) {
            Album al = mode.equals("album") ? db.album(id) : null;
            Playlist pl = mode.equals("playlist") ? db.playlist(id) : null;
            queue = al != null ? al.songs : pl != null ? pl.songs : null;
            if (queue != null && !startFrom.isEmpty()) {
                if (pl != null && firmwareDate() >= 130508) {
                    from = Library.num(startFrom) - 1;
                } else {
                    from = queue.stream().map(s -> s.id).toList().indexOf(startFrom);
                }
            }
        } else {
            queue = null;
        }
        if (queue == null || from < 0 || from >= queue.size()) {
            return 1;
        }
        Song s = queue.get(from);
        nowPlaying = new NowPlaying("audio", mode, queue.subList(from, queue.size()).stream().map(x -> x.id).toList(),
                s.title, s.album.title, String.join(", ", s.album.artists), db.file(s), s.runtime, 0);
        return 0;
    }

    /** Characters 6..12 of the firmware, the date-like part (130508 and later count from 1 in playlists). */
    private int firmwareDate() {
        return firmware.length() >= 12 ? Library.num(firmware.substring(6, 12)) : 0;
    }
}
