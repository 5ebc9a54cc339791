/*
 * Checks the /devices listing from the shared TestServer: the full list holds four devices, a
 * PROVIDER first with isSearchable as the string "true" and an AVPLAYER last, and a type query
 * narrows it.
 */
package pcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DevicesTest {
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void listsServersAndRenderersByType() throws Exception {
        JSONArray all = new JSONArray(TestServer.call("GET", "/devices", null).body);
        assertEquals(4, all.length());
        assertEquals("PROVIDER", all.getJSONObject(0).getString("type"));
        assertEquals("true", all.getJSONObject(0).getString("isSearchable"));
        assertEquals("http://127.0.0.1:8000/icon.png", all.getJSONObject(0).getString("iconUrl"));
        assertEquals("AVPLAYER", all.getJSONObject(3).getString("type"));

        // Filtering by IMAGEVIEWER keeps two entries, with the TV first, and an unmatched type
        // gives an empty array.
        JSONArray viewers = new JSONArray(TestServer.call("GET", "/devices?type=IMAGEVIEWER", null).body);
        assertEquals(2, viewers.length());
        assertEquals("uuid:renderer-tv", viewers.getJSONObject(0).getString("udn"));
        assertEquals("IMAGEVIEWER", viewers.getJSONObject(0).getString("type"));
        assertEquals(0, new JSONArray(TestServer.call("GET", "/devices?type=OTHER", null).body).length());
    }
}
