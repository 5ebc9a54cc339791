/*
 * Counts the download sessions of one type, given at creation, that share a source, target, status
 * and kind. It scans the session objects from f.b() and returns the count under the key CNT.
 */
package pcloud.b.c;

import java.util.Collections;

import org.json.JSONObject;

import pcloud.b.n.f;

/**
 * 한 종류(type)의 다운로드 세션 조회.
 */
public class w {
    private final String type;

    private w(String type) {
        this.type = type;
    }

    public static w a(String type) {
        return new w(type);
    }

    /** CNT: 같은 원본, 대상, 상태(action), 종류(option) 인 세션 수. */
    public z a(String sourceId, String targetId, String action, long option) {
        int count = 0;
        for (JSONObject s : f.b()) {
            // type is compared ignoring case and the other fields exactly. A missing field reads
            // as "" or 0, so an option of 0 also matches sessions with no kind.
            if (s.optString("type").equalsIgnoreCase(type) && s.optString("sourceId").equals(sourceId)
                    && s.optString("targetId").equals(targetId) && s.optString("status").equals(action)
                    && s.optLong("kind") == option) {
                count++;
            }
        }
        // The count is stored as decimal text, for example "3".
        return new z(Collections.singletonMap("CNT", String.valueOf(count)));
    }
}
