/*
 * Tests this machine's own media server through the /DMS/clients and /DMS/local endpoints of the
 * shared TestServer. A temporary folder of eight files is created once and shared by the folder
 * tests; six of the files have media extensions. The two @Order tests run first and in sequence,
 * because the second allows, denies and deletes the clients that the first lists; the others
 * follow in no set order. The helpers json, result, folders and ready wrap the calls and require
 * status 200.
 */
package pcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** This machine's own media server: clients, mode, shared folders, name, popup. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalServerTest {
    /**
     * MACs of the two listed clients; PHONE is also sent in lower case and still matches.
     */
    static final String TV = "00:11:22:33:44:55", PHONE = "66:77:88:99:AA:BB";
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        dir = Files.createTempDirectory("shared");
        Files.createDirectory(dir.resolve("sub"));
        // notes.txt and d.pdf are not counted, so scanning this folder reports 6.
        for (String name : new String[] {"a.mp3", "b.jpg", "sub/c.mp4", "notes.txt", "d.pdf", "f.mkv", "g.avi", "h.wma"}) {
            Files.writeString(dir.resolve(name), "x");
        }
    }

    static JSONObject json(String method, String path, String body) throws Exception {
        TestServer.Reply reply = TestServer.call(method, path, body);
        assertEquals(200, reply.status, reply.body);
        // An empty reply body is read as {}, so endpoints that return nothing still parse.
        return new JSONObject(reply.body.isEmpty() ? "{}" : reply.body);
    }

    static String result(String path) throws Exception {
        JSONObject reply = json("POST", path, null);
        // Joins result and allowedCount, e.g. "SUCCESS 1"; opt gives null when no count is sent,
        // which prints as "null".
        return reply.get("result") + " " + reply.opt("allowedCount");
    }

    static String folders() throws Exception {
        return json("GET", "/DMS/local/folders", null).getJSONArray("folders").toString();
    }

    /** The status once the running scans are over. */
    static JSONObject ready() throws Exception {
        // Polls up to 100 times, 50 ms apart (about 5 s).
        for (int i = 0; i < 100; i++) {
            JSONObject status = json("GET", "/DMS/local/status", null);
            if (status.getString("status").equals("READY")) {
                return status;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("still scanning");
    }

    @Test
    @Order(1)
    void listsClients() throws Exception {
        JSONObject list = json("GET", "/DMS/clients", null);
        assertEquals(0, list.getInt("allowedCount"));
        JSONObject tv = list.getJSONArray("clients").getJSONObject(0);
        assertEquals("Living Room TV 127.0.0.2 52001 " + TV + " false",
                tv.get("name") + " " + tv.get("ip") + " " + tv.get("port") + " " + tv.get("mac") + " " + tv.get("allowed"));
        assertEquals(2, list.getJSONArray("clients").length());
    }

    @Test
    @Order(2)
    void allowDenyDeleteKeepTheAllowedCount() throws Exception {
        assertEquals("SUCCESS 1", result("/DMS/clients/allow?mac=" + TV));
        assertEquals("SUCCESS 2", result("/DMS/clients/allow?mac=" + PHONE.toLowerCase()));
        assertEquals(true, json("GET", "/DMS/clients", null).getJSONArray("clients").getJSONObject(1).getBoolean("allowed"));
        // An unknown MAC gives FAIL and a missing mac gives INVALID_ARGUMENT, both leaving the
        // count at 2.
        assertEquals("FAIL 2", result("/DMS/clients/allow?mac=01:02:03:04:05:06"));
        assertEquals("INVALID_ARGUMENT 2", result("/DMS/clients/allow"));
        assertEquals("SUCCESS 1", result("/DMS/clients/deny?mac=" + TV));
        // deny without a mac denies every client, so the count drops to 0.
        assertEquals("SUCCESS 0", result("/DMS/clients/deny"));
        result("/DMS/clients/allow?mac=" + TV);
        result("/DMS/clients/allow?mac=" + PHONE);
        // delete sends no count; removing the TV leaves PHONE alone with count 1, and delete
        // without a mac removes both clients.
        assertEquals("SUCCESS null", result("/DMS/clients/delete?mac=" + TV));
        JSONObject list = json("GET", "/DMS/clients", null);
        assertEquals(1, list.getInt("allowedCount"));
        assertEquals(PHONE, list.getJSONArray("clients").getJSONObject(0).getString("mac"));
        assertEquals("SUCCESS null", result("/DMS/clients/delete"));
        list = json("GET", "/DMS/clients", null);
        assertEquals("0 0", list.getInt("allowedCount") + " " + list.getJSONArray("clients").length());
    }

    @Test
    void switchesMode() throws Exception {
        // Only hidden and visible are accepted, in any case (Visible is stored as visible); public
        // or no mode gives FAIL and keeps the current mode.
        assertEquals("SUCCESS null", result("/DMS/local/mode?mode=hidden"));
        assertEquals("hidden", json("GET", "/DMS/local/mode", null).getString("mode"));
        assertEquals("FAIL null", result("/DMS/local/mode?mode=public"));
        assertEquals("FAIL null", result("/DMS/local/mode"));
        assertEquals("hidden", json("GET", "/DMS/local/mode", null).getString("mode"));
        assertEquals("SUCCESS null", result("/DMS/local/mode?mode=Visible"));
        assertEquals("visible", json("GET", "/DMS/local/mode", null).getString("mode"));
    }

    @Test
    void sharesFoldersAndCountsTheirMedia() throws Exception {
        // Clearing first keeps folders left by other tests out of the scan count.
        json("POST", "/DMS/local/folders/clear", null);
        json("POST", "/DMS/local/folders/add", dir.toString());
        assertEquals("[\"" + dir + "\"]", folders());
        assertEquals(6, ready().getInt("scan"));
        // The new png in sub is counted only after a rescan, taking the count from 6 to 7; remove
        // and clear both bring it back to 0.
        Files.writeString(dir.resolve("sub/e.png"), "x");
        json("POST", "/DMS/local/folders/rescan", dir.toString());
        assertEquals(7, ready().getInt("scan"));
        json("POST", "/DMS/local/folders/remove", dir.toString());
        assertEquals("[]", folders());
        assertEquals(0, ready().getInt("scan"));
        json("POST", "/DMS/local/folders/add", dir.toString());
        json("POST", "/DMS/local/folders/clear", null);
        assertEquals("[]", folders());
        assertEquals(0, ready().getInt("scan"));
    }

    @Test
    void showsScanningWhileAScanRuns() throws Exception {
        Path held = Files.createTempDirectory("held"); // enough files that the scan outlasts one status call
        for (int i = 0; i < 20000; i++) {
            Files.createFile(held.resolve(i + ".mp3"));
        }
        json("POST", "/DMS/local/folders/clear", null);
        json("POST", "/DMS/local/folders/add", held.toString());
        // Read straight after the add, before the 20000-file scan ends, so the status is still
        // SCANNING.
        assertEquals("SCANNING", json("GET", "/DMS/local/status", null).getString("status"));
        assertEquals(20000, ready().getInt("scan"));
        json("POST", "/DMS/local/folders/remove", held.toString());
    }

    @Test
    void addsNoFolderThatIsMissingOrWithoutTrayAgent() throws Exception {
        String missing = dir.resolve("missing").toString();
        // Adding a missing path still answers 200, but the path is not listed.
        json("POST", "/DMS/local/folders/add", missing);
        assertEquals(false, folders().contains(missing));
        String agent = System.getProperty("pcloud.agentPort");
        // With pcloud.agentPort pointing at a free port where nothing listens, adding a real
        // folder fails with 400; the old value is restored afterwards.
        System.setProperty("pcloud.agentPort", String.valueOf(TestServer.freePort()));
        try {
            assertEquals(400, TestServer.call("POST", "/DMS/local/folders/add", dir.resolve("sub").toString()).status);
        } finally {
            System.setProperty("pcloud.agentPort", agent);
        }
        assertEquals(false, folders().contains("sub"));
    }

    @Test
    void renamesTheServer() throws Exception {
        JSONObject info = json("GET", "/DMS/local/info", null);
        // The udn is "uuid:" plus the id; the old friendly name is set back after the rename.
        assertEquals("uuid:" + info.getString("id"), info.getString("udn"));
        json("POST", "/DMS/local/name", "Den PC");
        assertEquals("Den PC", json("GET", "/DMS/local/info", null).getString("friendlyName"));
        json("POST", "/DMS/local/name", info.getString("friendlyName"));
    }

    @Test
    void setsPopupMode() throws Exception {
        // The popup mode round-trips through true and then false.
        json("POST", "/DMS/local/popup?mode=true", null);
        assertEquals(true, json("GET", "/DMS/local/popup", null).getBoolean("mode"));
        json("POST", "/DMS/local/popup?mode=false", null);
        assertEquals(false, json("GET", "/DMS/local/popup", null).getBoolean("mode"));
    }
}
