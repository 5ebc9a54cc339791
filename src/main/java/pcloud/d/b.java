/*
 * Builds a playlist of this machine's own media from the shared-folder index. A device object
 * picks the media kind, an include or exclude list of ids and a sort order. Each chosen file
 * becomes an item that points at this machine's stream URL for its id. The ids are the same Base64
 * path encodings that the stream handler decodes.
 */
package pcloud.d;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.b.b.d;
import pcloud.b.b.m;
import pcloud.b.b.n;

/**
 * Playlists of this machine's own files, the media files of the shared folders.
 */
public class b {
    private static Logger logger = LoggerFactory.getLogger(b.class);
    private final String localAddr;

    private b(String localAddr) {
        this.localAddr = localAddr;
    }

    public static b a(String localAddr) {
        return new b(localAddr);
    }

    /** The playlist that the device object picks: view, INCLUDE/EXCLUDE of ids, sort. */
    public ArrayList a(String peerId, JSONObject deviceObject) {
        JSONObject items = deviceObject.getJSONObject("items");
        String view = items.getString("view");
        String sort = items.getString("sort").toUpperCase();
        JSONObject depth1 = items.getJSONObject("depth1");
        boolean include = depth1.getString("status").equalsIgnoreCase("INCLUDE");
        Set<String> ids = new HashSet<String>();
        JSONArray idArray = depth1.getJSONArray("items");
        for (int i = 0; i < idArray.length(); i++) {
            ids.add(idArray.getString(i));
        }
        // IMAGE maps to images and CLIP to videos; every other view, such as SONG, ALBUM, ARTIST
        // or GENRE, maps to audio.
        String kind = view.equalsIgnoreCase("IMAGE") ? "image/" : view.equalsIgnoreCase("CLIP") ? "video/" : "audio/";
        logger.info("Local playlist for " + peerId + " at " + localAddr + ": " + view + ", " + sort);

        ArrayList<File> files = new ArrayList<File>();
        for (File file : link.util.e.a_2.a().r()) {
            String mime = link.util.system.l.a(file.getName());
            // For INCLUDE a file is kept when its id is listed, and for EXCLUDE when it is not,
            // because contains must equal include.
            if (mime != null && mime.startsWith(kind) && ids.contains(id(file)) == include) {
                files.add(file);
            }
        }
        // Title order is the default, so the album, artist, genre and time sorts fall back to it.
        Comparator<File> order = Comparator.comparing(file -> title(file).toLowerCase());
        if (sort.equals("RECENT") || sort.equals("DESC_DATE") || sort.equals("OLD") || sort.equals("ASC_DATE")) {
            order = Comparator.comparingLong(File::lastModified);
        } else if (sort.endsWith("_SIZE")) {
            order = Comparator.comparingLong(File::length);
        }
        // Reversal makes RECENT newest first and makes ZTOA and every DESC sort descending, while
        // OLD and ASC_DATE stay oldest first.
        if (sort.equals("ZTOA") || sort.startsWith("DESC") || sort.equals("RECENT")) {
            order = order.reversed();
        }
        files.sort(order);

        ArrayList<n> playList = new ArrayList<n>();
        for (File file : files) {
            n item = new n();
            item.j(file.getPath());
            String mime = item.a(pcloud.b.m.e.url(id(file)), d.a);
            item.d(mime);
            item.i(title(file));
            item.c(String.valueOf(file.length()));
            item.a(file.lastModified());
            item.a(kind.equals("image/") ? m.b : kind.equals("video/") ? m.d : m.c);
            playList.add(item);
        }
        return playList;
    }

    /** True when the device's host is in the same IPv4 /24 as this address. */
    public boolean f(String device) {
        String host = device.split(":")[0];
        return host.contains(".") && localAddr.contains(".")
                && host.substring(0, host.lastIndexOf('.')).equals(localAddr.substring(0, localAddr.lastIndexOf('.')));
    }

    /** The file's name without its extension. */
    private static String title(File file) {
        String name = file.getName();
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private static String id(File file) {
        // The URL-safe alphabet without padding keeps the id usable as a URL path segment.
        return Base64.encodeBase64URLSafeString(file.getPath().getBytes(StandardCharsets.UTF_8));
    }
}
