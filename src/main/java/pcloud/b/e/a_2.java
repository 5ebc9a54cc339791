/*
 * Thread that downloads a session's items over HTTP into a downloads folder under pcloud.data,
 * which defaults to ~/.pcloud. A static registry maps session ids to threads: callers register a
 * thread and later take it out to call a(). a() sets a stop flag and disconnects the live
 * connection, which breaks a blocking read. run loads the session through f.a, counts items
 * already done, then fetches each undone item in order. After every item and every status change
 * it updates the session JSON and saves it with f.e.
 */
package pcloud.b.e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.b.n.f;

/**
 * 다운로드 스레드: 세션의 항목들을 HTTP 로 받아 pcloud.data/downloads 에 저장한다.
 */
public class a_2 extends Thread {
    private static Logger logger = LoggerFactory.getLogger(a_2.class);
    /**
     * Guarded by the class monitor; run's finally block locks the same monitor.
     */
    private static final Map<String, a_2> running = new HashMap<String, a_2>();

    private final JSONObject params;
    private final String sessionId;
    private final boolean resume;
    private final String user;
    private volatile boolean stop;
    /**
     * Volatile so that a(), called from another thread, sees the connection currently in use.
     */
    private volatile HttpURLConnection connection;

    public a_2(JSONObject params, String sessionId, boolean resume, String user) {
        this.params = params;
        this.sessionId = sessionId;
        this.resume = resume;
        this.user = user;
    }

    /** 실행 중인 스레드를 등록한다. */
    public static synchronized void a(String id, a_2 t) {
        running.put(id, t);
    }

    /** 등록된 스레드를 빼서 돌려준다 (없으면 null). */
    public static synchronized a_2 a(String id) {
        return running.remove(id);
    }

    /** 멈추라고 한다: 받고 있던 연결도 끊는다. */
    public void a() {
        stop = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    @Override
    public void run() {
        // The session is loaded before the try, so the catch block can record the stop on it. When
        // it is null, run returns and the finally block still unregisters the thread.
        JSONObject s = f.a(sessionId, user);
        try {
            if (s == null) {
                return;
            }
            JSONArray stored = s.getJSONArray("items");
            // On resume the stored items are walked directly. Otherwise the request's items are
            // walked, each mapped to its matching stored entry so that done marks land in the
            // session.
            JSONArray items = resume ? stored : params.getJSONArray("items");
            File dir = new File(System.getProperty("pcloud.data", System.getProperty("user.home") + File.separator + ".pcloud"),
                    "downloads");
            dir.mkdirs();
            int doneCount = 0;
            long doneSize = 0L;
            // Starts the totals from what is already done. For example, with three stored items of
            // which two are done with sizes 100 and 200, doneCount is 2 and doneSize is 300 before
            // any fetch.
            for (int i = 0; i < stored.length(); i++) {
                if (stored.getJSONObject(i).optBoolean("done")) {
                    doneCount++;
                    doneSize += stored.getJSONObject(i).optLong("size");
                }
            }
            s.put("doneCount", doneCount).put("doneSize", doneSize);
            status(s, "RUNNING", "", "");
            // stop is checked before each item, so a stop between items ends the session as
            // STOPPED/USER.
            for (int i = 0; i < items.length() && !stop; i++) {
                JSONObject item = resume ? items.getJSONObject(i) : stored(stored, items.getJSONObject(i));
                if (item.optBoolean("done")) {
                    continue;
                }
                // done is set only after fetch returns, so a failed item is fetched again on
                // resume and its partial file is overwritten.
                doneSize += fetch(item, new File(dir, fileName(item)), s, doneSize);
                item.put("done", true);
                s.put("doneCount", ++doneCount).put("doneSize", doneSize);
                // The session is saved after each finished item, so a crash loses at most the item
                // in progress.
                f.e(sessionId, user);
            }
            status(s, stop ? "STOPPED" : "COMPLETED", stop ? "USER" : "", "");
        } catch (Exception e) {
            // When a() caused the failure, through the disconnect or the "stopped" check, the stop
            // is recorded as USER rather than NETWORK.
            if (stop) {
                status(s, "STOPPED", "USER", "");
            } else {
                logger.error("Download " + sessionId + " failed: " + e.getMessage());
                status(s, "STOPPED", "NETWORK", "-708334");
            }
        } finally {
            synchronized (a_2.class) {
                // The thread removes itself only while the registry still maps this id to it, so a
                // newer thread registered under the same id stays registered.
                if (running.get(sessionId) == this) {
                    running.remove(sessionId);
                }
            }
        }
    }

    private void status(JSONObject s, String status, String reason, String code) {
        // Status, reason and code are written together and then saved.
        s.put("status", status).put("stopReason", reason).put("stopReasonCode", code);
        f.e(sessionId, user);
        logger.info("Download " + sessionId + ": " + status + " " + reason);
    }

    /** 세션에 저장된 항목 가운데 아직 받지 않은, 같은 내용의 항목 (없으면 그 항목 자체). */
    private static JSONObject stored(JSONArray stored, JSONObject item) {
        for (int i = 0; i < stored.length(); i++) {
            // A copy without "done" is compared, so an item matches its stored entry however the
            // flag is set. Only entries not yet done are returned, and the first such match wins.
            // If nothing matches, the item itself is used, and its done mark is not part of the
            // session.
            JSONObject copy = new JSONObject(stored.getJSONObject(i).toString());
            copy.remove("done");
            if (!stored.getJSONObject(i).optBoolean("done") && copy.similar(item)) {
                return stored.getJSONObject(i);
            }
        }
        return item;
    }

    private static String fileName(JSONObject item) {
        String name = item.optString("fileName");
        if (name.isEmpty()) {
            String ext = link.util.system.l.c(item.optString("mimeType"));
            name = item.optString("title") + (ext.isEmpty() ? "" : "." + ext);
        }
        // Without a fileName, the name is the title plus an extension from mimeType: "Song" with
        // audio/mpeg gives "Song.mp3". Slashes become underscores, so "a/b.mp3" gives "a_b.mp3"
        // inside the downloads folder.
        return name.replaceAll("[/\\\\]", "_");
    }

    /** 한 항목을 받아 파일에 쓰고 받은 바이트 수를 돌려준다. */
    private long fetch(JSONObject item, File file, JSONObject s, long base) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(item.optString("uri")).openConnection();
        // The connection is published before the request is made, so a() can disconnect it.
        connection = c;
        try {
            // This check covers an a() that ran just before the connection was published and so
            // found nothing to disconnect.
            if (stop) {
                throw new IOException("stopped");
            }
            int code = c.getResponseCode();
            // A non-2xx status throws, which ends the session as STOPPED/NETWORK unless a stop was
            // requested.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + item.optString("uri"));
            }
            long n = 0L;
            byte[] buffer = new byte[65536];
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int r; (r = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, r);
                    n += r;
                    // Progress is updated in memory for each buffer, but it is saved only when the
                    // item or the session ends.
                    s.put("doneSize", base + n);
                }
            }
            if (stop) {
                throw new IOException("stopped");
            }
            // For example, a Content-Length of 1000 with 600 bytes received throws. An unknown
            // length of -1 never triggers this.
            if (n < c.getContentLengthLong()) {
                throw new IOException("Got " + n + " of " + c.getContentLengthLong() + " bytes of " + item.optString("uri"));
            }
            return n;
        } finally {
            // The field is cleared before the disconnect, so a later a() does not touch a finished
            // connection.
            connection = null;
            c.disconnect();
        }
    }
}
