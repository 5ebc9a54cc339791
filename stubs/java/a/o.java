/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * the control point's search for devices. Each search re-reads the file.
 */
package a;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.ControlPoint;
import standin.Network;

public class o {
    private static final Map<String, e_2> SERVERS = new LinkedHashMap<>();
    private static final Map<String, e_2> RENDERERS = new LinkedHashMap<>();

    /**
     * Every server (servers true) or renderer listed in the file, offline ones included, in file
     * order. A device already known keeps its object; devices no longer listed are dropped.
     */
    public static synchronized ArrayList<e_2> a(boolean servers) {
        Map<String, e_2> known = servers ? SERVERS : RENDERERS;
        Map<String, e_2> now = new LinkedHashMap<>();
        JSONArray list = Network.load().optJSONArray(servers ? "servers" : "renderers");
        for (int k = 0; list != null && k < list.length(); k++) {
            JSONObject entry = list.optJSONObject(k);
            String udn = entry == null ? "" : entry.optString("udn", "");
            if (udn.isEmpty() || now.containsKey(udn)) {
                continue;
            }
            e_2 device = known.get(udn);
            if (device == null) {
                device = servers ? new a.a.a.c()
                        : entry.optBoolean("vendor", false) ? new a.a.a.a_2() : new a.f.a_2();
                ControlPoint.State state = ControlPoint.of(device);
                state.volume = Math.max(0, Math.min(100, entry.optInt("volume", 50)));
            }
            ControlPoint.of(device).desc = entry;
            now.put(udn, device);
        }
        known.clear();
        known.putAll(now);
        return new ArrayList<>(now.values());
    }
}
