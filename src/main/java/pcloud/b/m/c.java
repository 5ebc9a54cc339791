/*
 * Validates a device object's shape before it is played. The checks run in order and the first
 * failure returns its own code, so a caller can tell which field was at fault. mimeType is not
 * read.
 */
package pcloud.b.m;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Checks that a device object can be played.
 */
public class c {
    /**
     * View and sort values are upper-cased before matching, so "song" or "atoz" pass as well.
     */
    private static final List<String> VIEWS = Arrays.asList("IMAGE", "SONG", "ALBUM", "ARTIST", "GENRE", "CLIP");
    private static final List<String> SORTS = Arrays.asList("RECENT", "ASC_SIZE", "ATOZ", "OLD", "ZTOA", "DESC_SIZE", "ASC_DATE",
                    "DESC_DATE", "ASC_ALBUM", "DESC_ALBUM", "ASC_ARTIST", "DESC_ARTIST", "ASC_GENRE", "DESC_GENRE", "ASC_TIME", "DESC_TIME");

    /** "OK", or the code of the first check that fails. */
    public static String a(JSONObject deviceObject, String mimeType) {
        if (deviceObject.isNull("device") || deviceObject.isNull("items")) {
            return "-611334";
        }
        if (deviceObject.getString("device").isEmpty()) {
            return "-611335";
        }
        JSONObject items = deviceObject.getJSONObject("items");
        // Presence is tested before any value is read, so the value checks below run only on keys
        // that exist. isNull is true both for a missing key and for a JSON null.
        if (items.isNull("view") || items.isNull("sort") || items.isNull("depth1")) {
            return "-611336";
        }
        JSONObject depth1 = items.getJSONObject("depth1");
        if (depth1.isNull("status") || depth1.isNull("items")) {
            return "-611337";
        }
        if (!VIEWS.contains(items.getString("view").toUpperCase())) {
            return "-611338";
        }
        if (!SORTS.contains(items.getString("sort").toUpperCase())) {
            return "-611339";
        }
        String status = depth1.getString("status");
        if (!status.equalsIgnoreCase("INCLUDE") && !status.equalsIgnoreCase("EXCLUDE")) {
            return "-61133A";
        }
        return "OK";
    }
}
