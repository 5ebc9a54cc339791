package pcloud.f.a.a;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP client for requests to another instance of this program.
 */
@SuppressWarnings("deprecation")
public class a_2 extends DefaultHttpClient {

    /** http://targetHost (with the default port 16720 when it names none) + path. */
    public static String a(String targetHost, String sourceAddr, String body, String path) {
        return "http://" + targetHost + (targetHost.contains(":") ? "" : ":16720") + path;
    }
}
