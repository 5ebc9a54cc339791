/*
 * Sends one JSON line holding a command and a type to an agent on a local TCP port, and reads one
 * line back as a JSON object. The socket, reader and writer are static and shared by every caller.
 * Both methods synchronize on the class, so only one exchange uses the connection at a time. a
 * connects through c when there is no socket, and after a failed or empty answer it reconnects
 * once before returning null.
 */
package link.util.a;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 트레이 에이전트 클라이언트: localhost 의 에이전트에 JSON 한 줄을 보내고 답 한 줄을 받는다.
 */
public class a_2 {
    private static Logger logger = LoggerFactory.getLogger(a_2.class);
    private static Socket socket;
    private static BufferedReader in;
    private static Writer out;

    /** 에이전트에 (다시) 연결한다; 실패는 로그만 남긴다. */
    public static synchronized void c() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            logger.debug("tray agent close: {}", e.toString());
        }
        socket = null;
        int port = Integer.getInteger("pcloud.agentPort", 16730);
        try {
            Socket s = new Socket("127.0.0.1", port);
            // A silent agent makes readLine throw after 5 seconds; a catches that and moves to its
            // reconnect attempt.
            s.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            // socket is set only after both streams exist, so a non-null socket means in and out
            // belong to it.
            socket = s;
        } catch (Exception e) {
            logger.error("tray agent connect (port {}): {}", port, e.toString());
        }
    }

    /** 명령을 보내고 답을 돌려준다; 에이전트가 없거나 답이 없으면 null (한 번 다시 연결해 본다). */
    public static synchronized JSONObject a(String command, String type) {
        String line = new JSONObject().put("command", command).put("type", type).toString();
        // The first attempt reuses the open connection and the second forces c(). For example, if
        // the agent restarted, the first write or read fails or returns null, and the second
        // attempt talks to the new agent.
        for (int attempt = 0; attempt < 2; attempt++) {
            if (attempt > 0 || socket == null) {
                c();
            }
            if (socket == null) {
                return null;
            }
            try {
                // The newline ends the request, in the same way readLine treats one line as the
                // whole answer.
                out.write(line + "\n");
                out.flush();
                String answer = in.readLine();
                if (answer != null) {
                    return new JSONObject(answer);
                }
            } catch (Exception e) {
                logger.warn("tray agent {}: {}", command, e.toString());
            }
        }
        return null;
    }
}
