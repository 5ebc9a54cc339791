/*
 * Stand-in for the tray agent: listens on 127.0.0.1:port and answers JSON lines {"command":..,"type":..},
 * one answer line each: WIN_USER_INFO gives the OS user, anything else {"result":"ERROR"}.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrayAgent {
    private static Logger logger = LoggerFactory.getLogger(TrayAgent.class);

    private TrayAgent() {
    }

    /** Binds now, then accepts connections in a daemon thread; a failure to bind is logged. */
    public static void start(int port) {
        ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            logger.error("tray agent stand-in cannot listen on {}: {}", port, e.toString());
            return;
        }
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    logger.error("tray agent stand-in: {}", e.toString());
                    return;
                }
            }
        });
        logger.info("tray agent stand-in on 127.0.0.1:{}", port);
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work, "tray-agent");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket) {
        try (socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                JSONObject answer = new JSONObject().put("result", "ERROR");
                try {
                    if ("WIN_USER_INFO".equals(new JSONObject(line).optString("command"))) {
                        answer.put("result", "OK").put("userName", System.getProperty("user.name"));
                    }
                } catch (JSONException e) {
                    // not a command: answered as ERROR
                }
                out.write(answer + "\n");
                out.flush();
            }
        } catch (IOException e) {
            logger.debug("tray agent stand-in connection: {}", e.toString());
        }
    }
}
