/*
 * Lookup result over a key-to-value map; a returns null for a key that is not present.
 */
package pcloud.b.c;

import java.util.Map;

/**
 * 조회 결과 (키 -> 값).
 */
public class z {
    private final Map<String, String> values;

    z(Map<String, String> values) {
        this.values = values;
    }

    public String a(String key) {
        return values.get(key);
    }
}
