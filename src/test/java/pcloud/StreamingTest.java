package pcloud;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

class StreamingTest {
    static String share, song, outside;

    /**
     * URL-safe Base64 without padding of the UTF-8 string, used for file paths and also for whole
     * URLs.
     */
    static String id(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        File dir = TestServer.data.resolve("share").toFile();
        dir.mkdir();
        share = dir.getPath();
        // Ten bytes, matching the Content-Length expected later.
        Files.writeString(new File(dir, "a.mp3").toPath(), "song-bytes");
        Files.writeString(new File(dir, "v.avi").toPath(), "clip");
        // A 4x2 image, so a 90 degree turn must come back as 2x4.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "p.png"));
        song = "/DMR/" + id(share + "/a.mp3");
        // The network file lies in the data folder but outside the share, so requests for it must
        // get 404.
        outside = "/DMR/" + id(TestServer.network.toString());
        TestServer.call("POST", "/DMS/local/folders/add", share);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.call("POST", "/DMS/local/folders/remove", share);
        // Leaves the allowed addresses cleared for later tests.
        TestServer.call("POST", "/DMR/clearIP", null);
    }

    /** A request sent from (and to) the address from. */
    static String raw(String from, String method, String path, String header, String body) throws Exception {
        // Binds the local end to from and connects to that same address, so the program sees the
        // request coming from it.
        try (Socket s = new Socket(from, TestServer.port, InetAddress.getByName(from), 0)) {
            // Paths under /contents go to the server root and all others under the API root, as in
            // TestServer.call. Connection: close lets readAllBytes end, and the reply includes its
            // headers.
            s.getOutputStream().write((method + " " + (path.startsWith("/contents") ? "" : TestServer.API) + path + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n" + header
                    + "Content-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String tv(String header) throws Exception {
        return raw("127.0.0.2", "GET", song, header, "");
    }

    @Test
    void getSendsFile() throws Exception {
        TestServer.Reply r = TestServer.call("GET", song, null);
        assertEquals("song-bytes", r.body);
        assertEquals("[audio/mpeg, 10, inline; filename=\"a.mp3\"]", List.of(r.headers.get("Content-Type").get(0),
                r.headers.get("Content-Length").get(0), r.headers.get("Content-Disposition").get(0)).toString());
        // The /contents/AllShare/file/ form serves the same file; substring(5) drops "/DMR/" to
        // leave the bare id.
        assertEquals("song-bytes", TestServer.call("GET", "/contents/AllShare/file/" + song.substring(5), null).body);
        assertEquals(List.of("video/x-msvideo"), TestServer.call("GET", "/DMR/" + id(share + "/v.avi"), null).headers.get("Content-Type"));
        String self = "http://127.0.0.1:" + TestServer.port + TestServer.API + "/DMR/";
        // rotation=ON with orientation 90 makes the program turn the image, swapping width and
        // height.
        BufferedImage turned = ImageIO.read(new URL(self + id(share + "/p.png") + "?rotation=ON&orientation=90"));
        assertEquals("2x4", turned.getWidth() + "x" + turned.getHeight());
        assertEquals(404, TestServer.call("GET", outside, null).status);
        // Wrapping the outside file's URL on the program's own /DMR/ address as an id still gives
        // 404.
        assertEquals(404, TestServer.call("GET", "/DMR/" + id(self + outside.substring(5)), null).status);
    }

    @Test
    void headSendsHeadersOnly() throws Exception {
        TestServer.Reply get = TestServer.call("GET", song, null), h = TestServer.call("HEAD", song, null);
        // HEAD must send the same three headers as GET, with an empty body.
        assertEquals("", h.body);
        for (String k : List.of("Content-Type", "Content-Length", "Content-Disposition")) {
            assertEquals(get.headers.get(k), h.headers.get(k));
        }
        assertEquals(404, TestServer.call("HEAD", outside, null).status);
    }

    @Test
    void otherAddressNeedsPeerIdOrAllowing() throws Exception {
        TestServer.call("POST", "/DMR/clearIP", null);
        assertTrue(tv("").startsWith("HTTP/1.1 403"));
        assertTrue(tv("PEER_ID: p\r\n").endsWith("song-bytes"));
        assertEquals(200, TestServer.call("PUT", "/DMR/allowIP", "{\"ip\":\"127.0.0.2\"}").status);
        assertTrue(tv("").endsWith("song-bytes"));
        TestServer.call("POST", "/DMR/clearIP", null);
        assertTrue(tv("").startsWith("HTTP/1.1 403"));
        // Setting a playlist on the TV renderer opens the address again without allowIP, even for
        // an unrelated DMS entry.
        TestServer.call("POST", "/DMR/uuid:renderer-tv/playlist", "{\"mediaServer\":\"DMS\",\"dms\":[{\"uri\":\"http://h/x.mp3\"}]}");
        assertTrue(tv("").endsWith("song-bytes"));
        // Cleared again so later tests start with no allowed addresses.
        TestServer.call("POST", "/DMR/clearIP", null);
    }

    @Test
    void allowIpCodes() throws Exception {
        // An empty body, an object without ip and a non-string ip each get their own code, ending
        // in 1, 2 and 0.
        for (String[] c : new String[][] {{"", "1"}, {"{}", "2"}, {"{\"ip\":5}", "0"}}) {
            assertEquals("{\"result\":\"-61134" + c[1] + "\"}", TestServer.call("PUT", "/DMR/allowIP", c[0]).body);
        }
    }

    @Test
    void peerIsAskedToAllowAndClear() throws Exception {
        // A Vector, since the peer's handler adds entries on the server's thread while the test
        // reads the list.
        List<String> seen = new Vector<>();
        HttpServer peer = HttpServer.create(new InetSocketAddress(0), 0);
        peer.createContext("/", ex -> {
            // substring(25) drops the 20 characters of /api/pCloud/AllShare plus the 5 of /DMR/,
            // so /api/pCloud/AllShare/DMR/s1 is recorded as s1.
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath().substring(25) + " "
                    + ex.getRequestHeaders().containsKey("PEER_ID") + " " + new String(ex.getRequestBody().readAllBytes()));
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            boolean get = ex.getRequestMethod().equals("GET");
            // GET answers with the 4 bytes "peer"; -1 for other methods means no response body.
            ex.sendResponseHeaders(200, get ? 4 : -1);
            ex.getResponseBody().write(get ? "peer".getBytes() : new byte[0]);
            ex.close();
        });
        peer.start();
        String lan = pcloud.b.d.a_2.j(), pl = "/DMR/uuid:renderer-tv/playlist";
        String set = "{\"mediaServer\":\"device\",\"device\":{\"device\":\"" + lan + ":" + peer.getAddress().getPort()
                + "\",\"items\":{\"view\":\"SONG\",\"sort\":\"ATOZ\",\"depth1\":{\"status\":\"INCLUDE\",\"items\":[\"s1\"]}}}}";
        String head = "HEAD s1 true ", allow = "PUT allowIP false {\"ip\":\"127.0.0.2\"}", clear = "POST clearIP false ";
        TestServer.call("GET", "/DMR/uuid:gone/status", null);
        try {
            // The first playlist makes the program check s1 with HEAD and ask the peer to allow
            // the TV's address. The identical second one only checks s1 again.
            raw(lan, "POST", pl, "", set);
            raw(lan, "POST", pl, "", set);
            assertEquals(List.of(head, allow, head), seen);

            String uri = new JSONObject(TestServer.call("GET", pl, null).body).getJSONArray("items").getJSONObject(0).getString("uri");
            // Fetching the relayed URI through the program makes it GET the item from the peer
            // with PEER_ID set.
            assertEquals("peer", TestServer.call("GET", uri.substring(uri.indexOf("/DMR/")), null).body);
            assertEquals("GET s1 true ", seen.get(3));

            TestServer.call("PUT", "/DMR/uuid:renderer-tv/stop", null);
            TestServer.call("PUT", "/DMR/uuid:renderer-tv/stop", null);
            raw(lan, "POST", pl, "", set);
            assertEquals(400, TestServer.call("GET", "/DMR/uuid:gone/status", null).status);
            // The entries from index 4 on follow the two stops and the third playlist, and they
            // end with a clearIP sent to the peer.
            assertEquals(List.of(clear, head, allow, clear), seen.subList(4, seen.size()));
        } finally {
            // Stops the fake peer even when an assertion fails.
            peer.stop(0);
        }
    }
}
