/*
 * Tests the /DMS/download API against a local HttpServer that serves the bytes in the content map,
 * counts each served path in hits, and announces one byte more than it sends for a name in cut.
 * Each test starts a session through start and post, then polls it with session until status and
 * doneCount match. It then checks the files saved under TestServer.data/downloads, the stop reason
 * fields, resuming by PUT and POST, deletion, and reloading from downloads.json. The maps are
 * static and shared by every test, so each test uses its own file names.
 */
package pcloud;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import pcloud.dms.service.DMSService;

/** Downloads from a media server; the items' uris are served by a small HTTP server here. */
class DownloadTest {
    /**
     * Every download request names this udn; a request naming uuid:none is refused.
     */
    static final String UDN = "uuid:media-server-1";
    static HttpServer files;
    /**
     * Bytes served per path, keyed without the leading slash; a name absent here gets a 404, which
     * tests use to make a fetch fail.
     */
    static final Map<String, byte[]> content = new ConcurrentHashMap<>();
    /**
     * Counts 200 replies per path, so a test can prove that a resumed session refetches only the
     * items it lacks.
     */
    static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The name is removed on first use, so only the first fetch is short and a retry gets the full
     * length.
     */
    static final Set<String> cut = ConcurrentHashMap.newKeySet(); // served once a byte short of the announced length

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Port 0 lets the system choose a free port; item() reads it back to build the uris.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the slow response run while other requests are served.
        files.setExecutor(Executors.newCachedThreadPool());
        files.createContext("/", x -> {
            String p = x.getRequestURI().getPath().substring(1);
            byte[] b = content.get(p);
            // The slow path is tested before b, so it needs no entry in content.
            if (p.equals("slow")) { // a big file, sent slowly
                // Announces 16 MiB (1 << 24) but writes at most 1000 chunks of 999 bytes, one
                // every 20 ms (about 20 s), so the session stays RUNNING until it is cancelled.
                x.sendResponseHeaders(200, 1 << 24);
                try {
                    for (int i = 0; i < 1000; i++, Thread.sleep(20)) {
                        x.getResponseBody().write(new byte[999]);
                    }
                } catch (Exception e) { // the client has gone
                }
            } else if (b == null) {
                x.sendResponseHeaders(404, -1);
            } else {
                hits.merge(p, 1, Integer::sum);
                // For a name in cut the announced length is b.length + 1, e.g. 4 for "two", while
                // only 3 bytes follow, so the client sees a short body.
                x.sendResponseHeaders(200, b.length + (cut.remove(p) ? 1 : 0));
                x.getResponseBody().write(b);
            }
            x.close();
        });
        files.start();
    }

    /**
     * Size 0 marks an empty item, which the tests show is not counted in doneCount.
     */
    static String item(String name, int size) {
        return "{\"uri\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/" + name + "\",\"size\":" + size
                + ",\"title\":\"t\",\"fileName\":\"" + name + "\"}";
    }

    static TestServer.Reply post(String type, String items) throws Exception {
        return TestServer.call("POST", "/DMS/download", "{\"udn\":\"" + UDN + "\",\"type\":\"" + type + "\",\"items\":[" + items + "]}");
    }

    static String start(String type, String items) throws Exception {
        return new JSONObject(post(type, items).body).getString("sessionId");
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), until status and doneCount both match; the
     * asserts after the loop report the last values seen if that never happens.
     */
    static JSONObject session(String id, String status, int done) throws Exception {
        JSONObject s = null;
        for (int i = 0; i < 100; i++) {
            s = new JSONObject(TestServer.call("GET", "/DMS/download/sessions/" + id, null).body);
            if (s.getString("status").equals(status) && s.getInt("doneCount") == done) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(status, s.getString("status"));
        assertEquals(done, s.getInt("doneCount"));
        return s;
    }

    static void assertFile(String name) throws Exception {
        assertArrayEquals(content.get(name), Files.readAllBytes(TestServer.data.resolve("downloads/" + name)));
    }

    @Test
    void downloadsItemsSkippingEmptyOnesThenDeletesSession() throws Exception {
        DMSService dms = new DMSService();
        content.put("d1.jpg", "photo one".getBytes());
        content.put("d2", "photo two!".getBytes());
        // Before the session no completed PHOTO transfer exists for this udn; afterwards one does,
        // and deleting the session info removes it again.
        assertFalse(dms.isExistItemTransfer("PHOTO", UDN, "", "COMPLETED", 1));
        // The second item has no fileName, so it is saved as d2.png from its mimeType; d0 with
        // size 0 is skipped, giving doneCount 2 and doneSize 9 + 10 = 19.
        String id = start("photo", item("d1.jpg", 9) + ",{\"uri\":\"http://127.0.0.1:" + files.getAddress().getPort()
                + "/d2\",\"size\":10,\"title\":\"d2\",\"mimeType\":\"image/png\"}," + item("d0", 0));
        JSONObject s = session(id, "COMPLETED", 2);
        assertEquals(19, s.getLong("doneSize"));
        assertFile("d1.jpg");
        assertArrayEquals(content.get("d2"), Files.readAllBytes(TestServer.data.resolve("downloads/d2.png")));
        assertTrue(dms.isExistItemTransfer("PHOTO", UDN, "", "COMPLETED", 1));
        assertFalse(dms.isExistItemTransfer("PHOTO", UDN, "", "STOPPED", 1));
        assertFalse(dms.isExistItemTransfer("VIDEO", UDN, "", "COMPLETED", 1));

        assertEquals(200, TestServer.call("DELETE", "/DMS/download/sessions/" + id + "/sessionInfo", null).status);
        assertEquals(500, TestServer.call("GET", "/DMS/download/sessions/" + id, null).status);
        assertFalse(dms.isExistItemTransfer("PHOTO", UDN, "", "COMPLETED", 1));
    }

    @Test
    void rejectsBadDownloadsAndForeignSessions() throws Exception {
        // An empty item alone gets 406 with -708303, an unknown type gets 400, and an unknown udn
        // gets 400 with -708300.
        TestServer.Reply r = post("MUSIC", item("e0", 0));
        assertEquals(406, r.status);
        assertTrue(r.body.contains("-708303"));
        assertEquals(400, post("TEXT", item("e1", 5)).status);
        r = TestServer.call("POST", "/DMS/download", "{\"udn\":\"uuid:none\",\"type\":\"MUSIC\",\"items\":[" + item("e1", 5) + "]}");
        assertEquals(400, r.status);
        assertTrue(r.body.contains("-708300"));

        r = TestServer.call("GET", "/DMS/download/sessions/unknown", null);
        assertEquals(500, r.status);
        assertTrue(r.body.contains("-708304"));
        content.put("e2", new byte[5]);
        String id = start("MUSIC", item("e2", 5));
        session(id, "COMPLETED", 1);
        try (Socket other = new Socket()) { // a caller at another address
            other.bind(new InetSocketAddress("127.0.0.2", 0));
            other.connect(new InetSocketAddress("127.0.0.1", TestServer.port));
            other.getOutputStream().write(("GET " + TestServer.API + "/DMS/download/sessions/" + id + " HTTP/1.0\r\n\r\n").getBytes());
            String reply = new String(other.getInputStream().readAllBytes());
            assertTrue(reply.startsWith("HTTP/1.1 500") && reply.contains("-708304"), reply);
        }
        // A completed session cannot be resumed by PUT or POST; both give 404.
        assertEquals(404, TestServer.call("PUT", "/DMS/download/sessions/" + id, null).status);
        assertEquals(404, TestServer.call("POST", "/DMS/download/sessions/" + id, null).status);
    }

    @Test
    void deleteStopsRunningDownload() throws Exception {
        String id = start("VIDEO", item("slow", 5000));
        session(id, "RUNNING", 0);
        // The DELETE must return within 10 s, well before the slow body (about 20 s) would end,
        // and the session is gone afterwards.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertEquals(200, TestServer.call("DELETE", "/DMS/download/sessions/" + id, null).status));
        assertEquals(500, TestServer.call("GET", "/DMS/download/sessions/" + id, null).status);
    }

    @Test
    void failedFetchStopsAndResumeFetchesOnlyWhatIsMissing() throws Exception {
        content.put("r1", "one".getBytes());
        content.put("r2", "two".getBytes());
        // r2 announces 4 bytes and sends 3, so its fetch fails after r1 completes; r3 is not in
        // content yet and gets a 404.
        cut.add("r2");
        String id = start("FILE", item("r1", 3) + "," + item("r2", 3) + "," + item("r0", 0) + "," + item("r3", 3));
        JSONObject s = session(id, "STOPPED", 1);
        assertEquals("NETWORK", s.getString("stopReason"));
        assertEquals("-708334", s.getString("stopReasonCode"));

        // PUT resumes the session: r2 is fetched again in full, r3 still fails, so it stops again
        // with 2 done.
        assertEquals(200, TestServer.call("PUT", "/DMS/download/sessions/" + id, null).status);
        session(id, "STOPPED", 2);
        content.put("r3", "six".getBytes());
        // Once r3 exists, POST resumes it to COMPLETED with 3 + 3 + 3 = 9 bytes.
        assertEquals(200, TestServer.call("POST", "/DMS/download/sessions/" + id, null).status);
        s = session(id, "COMPLETED", 3);
        assertEquals(9, s.getLong("doneSize"));
        for (String name : new String[] { "r1", "r2", "r3" }) {
            // r1 and r3 were served once and r2 twice (short, then whole), so completed items are
            // never fetched again.
            assertEquals(name.equals("r2") ? 2 : 1, hits.get(name));
            assertFile(name);
        }
    }

    @Test
    void resumeWhenServerHasLeftMarksNetworkStop() throws Exception {
        String id = start("MUSIC", item("g1", 4));
        session(id, "STOPPED", 0); // g1 was missing; clear the reason to see POST set it
        // Looks up the session held by pcloud.b.n.f for this id and caller address and blanks its
        // stop fields.
        pcloud.b.n.f.a(id, "127.0.0.1").put("stopReason", "").put("stopReasonCode", "");
        content.put("g1", "gone".getBytes());
        String original = Files.readString(TestServer.network);
        JSONObject network = new JSONObject(original);
        // The first server is dropped from the network file, and the /devices call below runs
        // before the resume.
        network.getJSONArray("servers").remove(0);
        Files.writeString(TestServer.network, network.toString());
        try {
            TestServer.call("GET", "/devices", null);
            assertEquals(200, TestServer.call("POST", "/DMS/download/sessions/" + id, null).status);
            // POST still answers 200, but the resume finds no server: the stop fields return to
            // NETWORK and g1 is never requested, though it now exists.
            Thread.sleep(300);
            JSONObject s = session(id, "STOPPED", 0);
            assertEquals("NETWORK", s.getString("stopReason"));
            assertEquals("-708334", s.getString("stopReasonCode"));
            assertNull(hits.get("g1"));
        } finally {
            // Restores the network file and calls /devices again, so later tests see both servers.
            Files.writeString(TestServer.network, original);
            TestServer.call("GET", "/devices", null);
        }
    }

    @Test
    void sessionsSurviveRestart() throws Exception {
        content.put("p1", "kept".getBytes());
        String id = start("MUSIC", item("p1", 4));
        session(id, "COMPLETED", 1);
        Path file = TestServer.data.resolve("downloads.json");
        JSONArray saved = new JSONArray(Files.readString(file));
        for (int i = 0; i < saved.length(); i++) { // as if the program stopped while it ran
            if (saved.getJSONObject(i).getString("sessionId").equals(id)) {
                saved.getJSONObject(i).put("status", "RUNNING");
            }
        }
        Files.writeString(file, saved.toString());
        // Reflection clears the private static sessions field of pcloud.b.n.f.
        java.lang.reflect.Field sessions = pcloud.b.n.f.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        sessions.set(null, null); // read back at next use, as after a restart
        // A session saved as RUNNING comes back STOPPED for NETWORK with its done count kept; PUT
        // then completes it without serving p1 again, so hits stays 1.
        assertEquals("NETWORK", session(id, "STOPPED", 1).getString("stopReason"));
        assertEquals(200, TestServer.call("PUT", "/DMS/download/sessions/" + id, null).status);
        assertEquals(4, session(id, "COMPLETED", 1).getLong("doneSize"));
        assertEquals(1, hits.get("p1"));
    }
}
