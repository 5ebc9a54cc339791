/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * vendor ContentDirectory actions (X_SetBookmark). Bookmarks are kept on the server object for
 * its life; later Browse/Search answers report them in a.d.c.m().
 */
package a.e.a.a.a;

import org.json.JSONArray;
import org.json.JSONObject;

import a.q;
import standin.ControlPoint;

public class a_2 {
    /** True when the server's actions list holds the action. */
    public static boolean a(a.g.b server, String action) {
        if (server == null) {
            return false;
        }
        JSONArray actions = ControlPoint.of(server).desc.optJSONArray("actions");
        for (int k = 0; actions != null && k < actions.length(); k++) {
            if (actions.optString(k, "").equals(action)) {
                return true;
            }
        }
        return false;
    }

    /** X_SetBookmark: stores seconds as the object's bookmark; q 701 for an unknown object. */
    public static void a(a.g.b server, int instance, int reserved, String objectId, int seconds) throws q {
        if (server == null) {
            throw q.a(501, "Action Failed: no media server");
        }
        ControlPoint.State s = ControlPoint.of(server);
        JSONArray objects = s.desc.optJSONArray("objects");
        for (int k = 0; objects != null && k < objects.length(); k++) {
            JSONObject o = objects.optJSONObject(k);
            if (o != null && o.optString("id", "").equals(objectId)) {
                s.bookmarks.put(objectId, (long) seconds);
                return;
            }
        }
        throw q.a(701, "No such object: " + objectId);
    }
}
