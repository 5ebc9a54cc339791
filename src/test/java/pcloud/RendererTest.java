package pcloud;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ControlPoint;

class RendererTest {
    /**
     * Path prefix for every call to the TV renderer; the udn keeps its "uuid:" prefix, and the
     * playlist test shows that "renderer-tv" alone is rejected.
     */
    static final String TV = "/DMR/uuid:renderer-tv/";
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Starts the shared program at most once per JVM, so the order in which test classes run
        // does not matter.
        TestServer.start();
        dir = Files.createTempDirectory("pcloud-dmr");
        // The songs' sizes 2, 1 and 3 bytes give the DESC_SIZE order b, a, a b; their years 2021,
        // 2022 and 2020 give the RECENT order a b, a, b.
        file("a.mp3", 2, 2021);
        file("a b.mp3", 1, 2022);
        file("b.mp3", 3, 2020);
        file("c.jpg", 1, 2020);
        file("d.mp4", 1, 2020);
        file("e.mkv", 1, 2020);
        // Shares the folder with the program's local media server; the poll below waits for the
        // scan so the files can be found by id.
        TestServer.call("POST", "/DMS/local/folders/add", dir.toString());
        // Polls every 50 ms with no time limit, so a scan that never leaves SCANNING hangs the
        // setup.
        while (new JSONObject(TestServer.call("GET", "/DMS/local/status", null).body).getString("status").equals("SCANNING")) {
            Thread.sleep(50);
        }
    }

    @AfterAll
    static void end() throws Exception {
        // Unshares the folder after all tests; the temporary files themselves stay on disk.
        TestServer.call("POST", "/DMS/local/folders/remove", dir.toString());
    }

    static void file(String name, int size, int year) throws Exception {
        File f = Files.write(dir.resolve(name), new byte[size]).toFile();
        // Leap days are ignored, so the time lands some days before the year begins: 2021 gives 51
        // × 365 = 18615 days, 13 short of the real count. Only the relative order matters to the
        // sorts.
        f.setLastModified((year - 1970) * 365L * 86400000L);
    }

    static String id(String name) {
        // The id the program uses for a local file: its absolute path in UTF-8, as URL-safe Base64
        // without padding. Renderer URIs are matched against it too, e.g. one ending in /DMR/
        // followed by this id.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(dir.resolve(name).toString().getBytes(StandardCharsets.UTF_8));
    }

    static String device(String device, String view, String sort, String status, String... names) {
        JSONArray ids = new JSONArray();
        for (String name : names) {
            ids.put(id(name));
        }
        // Builds {device, items:{view, sort, depth1:{status, items:[ids]}}}; with no names the
        // items array is empty, which playDeviceLogsUsage expects to be refused.
        return new JSONObject().put("device", device).put("items", new JSONObject().put("view", view).put("sort", sort)
                        .put("depth1", new JSONObject().put("status", status).put("items", ids))).toString();
    }

    static TestServer.Reply post(String path, String body) throws Exception {
        return TestServer.call("POST", TV + path, body);
    }

    /**
     * Transport commands are PUT with the command and its query after the renderer path and no
     * body; a non-JSON reply makes the parse throw.
     */
    static JSONObject put(String cmd) throws Exception {
        return new JSONObject(TestServer.call("PUT", TV + cmd, null).body);
    }

    static JSONObject status() throws Exception {
        return new JSONObject(TestServer.call("GET", TV + "status", null).body);
    }

    static ControlPoint.State tv() {
        return ControlPoint.of(pcloud.b.k.a_2.e().a("uuid:renderer-tv"));
    }

    static List<String> titles(String sort, String view, String status, String... names) throws Exception {
        // The device JSON is spliced in as raw text, so it arrives as a nested object rather than
        // a string.
        String body = "{\"mediaServer\":\"device\",\"device\":" + device("local", view, sort, status, names) + "}";
        JSONArray items = new JSONObject(post("playlist", body).body).getJSONArray("items");
        List<String> titles = new ArrayList<>();
        // Titles keep reply order, so the callers' list comparisons check the sort.
        for (int k = 0; k < items.length(); k++) {
            titles.add(items.getJSONObject(k).getString("title"));
        }
        return titles;
    }

    static JSONObject dms(String query) throws Exception {
        JSONArray dms = new JSONArray();
        for (int k = 1; k <= 3; k++) {
            // Three DMS entries S1 to S3 lasting 180, 240 and 60 seconds, with the duration sent
            // as a string; status reports it in milliseconds, so S1 gives 180000.
            dms.put(new JSONObject().put("uri", "http://127.0.0.1:8000/" + k + ".mp3").put("mimeType", "audio/mpeg")
                            .put("title", "S" + k).put("duration", String.valueOf(new int[] {180, 240, 60}[k - 1])));
        }
        // query is appended to the playlist path, e.g. "?play=true"; an empty query only sets the
        // list, which leaves the renderer STOPPED.
        return new JSONObject(post("playlist" + query, new JSONObject().put("mediaServer", "DMS").put("dms", dms).toString()).body);
    }

    @Test
    void statusOfNewAndOfflineRenderer() throws Exception {
        // The network file is rewritten for this test and restored in finally, so the other tests
        // still see only the original renderers.
        String original = Files.readString(TestServer.network);
        try {
            JSONObject net = new JSONObject(original);
            net.getJSONArray("renderers").put(new JSONObject("{udn:'uuid:r-new',name:N,ip:'127.0.0.8',volume:10}"))
                            .put(new JSONObject("{udn:'uuid:r-off',name:O,ip:'127.0.0.9',offline:true}"));
            Files.writeString(TestServer.network, net.toString());
            // Called after each rewrite of the file, before the added renderers are queried.
            TestServer.call("GET", "/devices", null);
            JSONObject s = new JSONObject(TestServer.call("GET", "/DMR/uuid:r-new/status", null).body);
            // A renderer never given media reports NO_MEDIA_PRESENT, the file's volume, OFF for
            // repeat and random, zeros for index, duration and position, and an empty stopped
            // reason as the trailing field.
            assertEquals("NO_MEDIA_PRESENT|10|false|OFF|OFF|0|0|0|", String.join("|", s.get("state") + "", s.get("volume") + "",
                            s.get("mute") + "", s.get("repeat") + "", s.get("random") + "", s.get("currentIndex") + "",
                            s.get("duration") + "", s.get("position") + "", s.get("stoppedReason") + ""));
            TestServer.Reply off = TestServer.call("GET", "/DMR/uuid:r-off/status", null);
            // The offline renderer is answered with 400 and its own result code instead of a
            // status.
            assertEquals(400, off.status);
            assertEquals("-6101F5", new JSONObject(off.body).getString("result"));
        } finally {
            Files.writeString(TestServer.network, original);
            TestServer.call("GET", "/devices", null);
        }
    }

    @Test
    void dmsPlaylistPlaysAndIsListed() throws Exception {
        JSONObject set = dms("?play=true");
        Thread.sleep(1100);
        JSONObject s = status();
        assertEquals("PLAYING", s.getString("state"));
        // S1, the first item, lasts 180 s, reported as 180000 ms.
        assertEquals(180000, s.getInt("duration"));
        assertTrue(s.getInt("position") >= 1000);
        JSONObject pl = new JSONObject(TestServer.call("GET", TV + "playlist", null).body);
        assertEquals(set.getString("plId"), pl.getString("plId"));
        assertEquals(3, pl.getInt("totalCount"));
        // Items keep the posted order, so index 1 is S2.
        assertEquals("S2", pl.getJSONArray("items").getJSONObject(1).getString("title"));
        // An unknown udn and a udn without the uuid: prefix both get the same 400 reply.
        for (String udn : List.of("uuid:none", "renderer-tv")) {
            TestServer.Reply bad = TestServer.call("GET", "/DMR/" + udn + "/playlist", null);
            assertEquals(400, bad.status);
            assertEquals("{\"result\":\"-608378\"}", bad.body);
        }
        dms("");
        assertEquals("STOPPED", status().getString("state"));
    }

    @Test
    void transportCommands() throws Exception {
        String plId = dms("").getString("plId");
        // value is the item index: 1 selects the second entry, 2.mp3.
        assertEquals("OK", put("play?value=1&plId=" + plId).getString("result"));
        assertEquals(1, status().getInt("currentIndex"));
        assertEquals("http://127.0.0.1:8000/2.mp3", tv().uri);
        put("pause");
        assertEquals("PAUSED_PLAYBACK", status().getString("state"));
        // Seek accepts H:MM:SS or plain seconds: 0:01:30 is 90 s, reported as 90000 ms, and the
        // position holds while paused.
        put("seek?value=0:01:30");
        assertEquals(90000, status().getInt("position"));
        put("seek?value=45");
        assertEquals(45000, status().getInt("position"));
        // 999 s lies beyond the 240 s of the current item S2, so the seek is refused with its own
        // code.
        assertEquals("-6102C7", put("seek?value=999").getString("result"));
        put("stop");
        assertEquals("STOPPED USER", status().getString("state") + " " + status().getString("stoppedReason"));
        // A plId other than the current playlist's is still answered OK, but playback does not
        // start.
        assertEquals("OK", put("play?plId=other").getString("result"));
        assertEquals("STOPPED", status().getString("state"));
        put("mute?value=true");
        put("volume?value=70");
        // 170 is outside 0..100; the following check shows that the earlier 70 was kept.
        assertEquals("-610192", put("volume?value=170").getString("result"));
        assertEquals("true 70", status().get("mute") + " " + status().get("volume"));
        // Each command that needs a value, and an unknown command, gives the same code when sent
        // without one; the command name serves as the failure message.
        for (String missing : new String[] {"seek", "mute", "volume", "repeat", "shuffle", "localfileplay", "bogus"}) {
            assertEquals("-608370", put(missing).getString("result"), missing);
        }
    }

    @Test
    void nextAndPrevFollowRepeatAndShuffle() throws Exception {
        dms("");
        // Starts at the last of the three items.
        put("play?value=2");
        put("next");
        // With repeat off, next at the last item stops there at index 2; prev at the first item
        // stays at 0.
        assertEquals("STOPPED 2", status().getString("state") + " " + status().getInt("currentIndex"));
        put("play?value=0");
        put("prev");
        assertEquals(0, status().getInt("currentIndex"));
        // Repeat all wraps both ways: prev from 0 goes to 2, and next from 2 goes back to 0.
        put("repeat?value=all");
        put("prev");
        assertEquals(2, status().getInt("currentIndex"));
        put("next");
        assertEquals(0, status().getInt("currentIndex"));
        // Repeat one keeps index 0 on next; this value is written in upper case, while "all" above
        // was lower case.
        put("repeat?value=ONE");
        put("next");
        assertEquals(0, status().getInt("currentIndex"));
        put("repeat?value=OFF");
        // With shuffle on, next from index 2 keeps playing another item. Only the fact that it
        // differs from 2 is checked, since the choice is random.
        put("shuffle?value=ON");
        put("play?value=2");
        put("next");
        JSONObject s = status();
        assertEquals("PLAYING ON", s.getString("state") + " " + s.getString("random"));
        assertNotEquals(2, s.getInt("currentIndex"));
    }

    @Test
    void localFilesByViewFilterAndSort() throws Exception {
        // e.mkv is left out here and tried alone below; c.jpg and d.mp4 are filtered out by the
        // song views.
        String[] all = {"a.mp3", "a b.mp3", "b.mp3", "c.jpg", "d.mp4"};
        assertEquals(List.of("a", "a b", "b"), titles("ATOZ", "SONG", "INCLUDE", all));
        // The ALBUM view with ZTOA gives the same three songs in reverse title order.
        assertEquals(List.of("b", "a b", "a"), titles("ZTOA", "ALBUM", "INCLUDE", all));
        assertEquals(List.of("a b", "a", "b"), titles("RECENT", "SONG", "INCLUDE", all));
        assertEquals(List.of("b", "a", "a b"), titles("OLD", "SONG", "INCLUDE", all));
        assertEquals(List.of("b", "a", "a b"), titles("DESC_SIZE", "SONG", "INCLUDE", all));
        assertEquals(List.of("c"), titles("ATOZ", "IMAGE", "INCLUDE", all));
        assertEquals(List.of("d"), titles("ATOZ", "CLIP", "INCLUDE", all));
        // Setting the list also loads its first item onto the TV, whose MIME type for .mkv is
        // checked next.
        assertEquals(List.of("e"), titles("ATOZ", "CLIP", "INCLUDE", "e.mkv"));
        assertEquals("video/x-matroska", tv().mime);
        // EXCLUDE takes the folder's songs except the named ones; only membership is checked, not
        // order.
        List<String> rest = titles("ATOZ", "SONG", "EXCLUDE", "a.mp3");
        assertTrue(rest.containsAll(List.of("a b", "b")) && !rest.contains("a"), rest.toString());
        // A DMS list with no entries is refused with 406, unlike the 400 of malformed bodies.
        assertEquals(406, post("playlist", "{mediaServer:DMS,dms:[]}").status);
    }

    @Test
    void peerAndStoragePlaylists() throws Exception {
        // The program's own address serves as the peer device, so peer lookups come back to this
        // same process.
        String peer = "127.0.0.1:" + TestServer.port;
        String url = "http://" + peer + TestServer.API + "/DMR/" + id("a.mp3");
        String body = "{\"mediaServer\":\"device\",\"device\":" + device(peer, "SONG", "ATOZ", "INCLUDE", "a.mp3") + "}";
        // The peer's answer supplies the file's title and its size, the size as a string.
        JSONObject item = new JSONObject(post("playlist", body).body).getJSONArray("items").getJSONObject(0);
        assertEquals("a 2", item.getString("title") + " " + item.getString("size"));
        // By default the URI is relayed: /DMR/ followed by the Base64 of the peer's direct URL.
        assertTrue(item.getString("uri").endsWith("/DMR/" + Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes())));
        // relay=OFF hands the TV the peer's direct URL, and play=true starts it at once.
        item = new JSONObject(post("playlist?relay=OFF&play=true", body).body).getJSONArray("items").getJSONObject(0);
        assertEquals(url, item.getString("uri"));
        assertEquals("PLAYING " + url, status().getString("state") + " " + tv().uri);
        body = "{\"mediaServer\":\"device\",\"device\":" + device("127.0.0.1:1", "SONG", "ATOZ", "INCLUDE", "a.mp3") + "}";
        // With the peer at loopback port 1, the item's title comes back as the file id.
        assertEquals(id("a.mp3"), new JSONObject(post("playlist?relay=OFF", body).body).getJSONArray("items").getJSONObject(0).get("title"));

        // A storage list carries each file's own URI and MIME type, and these reach the TV
        // unchanged.
        String storage = "{mediaServer:storage,storage:{SPName:box,UserID:u,Files:[{title:T,uri:'http://s/t.mp4',mimeType:'video/mp4',size:'5'}]}}";
        assertEquals(1, new JSONObject(post("playlist?play=true", storage).body).getInt("totalCount"));
        assertEquals("PLAYING http://s/t.mp4 video/mp4", status().getString("state") + " " + tv().uri + " " + tv().mime);
        // The greedy regex replaces everything from the first [ to the last ], leaving Files
        // empty, which is refused with 406 and its own code.
        TestServer.Reply empty = post("playlist", storage.replaceAll("\\[.*]", "[]"));
        assertEquals(406, empty.status);
        assertEquals("-608372", new JSONObject(empty.body).getString("result"));
    }

    @Test
    void playlistParameterChecks() throws Exception {
        // A valid device body written for org.json's lenient parsing of unquoted keys and values;
        // each case below breaks one part of it.
        String d = "{mediaServer:device,device:{device:local,items:{view:SONG,sort:ATOZ,depth1:{status:INCLUDE,items:[]}}}}";
        // Pairs of a request body and the expected result code. They cover non-JSON, a missing or
        // unknown mediaServer, and missing or invalid device and storage fields.
        String[][] cases = {{"x", "-611330"}, {"{}", "-611331"}, {"{mediaServer:foo}", "-611332"}, {"{mediaServer:DMS}", "-611333"},
            {"{mediaServer:device,device:{device:local}}", "-611334"}, {d.replace("device:local", "device:''"), "-611335"},
            {d.replace("sort:ATOZ,", ""), "-611336"}, {d.replace("items:[]", ""), "-611337"}, {d.replace("SONG", "X"), "-611338"},
            {d.replace("ATOZ", "X"), "-611339"}, {d.replace("INCLUDE", "X"), "-61133A"},
            {"{mediaServer:storage,storage:{SPName:a}}", "-61133B"}, {"{mediaServer:storage,storage:{SPName:'',UserID:u,Files:[]}}", "-61133D"},
            {"{mediaServer:storage,storage:{SPName:a,UserID:'',Files:[]}}", "-61133E"}};
        for (String[] c : cases) {
            TestServer.Reply r = post("playlist", c[0]);
            // Every case must be answered 400; the body serves as the assertion message, so a
            // failing case names itself.
            assertEquals(c[1] + " 400", new JSONObject(r.body).getString("result") + " " + r.status, c[0]);
        }
    }

    @Test
    void localFilePlay() throws Exception {
        // Clears the allowed addresses first, so the fetch below succeeds only through access the
        // local play itself grants.
        TestServer.call("POST", "/DMR/clearIP", null);
        assertEquals("OK", put("localfileplay?value=" + id("b.mp3")).getString("result"));
        // Local play points the TV at /contents/AllShare/file/ plus the file id, not at the /DMR/
        // path.
        assertTrue(tv().uri.endsWith("/contents/AllShare/file/" + id("b.mp3")), tv().uri);
        assertEquals("PLAYING audio/mpeg", status().getString("state") + " " + tv().mime);
        String fetched = StreamingTest.raw("127.0.0.2", "GET", new java.net.URL(tv().uri).getPath(), "", "");
        // b.mp3 holds three zero bytes, so the response must end with them.
        assertTrue(fetched.startsWith("HTTP/1.1 200") && fetched.endsWith("\0\0\0"), fetched);
    }

    @Test
    void playDeviceLogsUsage() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Captures stderr while the play request runs; finally restores it even if the call
        // throws.
        System.setErr(new PrintStream(log, true));
        JSONObject r;
        try {
            // POST play takes the device JSON directly, without the mediaServer wrapper that
            // playlists use.
            r = new JSONObject(post("play", device("local", "SONG", "ATOZ", "INCLUDE", "a.mp3", "b.mp3")).body);
        } finally {
            System.setErr(err);
        }
        assertEquals("OK 2", r.getString("result") + " " + r.getInt("totalCount"));
        assertEquals("PLAYING", status().getString("state"));
        assertTrue(tv().uri.endsWith("/DMR/" + id("a.mp3")), tv().uri);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // occurrences: exactly one usage line with count 2 must be logged.
        assertEquals(1, log.toString().split("PC\\|TV\\|MUSIC\\|PLAY\\|DLNA\\|\\|2\\|2\\|\\|NO_ENTRY", -1).length - 1, log.toString());
        String peer = "127.0.0.1:" + TestServer.port;
        // relay=OFF on a peer device sends the peer's own URL to the TV.
        r = new JSONObject(post("play?relay=OFF", device(peer, "SONG", "ATOZ", "INCLUDE", "b.mp3")).body);
        assertEquals("OK PLAYING", r.getString("result") + " " + status().getString("state"));
        assertEquals("http://" + peer + TestServer.API + "/DMR/" + id("b.mp3"), tv().uri);
        // A device body with no items gets the same code as an empty storage list.
        assertEquals("{\"result\":\"-608372\"}", post("play", device("local", "SONG", "ATOZ", "INCLUDE")).body);
        assertEquals("{\"result\":\"-608378\"}", TestServer.call("POST", "/DMR/uuid:none/play", "{}").body);
    }
}
