/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a device found on the network (a server or a renderer entry of the file).
 */
package a;

import java.net.InetAddress;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.ControlPoint;

public abstract class e_2 {
    private JSONObject desc() {
        return ControlPoint.of(this).desc;
    }

    /** The device's address (file key ip; a ":port" is dropped); 0.0.0.0 when missing or unresolvable. */
    public InetAddress b() {
        String ip = desc().optString("ip", "");
        if (b_2.e(ip) && ip.indexOf(':') > 0) {
            ip = ip.substring(0, ip.indexOf(':'));
        }
        try {
            if (!ip.isEmpty()) {
                return InetAddress.getByName(ip);
            }
        } catch (Exception ignored) {
            // falls through to the unspecified address
        }
        try {
            return InetAddress.getByAddress(new byte[4]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String c() {
        return desc().optString("udn", "");
    }

    public String d() {
        return desc().optString("name", "");
    }

    /** Icons: the file's icons as URL strings (an object entry gives its "url"). */
    public ArrayList<i> e() {
        ArrayList<i> icons = new ArrayList<>();
        JSONArray arr = desc().optJSONArray("icons");
        for (int k = 0; arr != null && k < arr.length(); k++) {
            JSONObject asObj = arr.optJSONObject(k);
            i icon = new i();
            icon.a = asObj != null ? asObj.optString("url", "") : arr.optString(k, "");
            icons.add(icon);
        }
        return icons;
    }
}
