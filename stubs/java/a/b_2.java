/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * small helpers of the library.
 */
package a;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class b_2 {
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})(?::(\\d{1,5}))?");

    /** This program's error string for a UPnP code: "-61" + the code as 4 hex digits (701 -> "-6102BD"). */
    public static String a(int code, String cmd) {
        return String.format("-61%04X", code);
    }

    /** True when s is an IPv4 address, optionally followed by ":port". */
    public static boolean e(String s) {
        if (s == null) {
            return false;
        }
        Matcher m = IPV4.matcher(s.trim());
        if (!m.matches()) {
            return false;
        }
        for (int k = 1; k <= 4; k++) {
            if (Integer.parseInt(m.group(k)) > 255) {
                return false;
            }
        }
        return m.group(5) == null || Integer.parseInt(m.group(5)) <= 65535;
    }
}
