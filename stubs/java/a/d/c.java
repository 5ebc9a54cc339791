/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a content object of a media server (an entry of the server's objects).
 */
package a.d;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class c {
    private final JSONObject obj;
    private final int children;
    private final long bookmark;
    private final ArrayList<f> res = new ArrayList<>();
    private final h albumArt = new h();
    private final h artist = new h();

    /** children: number of direct children; bookmark: seconds as the server holds them now. */
    public c(JSONObject obj, int children, long bookmark) {
        this.obj = obj;
        this.children = children;
        this.bookmark = bookmark;
        JSONArray arr = obj.optJSONArray("res");
        for (int k = 0; arr != null && k < arr.length(); k++) {
            if (arr.optJSONObject(k) != null) {
                res.add(new f(arr.optJSONObject(k)));
            }
        }
        albumArt.a = s("albumArt");
        artist.a = s("artist");
    }

    private String s(String key) {
        return obj.optString(key, "");
    }

    public String a() { return s("id"); }

    /** First parent; "-1" for the root. */
    public String b() {
        JSONArray parents = obj.optJSONArray("parents");
        return parents != null && parents.length() > 0 ? parents.optString(0, "") : "-1";
    }
    public String d() { return s("title"); }
    public h e() { return albumArt; }
    public String f() { return s("date"); }
    public String g() { return s("album"); }
    public String h() { return s("composer"); }
    public String i() { return s("created"); }
    public String j() { return s("genre"); }
    public String k() { return s("modified"); }
    public h l() { return artist; }

    /** Bookmark seconds. */
    public long m() { return bookmark; }
    public e o() { return s("class").startsWith("object.container") ? e.a : e.b; }

    /** Duration in seconds. */
    public int p() { return obj.optInt("duration", 0); }

    /** Number of direct children. */
    public int q() { return children; }
    public ArrayList<f> r() { return res; }
    public String s() { return s("captionSmi"); }
    public String t() { return s("caption"); }
    public String u() { return s("captionType"); }

    /** First resource, null when none. */
    public f v() { return res.isEmpty() ? null : res.get(0); }

    /** First resource whose protocolInfo holds JPEG_TN, else null. */
    public f w() {
        for (f r : res) {
            if (r.c().contains("JPEG_TN")) {
                return r;
            }
        }
        return null;
    }

    /** protocolInfo of the first resource ("" when none). */
    public static String a(c item) {
        f first = item == null ? null : item.v();
        return first == null ? "" : first.c();
    }
}
