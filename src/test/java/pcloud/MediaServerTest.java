/*
 * Tests the media server endpoints of the shared TestServer, mostly against uuid:media-server-1.
 * It covers browsing by object id, the music, photo and video lists with their sort, search and
 * paging, picked-item lists built by pick, UPnP and offline errors, and the caps and actions read
 * from the network file. The helper json asserts the status and returns the body; get, list and
 * itemList parse it. col and vals gather several fields, so a single assertEquals compares a whole
 * row or page.
 */
package pcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The media server jobs: servers, browse, picked items, music, photos, videos, errors. */
class MediaServerTest {
    /**
     * U is the server under test, M the music path prefix, and H the base that item, thumbnail and
     * caption uris start with.
     */
    static final String U = "uuid:media-server-1", M = "/DMS/media/music/", H = "http://127.0.0.1:8000/";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static String json(String method, String path, String body, int status) throws Exception {
        TestServer.Reply r = TestServer.call(method, path, body);
        assertEquals(status, r.status, r.body);
        return r.body;
    }

    static JSONObject get(String path) throws Exception {
        return new JSONObject(json("GET", path, null, 200));
    }

    static JSONArray list(String path, String key) throws Exception {
        return get(path).getJSONArray(key);
    }

    static JSONArray itemList(String path, String body) throws Exception {
        return new JSONObject(json("POST", path, body, 200)).getJSONArray("itemList");
    }

    /**
     * Object ids go into browse paths as URL-safe Base64 without padding, e.g. "music" becomes
     * "bXVzaWM".
     */
    static String b64(String id) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }

    /** The values of one key over the array, e.g. the ids of a page. */
    static List<Object> col(JSONArray a, String key) {
        List<Object> out = new ArrayList<>();
        // opt gives null for a missing key, so the list keeps one entry per element.
        a.forEach(o -> out.add(((JSONObject) o).opt(key)));
        return out;
    }

    static List<Object> vals(JSONObject o, String... keys) {
        List<Object> out = new ArrayList<>();
        for (String key : keys) {
            out.add(o.opt(key));
        }
        return out;
    }

    /** A body picking items by view, status and ids, start 0, maxItems 0. */
    static JSONObject pick(String view, String status, String... ids) {
        // maxItems 0 returns every picked item; INCLUDE keeps only the listed ids and EXCLUDE
        // keeps all but them.
        return new JSONObject().put("udn", U).put("sort", "").put("start", 0).put("maxItems", 0).put("items",
                new JSONObject().put("view", view).put("depth1", new JSONObject().put("status", status).put("items", ids)));
    }

    static String body(String view, String status, String... ids) {
        return pick(view, status, ids).toString();
    }

    static List<Object> songs(String query) throws Exception {
        return col(list(M + "songs?udn=" + U + query, "songs"), "id");
    }

    @Test
    void serversListTheirCaps() throws Exception {
        JSONArray servers = new JSONArray(json("GET", "/DMS/servers", null, 200));
        // Both servers are listed in order, and the second reports its SearchCaps and SortCaps.
        assertEquals(List.of(U, "uuid:media-server-2"), col(servers, "udn"));
        assertEquals(List.of("Old Laptop", "dc:title,upnp:class", "dc:title"),
                vals(servers.getJSONObject(1), "name", "SearchCaps", "SortCaps"));
    }

    @Test
    void browseGivesFoldersFilesParentEntryAndPages() throws Exception {
        // The root page is marked isRoot, and each entry's uri is its Base64 object id.
        JSONObject root = get("/DMS/browse/?udn=" + U);
        assertEquals(true, root.get("isRoot"));
        assertEquals(List.of("Music", "Photos", "Videos"), col(root.getJSONArray("items"), "name"));
        assertEquals(b64("music"), root.getJSONArray("items").getJSONObject(0).get("uri"));
        // A negative maxItems pages backwards: from start 3, -2 gives positions 1 and 2 (Photos,
        // Videos), and from start 0 there is nothing before.
        JSONObject back = get("/DMS/browse/?udn=" + U + "&start=3&maxItems=-2");
        assertEquals(List.of("Photos", "Videos"), col(back.getJSONArray("items"), "name"));
        assertEquals(0, list("/DMS/browse/?udn=" + U + "&start=0&maxItems=-2", "items").length());

        // In a folder the ".." entry, pointing to the parent albums, holds position 0, so songs
        // take Index 1 and 2. Start 0 gives ".." and song-2; start 2 gives song-1 alone on the
        // last page; -2 from 2 goes back to ".." and song-2.
        String album = "/DMS/browse/" + b64("album-blue") + "?udn=" + U + "&sort=DESC_TIME&maxItems=2&start=";
        JSONObject first = get(album + 0);
        JSONArray items = first.getJSONArray("items");
        assertEquals(List.of("..", b64("albums")), vals(items.getJSONObject(0), "name", "uri"));
        assertEquals(List.of("song-2", "Evening.mp3", 1), vals(items.getJSONObject(1), "id", "fileName", "Index"));
        assertEquals(List.of(2, true, false), List.of(items.length(), first.get("isFirstpage"), first.get("isLastpage")));
        JSONArray back2 = list(album.replace("maxItems=2", "maxItems=-2") + 2, "items");
        assertEquals(List.of(2, "..", "song-2"), List.of(back2.length(), back2.getJSONObject(0).get("name"), back2.getJSONObject(1).get("id")));
        JSONObject second = get(album + 2);
        assertEquals(List.of("song-1", 2), vals(second.getJSONArray("items").getJSONObject(0), "id", "Index"));
        assertEquals(List.of(1, false, true), List.of(second.getJSONArray("items").length(), second.get("isFirstpage"),
                second.get("isLastpage")));

        JSONObject photo = list("/DMS/browse/" + b64("photos") + "?udn=" + U, "items").getJSONObject(1);
        assertEquals(H + "beach_tn.jpg", photo.get("thumbnailUri"));
    }

    @Test
    void upnpErrorsUnknownServerAndOfflineServer() throws Exception {
        // Browse and song lookup of an unknown id both give 400, with the result a.b_2.a returns
        // for 701 and an empty string; an unknown udn gives -608378.
        String unknownObject = "{\"result\":\"" + a.b_2.a(701, "") + "\"}";
        assertEquals(unknownObject, json("GET", "/DMS/browse/" + b64("nope") + "?udn=" + U, null, 400));
        assertEquals(unknownObject, json("GET", M + "songs/nope?udn=" + U, null, 400));
        assertEquals("{\"result\":\"-608378\"}", json("GET", "/DMS/browse/?udn=uuid:none", null, 400));
        try {
            // The second server answers 500 with -6111C0 the first time, then 400 with the
            // unknown-udn code; /DMS/servers still lists both servers.
            String offline = "/DMS/browse/?udn=uuid:media-server-2";
            assertEquals("{\"result\":\"-6111C0\"}", json("GET", offline, null, 500));
            assertEquals("{\"result\":\"-608378\"}", json("GET", offline, null, 400));
        } finally {
            assertEquals(2, new JSONArray(json("GET", "/DMS/servers", null, 200)).length());
        }
    }

    @Test
    void capsAndActionsComeFromTheServersDescription() throws Exception {
        String original = Files.readString(TestServer.network);
        JSONObject net = new JSONObject(original);
        // With searchCaps upnp:class, sortCaps dc:title and no actions, the first server becomes
        // unsearchable, only title sorting applies, and bookmark updates are not stored.
        net.getJSONArray("servers").getJSONObject(0).put("searchCaps", "upnp:class").put("sortCaps", "dc:title")
                .put("actions", new JSONArray());
        String clips = "/DMS/media/video/clips?udn=" + U;
        // Read before the change, so the later check shows the PUT left the bookmark as it was.
        Object bookmark = list(clips, "clips").getJSONObject(0).get("bookmark");
        try {
            Files.writeString(TestServer.network, net.toString());
            JSONArray providers = new JSONArray(json("GET", "/devices?type=PROVIDER", null, 200));
            assertEquals(List.of("false", "true"), col(providers, "isSearchable"));
            JSONArray players = new JSONArray(json("GET", "/devices?type=AVPLAYER", null, 200));
            assertEquals(List.of("AVPLAYER", "http://127.0.0.2:9000/tv.png"), vals(players.getJSONObject(0), "type", "iconUrl"));

            String album = "/DMS/browse/" + b64("album-blue") + "?udn=" + U + "&sort=";
            // subList(1, 3) skips the ".." entry; DESC_TIME now leaves the order unchanged while
            // ATOZ still sorts.
            assertEquals(List.of("song-1", "song-2"), col(list(album + "DESC_TIME", "items"), "id").subList(1, 3));
            assertEquals(List.of("song-2", "song-1"), col(list(album + "ATOZ", "items"), "id").subList(1, 3));

            json("PUT", "/DMS/media/video/clips/bookmark/" + U + "/video-1/77", null, 200);
            assertEquals(bookmark, list(clips, "clips").getJSONObject(0).get("bookmark"));
        } finally {
            // Restores the network file and refreshes the devices, so other tests see the original
            // caps.
            Files.writeString(TestServer.network, original);
            TestServer.call("GET", "/devices", null);
        }
    }

    @Test
    void mediaListGivesIdsOfPickedItems() throws Exception {
        assertEquals("[\"song-1\",\"song-3\",\"song-4\"]", json("POST", "/DMS/media/list", body("SONG", "EXCLUDE", "song-2"), 200));
        // INCLUDE keeps only ids of the view's kind, so song-1 is dropped from a CLIP pick;
        // INCLUDE with no ids gives an empty list.
        assertEquals("[\"video-1\"]", json("POST", "/DMS/media/list", body("CLIP", "INCLUDE", "video-1", "song-1"), 200));
        assertEquals("[]", json("POST", "/DMS/media/list", body("SONG", "INCLUDE"), 200));
    }

    @Test
    void mediaListInfoGivesCountAndSize() throws Exception {
        JSONObject info = new JSONObject(json("POST", "/DMS/media/list.info", body("SONG", "INCLUDE", "song-1", "song-3"), 200));
        // The size is the sum of the picked songs: song-1 3000 + song-3 5000 = 8000.
        assertEquals(List.of(2, 8000), vals(info, "count", "size"));
    }

    @Test
    void mediaListMetaPagesThePickedItems() throws Exception {
        JSONObject all = new JSONObject(json("POST", "/DMS/media/list.meta", body("IMAGE", "INCLUDE", "photo-1"), 200));
        assertEquals(List.of("Beach"), col(all.getJSONArray("items"), "title"));
        assertEquals(List.of("true", "true"), vals(all, "isFirstpage", "isLastpage"));

        // start 1 with maxItems 1 of three picks gives song-3 with index 2; count and size are
        // those of this page, and it is neither the first nor the last page.
        String page = pick("SONG", "INCLUDE", "song-1", "song-3", "song-4").put("start", 1).put("maxItems", 1).toString();
        JSONObject meta = new JSONObject(json("POST", "/DMS/media/list.meta", page, 200));
        assertEquals(List.of("song-3", 2), vals(meta.getJSONArray("items").getJSONObject(0), "id", "index"));
        assertEquals(List.of(1, 5000, "false", "false"), vals(meta, "count", "size", "isFirstpage", "isLastpage"));
        // RECENT orders the three picks as song-4, song-1, song-3.
        String recent = pick("SONG", "INCLUDE", "song-1", "song-3", "song-4").put("sort", "RECENT").toString();
        assertEquals(List.of("song-4", "song-1", "song-3"),
                col(new JSONObject(json("POST", "/DMS/media/list.meta", recent, 200)).getJSONArray("items"), "id"));
    }

    @Test
    void songsComeInEverySortOrder() throws Exception {
        // Each sort name is followed by the expected order as the last digit of each id, e.g. 4231
        // is song-4, song-2, song-3, song-1; charAt(5) is that digit in "song-N". The lower-case
        // "recent" gives the same order as RECENT.
        String[] orders = ("ATOZ 4231 ZTOA 1324 ASC_TIME 4132 DESC_TIME 2314 ASC_ALBUM 1243 DESC_ALBUM 3412 "
                + "ASC_ARTIST 1234 DESC_ARTIST 4312 ASC_GENRE 4123 DESC_GENRE 3124 OLD 3142 recent 2413").split(" ");
        for (int k = 0; k < orders.length; k += 2) {
            StringBuilder got = new StringBuilder();
            songs("&sort=" + orders[k]).forEach(id -> got.append(id.toString().charAt(5)));
            assertEquals(orders[k + 1], got.toString(), orders[k]);
        }
        // Without a sort, song-1 (Morning) comes first, with its album, time, size and uri.
        assertEquals(List.of("Morning", "Blue", 180000, 3000, H + "morning.mp3"),
                vals(list(M + "songs?udn=" + U, "songs").getJSONObject(0), "songTitle", "albumTitle", "playingTime", "size", "uri"));
    }

    @Test
    void searchTermsAreEscapedAndGrouped() throws Exception {
        assertEquals(List.of("song-3"), songs("&search=d%20%22Q")); // d "Q
        assertEquals(List.of("song-4"), songs("&search=k%5CS")); // k\S
        // A lone backslash in searchAll matches only song-4, whose text holds one.
        assertEquals(List.of("song-4"), songs("&searchAll=%5C"));
        // title, album or artist, all inside the audio class: the Blue album container is no song
        assertEquals(List.of("song-1", "song-2"), songs("&searchAll=blue"));
        // Both terms must match, and BEN matches Ben regardless of case; only song-3 meets both.
        assertEquals(List.of("song-3"), songs("&searchAll=BEN&search=Morning"));
    }

    @Test
    void pagingWithCountZeroAndNegativeMaxItems() throws Exception {
        // start 1 with no maxItems gives the rest; index is 1-based, so song-2 has index 2, and
        // totalCount counts all four songs.
        JSONObject rest = get(M + "songs?udn=" + U + "&start=1");
        assertEquals(List.of("song-2", "song-3", "song-4"), col(rest.getJSONArray("songs"), "id"));
        assertEquals(2, rest.getJSONArray("songs").getJSONObject(0).get("index"));
        assertEquals(List.of(false, true, 4), vals(rest, "isFirstpage", "isLastpage", "totalCount"));
        // -2 from start 3 gives positions 1 and 2; -3 from start 1 is cut at the start, leaving
        // only song-1; from start 0 it gives nothing.
        JSONObject before = get(M + "songs?udn=" + U + "&start=3&maxItems=-2");
        assertEquals(List.of("song-2", "song-3"), col(before.getJSONArray("songs"), "id"));
        assertEquals(List.of(2, false, false), List.of(before.getJSONArray("songs").getJSONObject(0).get("index"),
                before.get("isFirstpage"), before.get("isLastpage")));
        assertEquals(List.of("song-1"), songs("&start=1&maxItems=-3"));
        assertEquals(List.of(), songs("&start=0&maxItems=-3"));
    }

    @Test
    void albumsArtistsAndGenresCountTheirChildren() throws Exception {
        JSONObject albums = get(M + "albums?udn=" + U + "&sort=ZTOA");
        assertEquals(List.of("Red", "Blue"), col(albums.getJSONArray("albums"), "title"));
        assertEquals(List.of(1, 2), col(albums.getJSONArray("albums"), "numOfSongs"));
        // totalSongCount is the sum of the album counts, 1 + 2 = 3.
        assertEquals(3, albums.get("totalSongCount"));
        // The search "be" matches the artist Ben, who has one album.
        assertEquals(List.of("artist-ben", "Ben", 1),
                vals(list(M + "artists?udn=" + U + "&search=be", "artists").getJSONObject(0), "id", "name", "numOfAlbums"));
        JSONArray genres = list(M + "genres?udn=" + U, "genres");
        assertEquals(List.of("Jazz", "Rock"), col(genres, "name"));
        assertEquals(List.of(2, 1), col(genres, "numOfSongs"));
    }

    @Test
    void songsOfAnAlbumArtistOrGenre() throws Exception {
        // Each song of the album carries that album's id.
        JSONArray album = list(M + "albums/album-blue/songs?udn=" + U, "songs");
        assertEquals(List.of("song-2", "song-1"), col(album, "id"));
        assertEquals(List.of("album-blue", "album-blue"), col(album, "albumId"));
        assertEquals(List.of("song-3"), col(list(M + "artists/artist-ben/songs?udn=" + U, "songs"), "id"));
        assertEquals(List.of("song-1", "song-2"), col(list(M + "genres/genre-jazz/songs?udn=" + U + "&sort=ZTOA", "songs"), "id"));
    }

    @Test
    void oneSongSearchesFromTheObjectItself() throws Exception {
        assertEquals(List.of("Loud \"Quote\"", "Ben", "audio/mpeg", 200000),
                vals(get(M + "songs/song-3?udn=" + U), "title", "artist", "mime_type", "duration"));
        // A container id such as music yields the song Morning, while a photo id gives an empty
        // object.
        assertEquals("Morning", get(M + "songs/music?udn=" + U).get("title"));
        assertEquals("{}", json("GET", M + "songs/photo-1?udn=" + U, null, 200));
    }

    @Test
    void songItemListByIdsOrContainer() throws Exception {
        // Items come back with song-1 (Morning) before song-3, whatever order the ids are given
        // in, and song-1's thumbnail is blue.jpg.
        JSONArray byIds = itemList(M + "songs/itemList", body("SONG", "INCLUDE", "song-3", "song-1"));
        assertEquals(List.of("Morning", "Loud \"Quote\""), col(byIds, "title"));
        assertEquals(H + "blue.jpg", byIds.getJSONObject(0).get("thumbnail"));
        // With view ALBUM the ids name containers: album-red yields its song, and the unknown id x
        // adds nothing.
        JSONArray album = itemList(M + "songs/itemList", body("ALBUM", "INCLUDE", "album-red", "x"));
        assertEquals(List.of(H + "loud.mp3"), col(album, "contentUrl"));
    }

    @Test
    void photos() throws Exception {
        JSONObject images = get("/DMS/media/photo/images?udn=" + U + "&sort=RECENT&search=beach");
        assertEquals(1, images.get("totalCount"));
        assertEquals(List.of("photo-1", "Beach.jpg", H + "beach_tn.jpg", "640x480"),
                vals(images.getJSONArray("images").getJSONObject(0), "id", "fileName", "thumbnailUri", "resolution"));
        // maxItems -1 from start 1 goes back to the first image, which has index 1.
        assertEquals(1, list("/DMS/media/photo/images?udn=" + U + "&start=1&maxItems=-1", "images").getJSONObject(0).get("index"));
        assertEquals(List.of("Beach", "image/jpeg", 2000), vals(get("/DMS/media/photo/images/photo-1?udn=" + U), "title", "mimeType", "size"));
        String list = "/DMS/media/photo/images/itemList";
        assertEquals(List.of(H + "beach.jpg"), col(itemList(list, body("IMAGE", "INCLUDE", "photo-1")), "contentUrl"));
        assertEquals(0, itemList(list, body("IMAGE", "EXCLUDE", "photo-1")).length());
    }

    @Test
    void videosAndTheirBookmark() throws Exception {
        String video = "/DMS/media/video/clips";
        // The bookmark is set to 42 and reset to 0 in the finally block, so other tests see 0.
        json("PUT", video + "/bookmark/" + U + "/video-1/42", null, 200);
        try {
            JSONObject clip = list(video + "?udn=" + U, "clips").getJSONObject(0);
            assertEquals(List.of("video-1", 42, 600000, "Trip.mp4"), vals(clip, "id", "bookmark", "playingTime", "fileName"));
            assertEquals(List.of(H + "trip.smi", "SMI"), vals(clip.getJSONObject("captionInfo"), "captionURL", "captionType"));
        } finally {
            json("PUT", video + "/bookmark/" + U + "/video-1/0", null, 200);
        }
        assertEquals(List.of("Trip", H + "trip_tn.jpg"), vals(get(video + "/video-1?udn=" + U), "title", "thumbnailUri"));
        assertEquals(0, itemList(video + "/itemList", body("CLIP", "EXCLUDE", "video-1")).length());
        // EXCLUDE with no ids returns the one clip; maxItems -3 from start 0 gives none.
        assertEquals(1, itemList(video + "/itemList", body("CLIP", "EXCLUDE")).length());
        assertEquals(0, list(video + "?udn=" + U + "&maxItems=-3", "clips").length());
        // Under view IMAGE the excluded id video-1 is not removed, and Trip is still returned.
        assertEquals(List.of("Trip"), col(itemList(video + "/itemList", body("IMAGE", "EXCLUDE", "video-1")), "title"));
    }
}
