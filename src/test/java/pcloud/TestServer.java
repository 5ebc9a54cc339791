/*
 * Starts the program once per JVM and gives tests one way to call its HTTP API. start copies the
 * sample network file into a temporary data folder and picks two free ports. It passes these
 * through system properties, then starts the tray agent and the program. Later calls to start
 * return at once. call sends one request and collects status, headers and body, including error
 * bodies.
 */
package pcloud;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Starts the program once per test JVM, as standin.Host does, on free ports with a temporary data
 * folder and a copy of the sample network file, and calls it over HTTP.
 */
public final class TestServer {
    /**
     * API root prefixed to every path given to call, except paths starting with /contents.
     */
    public static final String API = "/api/pCloud/AllShare";
    public static Path data;
    public static Path network;
    public static int port;
    /**
     * Read and set only inside the synchronized start, so concurrent callers start the program
     * once.
     */
    private static boolean started;

    public static class Reply {
        public int status;
        public String body;
        public Map<String, List<String>> headers;
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        data = Files.createTempDirectory("pcloud-data");
        network = data.resolve("network.json");
        // Resolved against the working directory, so tests need to run from the project root.
        Files.copy(Paths.get("stubs/network.json"), network);
        port = freePort();
        int agentPort = freePort();
        // Set before the agent and the program start, so the values are in place while they come
        // up.
        System.setProperty("pcloud.port", String.valueOf(port));
        System.setProperty("pcloud.data", data.toString());
        System.setProperty("pcloud.network", network.toString());
        System.setProperty("pcloud.agentPort", String.valueOf(agentPort));
        standin.TrayAgent.start(agentPort);
        Main.start(port);
        started = true;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system choose a port; the socket closes on return so the program can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Calls the program: path below the API root when it starts with "/api" left out. */
    public static Reply call(String method, String path, String body) throws Exception {
        String full = path.startsWith("/contents") ? path : API + path;
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + full).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        reply.headers = connection.getHeaderFields();
        // getInputStream throws for codes of 400 and above, so error bodies come from the error
        // stream, which can be null when there is no body.
        InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        // A reply without a body, such as one to HEAD, gives an empty string.
        reply.body = bytes.toString(StandardCharsets.UTF_8);
        return reply;
    }
}
