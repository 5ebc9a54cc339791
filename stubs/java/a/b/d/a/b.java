/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * ContentDirectory Search and Browse, done on the server's objects as the file lists them.
 */
package a.b.d.a;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import a.b.c_2;
import a.q;
import standin.ControlPoint;

/**
 * Answers Browse and Search from the server's entry kept in ControlPoint state. An offline server
 * gives an empty page whose updateId holds failure text. Otherwise objects are indexed by id,
 * where the first of any duplicate id wins, and under each distinct parent. The target must exist
 * or error 701 follows. Matches are the target (flag a), its children (flag b), or the criteria
 * applied over a pre-order walk. They are then stably sorted and cut to start..start+count, where
 * a count of 0 or less means all. Bookmarks set through X_SetBookmark override the file's values.
 */
public class b {
    /** Search: the object and all its descendants (each once) that match the criteria. */
    public static c_2 a(a.g.b server, String objectId, String criteria, String filter, int start, int count,
            String sort) throws q {
        return answer(server, objectId, criteria, null, start, count, sort);
    }

    /** Browse: flag a gives the object itself, flag b its direct children. */
    public static c_2 a(a.g.b server, String objectId, a.g.a_2 flag, String filter, int start, int count,
            String sort) throws q {
        return answer(server, objectId, null, flag, start, count, sort);
    }

    private static c_2 answer(a.g.b server, String objectId, String criteria, a.g.a_2 flag, int start, int count,
            String sort) throws q {
        if (server == null) {
            throw q.a(501, "Action Failed: no media server");
        }
        ControlPoint.State state = ControlPoint.of(server);
        JSONObject desc = state.desc;
        if (desc.optBoolean("offline", false)) {
            return new c_2(new ArrayList<>(), 0, "[SOAPException] " + server.d() + ": Message send failed");
        }
        // Index the objects: id -> object, parent id -> direct children (file order).
        Map<String, JSONObject> byId = new LinkedHashMap<>();
        Map<String, List<JSONObject>> children = new LinkedHashMap<>();
        JSONArray objects = desc.optJSONArray("objects");
        for (int k = 0; objects != null && k < objects.length(); k++) {
            JSONObject o = objects.optJSONObject(k);
            if (o == null || byId.putIfAbsent(o.optString("id", ""), o) != null) {
                continue;
            }
            JSONArray parents = o.optJSONArray("parents");
            Set<String> seen = new HashSet<>();
            for (int p = 0; parents != null && p < parents.length(); p++) {
                if (seen.add(parents.optString(p, ""))) {
                    children.computeIfAbsent(parents.optString(p, ""), x -> new ArrayList<>()).add(o);
                }
            }
        }
        JSONObject target = objectId == null ? null : byId.get(objectId);
        if (target == null) {
            throw q.a(701, "No such object: " + objectId);
        }
        List<JSONObject> found = new ArrayList<>();
        if (flag == a.g.a_2.a) {
            found.add(target);
        } else if (flag == a.g.a_2.b) {
            found.addAll(children.getOrDefault(objectId, List.of()));
        } else {
            Predicate<JSONObject> test = Criteria.parse(criteria);
            List<JSONObject> scope = new ArrayList<>();
            walk(target, children, new HashSet<>(), scope);
            for (JSONObject o : scope) {
                if (test.test(o)) {
                    found.add(o);
                }
            }
        }
        Comparator<JSONObject> order = order(sort);
        if (order != null) {
            found.sort(order); // List.sort is stable
        }
        int from = Math.min(Math.max(start, 0), found.size());
        int to = count <= 0 ? found.size() : (int) Math.min((long) from + count, found.size());
        ArrayList<a.d.c> page = new ArrayList<>();
        for (JSONObject o : found.subList(from, to)) {
            String id = o.optString("id", "");
            long bookmark = state.bookmarks.getOrDefault(id, o.optLong("bookmark", 0L));
            page.add(new a.d.c(o, children.getOrDefault(id, List.of()).size(), bookmark));
        }
        return new c_2(page, found.size(), desc.optString("updateId", ""));
    }

    /** Pre-order walk of o and its descendants, each object once (an object may have several parents). */
    private static void walk(JSONObject o, Map<String, List<JSONObject>> children, Set<String> seen,
            List<JSONObject> out) {
        String id = o.optString("id", "");
        if (!seen.add(id)) {
            return;
        }
        out.add(o);
        for (JSONObject child : children.getOrDefault(id, List.of())) {
            walk(child, children, seen, out);
        }
    }

    /**
     * Sort: "+key"/"-key", comma separated; res@size and res@duration as numbers, others as
     * case-insensitive text. A key it does not know leaves the order alone. Null for no sort.
     */
    private static Comparator<JSONObject> order(String sort) {
        Comparator<JSONObject> order = null;
        for (String part : sort == null ? new String[0] : sort.split(",")) {
            String key = part.trim();
            boolean descending = key.startsWith("-");
            if (descending || key.startsWith("+")) {
                key = key.substring(1).trim();
            }
            if (key.isEmpty() || Criteria.prop(new JSONObject(), key) == null) {
                continue;
            }
            String name = key;
            Comparator<JSONObject> one = name.equals("res@size") || name.equals("res@duration")
                    ? Comparator.comparingLong(o -> number(Criteria.prop(o, name)))
                    : Comparator.comparing(o -> Criteria.prop(o, name), String.CASE_INSENSITIVE_ORDER);
            if (descending) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        return order;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
