/*
 * Stand-in: the home network. Reads the network file (system property pcloud.network, default
 * stubs/network.json) that lists the media servers, renderers and clients the stand-ins serve.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public final class Network {
    private Network() {
    }

    /** The network file as it is now; an unreadable file reads as an empty network. */
    public static JSONObject load() {
        try {
            String path = System.getProperty("pcloud.network", "stubs/network.json");
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
