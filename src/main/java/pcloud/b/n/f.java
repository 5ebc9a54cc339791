/*
 * Keeps download sessions as JSON objects in an insertion-ordered map keyed by session id. The map
 * is loaded lazily from downloads.json on first use and rewritten in full after each create, item
 * update or delete. Every public method is synchronized on the class, and that lock is what guards
 * the shared static map and the file. Lookups are filtered by owner, so a session is returned or
 * deleted only for the user stored in it.
 */
package pcloud.b.n;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 다운로드 세션. 메모리에 두고 데이터 폴더(pcloud.data)의 downloads.json 에 저장한다.
 * 파일은 처음 쓸 때 읽는다.
 */
public class f {
    private static Logger logger = LoggerFactory.getLogger(f.class);
    private static Map<String, JSONObject> sessions;

    /**
     * When pcloud.data is unset, the data folder defaults to .pcloud under the user's home.
     */
    private static File file() {
        return new File(System.getProperty("pcloud.data", System.getProperty("user.home") + File.separator + ".pcloud"),
                "downloads.json");
    }

    private static Map<String, JSONObject> all() {
        if (sessions == null) {
            sessions = new LinkedHashMap<String, JSONObject>();
            File file = file();
            if (file.exists()) {
                // A read or parse error is logged and stops the load, keeping any sessions already
                // read. The map stays non-null, so the file is not read again.
                try {
                    JSONArray saved = new JSONArray(Files.readString(file.toPath()));
                    for (int i = 0; i < saved.length(); i++) {
                        JSONObject s = saved.getJSONObject(i);
                        // 프로그램이 멈출 때 진행 중이던 세션은 네트워크 중단으로 본다
                        if (s.optString("status").equals("RUNNING") || s.optString("status").equals("READY")) {
                            s.put("status", "STOPPED").put("stopReason", "NETWORK").put("stopReasonCode", "-708334");
                        }
                        sessions.put(s.getString("sessionId"), s);
                    }
                } catch (IOException | JSONException e) {
                    logger.error("Cannot read " + file + ": " + e.getMessage(), e);
                }
            }
        }
        return sessions;
    }

    private static void save() {
        File file = file();
        try {
            // Creating the parent folders lets the first save work before the data folder exists.
            // The array is written indented by two spaces.
            file.getParentFile().mkdirs();
            Files.writeString(file.toPath(), new JSONArray(all().values()).toString(2));
        } catch (IOException e) {
            logger.error("Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    /** 새 세션 (상태 READY) 을 만들고 id 를 돌려준다. */
    public static synchronized String a(String user, String a1, String sourceId, String targetId, String device, String sName,
            String tName, int kind, String type) {
        // type must not be null, because it is upper-cased; null names are stored as empty
        // strings.
        String id = UUID.randomUUID().toString();
        JSONObject s = new JSONObject();
        s.put("sessionId", id).put("user", user).put("sourceId", sourceId).put("targetId", targetId).put("device", device)
                .put("sName", Objects.toString(sName, "")).put("tName", Objects.toString(tName, "")).put("kind", kind)
                .put("type", type.toUpperCase()).put("status", "READY").put("stopReason", "").put("stopReasonCode", "")
                .put("totalCount", 0).put("doneCount", 0).put("totalSize", 0L).put("doneSize", 0L)
                .put("items", new JSONArray());
        all().put(id, s);
        save();
        return id;
    }

    /** 세션에 받을 항목들을 넣는다. */
    public static synchronized void a(String id, JSONArray items, String user) {
        JSONObject s = a(id, user);
        if (s == null) {
            return;
        }
        // Example: item sizes of 100, none and 250 give totalCount 3 and totalSize 350, since a
        // missing size counts as 0. The caller's array is changed in place and then stored.
        long size = 0L;
        for (int i = 0; i < items.length(); i++) {
            // done 을 미리 넣어 두면 받는 동안 키가 늘지 않는다
            items.getJSONObject(i).put("done", false);
            size += items.getJSONObject(i).optLong("size");
        }
        s.put("items", items).put("totalCount", items.length()).put("totalSize", size);
        save();
    }

    /** 살아 있는 세션 객체, 모르는 id 이거나 다른 사용자의 것이면 null. */
    public static synchronized JSONObject a(String id, String user) {
        JSONObject s = all().get(id);
        // A null user never matches, because optString gives an empty string rather than null. The
        // returned object is the live one, so changes to it reach the file only at the next save.
        return s != null && s.optString("user").equals(user) ? s : null;
    }

    /** 모든 세션을 파일에 쓴다. */
    public static synchronized void e(String id, String user) {
        save();
    }

    /** 세션을 지운다. */
    public static synchronized boolean c(String id, String user) {
        if (a(id, user) == null) {
            return false;
        }
        all().remove(id);
        save();
        return true;
    }

    /** 모든 세션 (pcloud.b.c.w 가 센다). */
    public static synchronized List<JSONObject> b() {
        // The list is a snapshot, but its objects are the live sessions.
        return new ArrayList<JSONObject>(all().values());
    }
}
