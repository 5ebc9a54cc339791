/*
 * Stand-in for the UPnP control-point library (packages a.*), working on the network file
 * (standin.Network): what the control point holds per device object. A device found by a.o keeps
 * its object while its udn stays listed, and with it this state: the device's latest entry of the
 * network file, a server's bookmarks, a renderer's transport. Kept apart so the a.* classes carry
 * only the library's own members.
 */
package standin;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ControlPoint {
    /** Keyed by device object (identity: devices do not override equals); dropped devices go with GC. */
    private static final Map<Object, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private ControlPoint() {
    }

    /** The state of one device object, created empty on first use. */
    public static State of(Object device) {
        return STATES.computeIfAbsent(device, k -> new State());
    }

    public static final class State {
        /** The device's entry in the network file, as of the last search that listed it. */
        public volatile JSONObject desc = new JSONObject();
        /** Server: object id -> bookmark seconds set through X_SetBookmark. */
        public final Map<String, Long> bookmarks = new ConcurrentHashMap<>();
        /** Renderer transport (guarded by this State). uri null = no media. */
        public String uri;
        public String mime = "";
        public int duration;
        public String transport = "NO_MEDIA_PRESENT";
        public String stoppedReason = "";
        public long positionMs;
        public long playingSince;
        public int volume = 50;
        public boolean mute;
    }
}
