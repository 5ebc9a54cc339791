/*
 * Decides whether a Windows user is in the local Administrators group by running "net localgroup
 * Administrators" and matching the output lines after the dashed separator. The class also exposes
 * a public map from user to admin flag.
 */
package link.util.system;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows 사용자의 관리자 여부.
 */
public class a_2 {
    private static Logger logger = LoggerFactory.getLogger(a_2.class);

    /** 사용자 -> 관리자 여부. */
    public static Map<String, Boolean> a = new HashMap<String, Boolean>();

    /** 사용자가 Administrators 그룹에 있으면 true; 실패하면 false. */
    public static boolean e(String user) {
        try {
            // Error output is merged into the same stream, so it is read along with the member
            // list. Lines before the separator cannot produce a match.
            Process process = new ProcessBuilder("net", "localgroup", "Administrators").redirectErrorStream(true).start();
            boolean members = false;
            boolean found = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                // Each trimmed member line matches either as a whole or after its last backslash,
                // ignoring case, so "DOMAIN\alice" matches "alice".
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("---")) {
                        members = true; // 구분선 다음 줄부터 구성원
                    } else if (members && (line.equalsIgnoreCase(user) || line.substring(line.lastIndexOf('\\') + 1).equalsIgnoreCase(user))) {
                        found = true;
                    }
                }
            }
            // The process is waited for only after all output has been read. The result depends on
            // the matched lines, not on the exit code.
            process.waitFor();
            return found;
        } catch (Exception e) {
            logger.error("net localgroup Administrators: {}", e.toString());
            // Any failure, such as a missing command or an I/O error, is reported as not an
            // administrator.
            return false;
        }
    }
}
