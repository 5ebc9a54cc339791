package pcloud.b.m;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.b.b.c;
import pcloud.b.b.d;
import pcloud.b.b.n;

/**
 * Playlists of a remote device, another machine running this program, and the JSON form of a
 * playlist.
 */
public class a_2 {
    private static Logger logger = LoggerFactory.getLogger(a_2.class);

    /** The playlist's items, each with its fields. */
    public static JSONArray a(c pl) {
        JSONArray items = new JSONArray();
        for (n item : pl.items()) {
            items.put(new JSONObject(item.fields.toString()));
        }
        return items;
    }

    /**
     * Default metadata: one entry per id with the peer's stream URL for INCLUDE. The peer cannot
     * list its files, so EXCLUDE gives none.
     */
    public static JSONObject a(JSONObject deviceObject, String mimeType) {
        String device = deviceObject.getString("device");
        JSONObject depth1 = deviceObject.getJSONObject("items").getJSONObject("depth1");
        JSONArray entries = new JSONArray();
        if (depth1.getString("status").equalsIgnoreCase("INCLUDE")) {
            JSONArray ids = depth1.getJSONArray("items");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject entry = new JSONObject();
                entry.put("id", ids.getString(i));
                entry.put("uri", pcloud.f.a.a.a_2.a(device, "", "", "/api/pCloud/AllShare/DMR/" + ids.getString(i)));
                entries.put(entry);
            }
        }
        return new JSONObject().put("items", entries);
    }

    /** The default metadata with mime, size and title from a HEAD of each URL; null when the peer does not answer. */
    public static JSONObject a(String clientIP, String device, JSONObject deviceObject) {
        JSONObject metadata = a(deviceObject, "");
        JSONArray entries = metadata.getJSONArray("items");
        try {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.getString("uri")).openConnection();
                connection.setRequestMethod("HEAD");
                connection.setRequestProperty("PEER_ID", link.util.e.a_2.a().n());
                if (connection.getResponseCode() != 200) {
                    logger.error("HEAD " + entry.getString("uri") + " for " + clientIP + ": " + connection.getResponseCode());
                    return null;
                }
                entry.put("mime", connection.getContentType());
                entry.put("size", String.valueOf(connection.getContentLengthLong()));
                String disposition = connection.getHeaderField("Content-Disposition");
                if (disposition != null && disposition.contains("filename=\"")) {
                    String name = disposition.substring(disposition.indexOf("filename=\"") + 10, disposition.lastIndexOf('"'));
                    entry.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                }
                connection.disconnect();
            }
        } catch (Exception e) {
            logger.error("Device " + device + " does not answer: " + e.getMessage());
            return null;
        }
        return metadata;
    }

    /** The playlist items: relay ON points each uri at this machine, OFF keeps the peer's URL. */
    public static ArrayList a(JSONObject metadata, String device, String relay) {
        ArrayList<n> playList = new ArrayList<n>();
        JSONArray entries = metadata.getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String source = entry.getString("uri");
            n item = new n();
            item.x(String.valueOf(i));
            item.i(entry.optString("title", entry.getString("id")));
            if (entry.has("mime")) {
                item.d(entry.getString("mime"));
            }
            item.c(entry.optString("size", ""));
            item.fields.put("device", device);
            item.fields.put("source", d.b.name());
            item.u("ON".equalsIgnoreCase(relay)
                    ? e.url(Base64.encodeBase64URLSafeString(source.getBytes(StandardCharsets.UTF_8))) : source);
            playList.add(item);
        }
        return playList;
    }
}
