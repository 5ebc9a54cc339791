/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a resource (res entry) of a content object.
 */
package a.d;

import org.json.JSONObject;

public class f {
    private final JSONObject res;

    public f(JSONObject res) {
        this.res = res == null ? new JSONObject() : res;
    }

    /** size in bytes as text ("" when missing). */
    public String a() { return res.optString("size", ""); }
    public String c() { return res.optString("protocolInfo", ""); }
    public String d() { return res.optString("uri", ""); }

    /** The MIME type: third ':'-separated field of protocolInfo ("" when it has none). */
    public String f() {
        String[] fields = c().split(":", -1);
        return fields.length > 2 ? fields[2] : "";
    }
    public String g() { return res.optString("resolution", ""); }
}
