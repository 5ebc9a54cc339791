/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a media server (every server is created as its subclass a.a.a.c).
 */
package a.g;

import java.util.Arrays;
import java.util.List;

import a.e_2;
import standin.ControlPoint;

public class b extends e_2 {
    /**
     * True when every key of the sort string ("+key" or "-key", comma separated) is in the
     * server's sortCaps; an empty sort is true.
     */
    public boolean l(String sort) {
        if (sort == null || sort.trim().isEmpty()) {
            return true;
        }
        List<String> caps = Arrays.asList(ControlPoint.of(this).desc.optString("sortCaps", "").split("\\s*,\\s*"));
        for (String part : sort.split(",")) {
            String key = part.trim();
            if (key.startsWith("+") || key.startsWith("-")) {
                key = key.substring(1).trim();
            }
            if (!key.isEmpty() && !caps.contains(key)) {
                return false;
            }
        }
        return true;
    }
}
