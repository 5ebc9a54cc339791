package pcloud.b.d;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request and machine helpers: the caller's address, the popup mode, this machine's LAN address
 * and the count of running streams.
 */
public class a_2 {
    private static Logger logger = LoggerFactory.getLogger(a_2.class);
    private static volatile boolean popupMode;
    private static final AtomicInteger streams = new AtomicInteger();

    /** The caller's address, also used as the user id. */
    public static String a(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public static void b(boolean mode) {
        popupMode = mode;
    }

    public static boolean g() {
        return popupMode;
    }

    /** The first up, non-loopback IPv4 address of this machine; 127.0.0.1 when none. */
    public static String j() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return "127.0.0.1";
    }

    /** A stream starts. */
    public static void y() {
        logger.debug("streams: " + streams.incrementAndGet());
    }

    /** A stream ends. */
    public static void z() {
        logger.debug("streams: " + streams.decrementAndGet());
    }
}
