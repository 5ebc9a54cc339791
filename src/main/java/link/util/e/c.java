/*
 * Holds a single reporter that writes each usage event as one info log line, joining its twelve
 * arguments with "|" in argument order.
 */
package link.util.e;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage reporter: one log line per use.
 */
public class c {
    private static Logger logger = LoggerFactory.getLogger(c.class);
    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    public void a(String source, String target, String category, String action, String protocol, String a1, String count,
                    String total, String a2, String entry, String a3, String a4) {
        // String.join writes a null argument as the text "null".
        logger.info(String.join("|", source, target, category, action, protocol, a1, count, total, a2, entry, a3, a4));
    }
}
