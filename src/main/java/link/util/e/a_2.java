/*
 * Holds a single process-wide instance of this PC's media server state: the connected clients and
 * whether each is allowed, a visible flag, a host-derived name, a random id, and the shared
 * folders with the media files found in them. Every method that touches mutable state synchronizes
 * on the instance. Adding, removing or clearing folders, and g, start a background scan that walks
 * all folders and replaces the media list. A generation counter keeps only the most recently
 * started scan's result, and a running counter drives the SCANNING/READY status.
 */
package link.util.e;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sec.allshare.ERROR;
import com.sec.allshare.local.ClientInfo;

/**
 * 이 PC 의 미디어 서버 관리자: 접속한 클라이언트, 공개 모드, 공유 폴더와 그 미디어 파일 목록.
 */
public class a_2 {
    private static Logger logger = LoggerFactory.getLogger(a_2.class);
    private static final a_2 INSTANCE = new a_2();

    /**
     * Generated once per process start; o returns it with a "uuid:" prefix.
     */
    private final String id = UUID.randomUUID().toString();
    private final ArrayList<String> folders = new ArrayList<String>();
    private ArrayList<ClientInfo> clients;
    private ArrayList<File> media = new ArrayList<File>();
    private boolean visible = true;
    private String name;
    private int running;
    private int generation;

    public static a_2 a() {
        return INSTANCE;
    }

    /** 클라이언트 목록 (처음 쓸 때 SDK 에서 한 번 읽는다). */
    private synchronized ArrayList<ClientInfo> clients() {
        if (clients == null) {
            // Read from ClientInfo.connected() only while the field is null. Removals in c and i
            // change this cached list in place, and i clears it without nulling it, so the list is
            // not read again.
            clients = ClientInfo.connected();
        }
        return clients;
    }

    private synchronized ClientInfo client(String mac) {
        for (ClientInfo client : clients()) {
            // The MAC is compared ignoring case, so "AA:BB" finds a client reporting "aa:bb"; the
            // first match wins.
            if (client.getMAC().equalsIgnoreCase(mac)) {
                return client;
            }
        }
        return null;
    }

    public synchronized ArrayList<ClientInfo> g() {
        // Returns a copy of the list, so callers can iterate without holding the lock, but the
        // ClientInfo objects in it are shared.
        return new ArrayList<ClientInfo>(clients());
    }

    /** 허용된 클라이언트 수. */
    public synchronized int l() {
        int count = 0;
        for (ClientInfo client : clients()) {
            if (client.isAllowed()) {
                count++;
            }
        }
        return count;
    }

    /** 허용: 그 MAC 의 클라이언트가 없으면 FAIL. */
    public synchronized ERROR a(String mac) {
        ClientInfo client = client(mac);
        if (client == null) {
            return ERROR.FAIL;
        }
        client.setAllowed(true);
        return ERROR.SUCCESS;
    }

    public synchronized void b(String mac) {
        ClientInfo client = client(mac);
        if (client != null) {
            client.setAllowed(false);
        }
    }

    public synchronized void h() {
        for (ClientInfo client : clients()) {
            client.setAllowed(false);
        }
    }

    public synchronized void c(String mac) {
        // Removes every client with that MAC, ignoring case, not just the first one.
        clients().removeIf(client -> client.getMAC().equalsIgnoreCase(mac));
    }

    public synchronized void i() {
        clients().clear();
    }

    /** 공개 모드 (visible 이면 true). */
    public synchronized boolean d() {
        return visible;
    }

    public synchronized void c() {
        visible = true;
    }

    public synchronized void b() {
        visible = false;
    }

    public synchronized ArrayList<String> j() {
        return new ArrayList<String>(folders);
    }

    /** 있는 폴더만 추가한다. */
    public synchronized void d(String path) {
        // A null path or a path that is not an existing directory is ignored, and no scan starts.
        if (path == null || !new File(path).isDirectory()) {
            return;
        }
        // A duplicate path is not added twice, but a rescan still starts.
        if (!folders.contains(path)) {
            folders.add(path);
        }
        scan();
    }

    public synchronized void e(String path) {
        folders.remove(path);
        scan();
    }

    public synchronized void g(String path) {
        // The path argument is not used; all folders are rescanned.
        scan();
    }

    public synchronized void k() {
        folders.clear();
        scan();
    }

    public synchronized String q() {
        // running counts scans that have started and not yet finished. With two overlapping scans
        // it is 2, and the status stays SCANNING until both end.
        return running > 0 ? "SCANNING" : "READY";
    }

    /** 공유 폴더에서 찾은 미디어 파일 수. */
    public synchronized int p() {
        return media.size();
    }

    /** 마지막 스캔에서 찾은 미디어 파일 (경로 순). */
    public synchronized ArrayList<File> r() {
        return new ArrayList<File>(media);
    }

    public String n() {
        return id;
    }

    public String o() {
        return "uuid:" + id;
    }

    public synchronized String m() {
        if (name == null) {
            try {
                // Resolved lazily on first use; f replaces it, and a lookup failure falls back to
                // "localhost".
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                logger.warn("host name: {}", e.toString());
                name = "localhost";
            }
        }
        return name;
    }

    public synchronized void f(String name) {
        this.name = name;
    }

    /** 공유 폴더 전체를 백그라운드에서 다시 훑어 색인을 새로 만든다; 마지막에 시작한 스캔의 결과만 남긴다. */
    private synchronized void scan() {
        // For example, if scan 3 starts and then scan 4 starts, scan 3 finishes with 3 != 4 and
        // its result is dropped, while scan 4's result is kept.
        final int current = ++generation;
        // The thread works on this snapshot, so it never reads folders without holding the lock.
        final ArrayList<String> roots = new ArrayList<String>(folders);
        running++;
        Thread thread = new Thread(() -> {
            // The TreeSet sorts files by path and drops a file that is reached through two
            // overlapping roots.
            TreeSet<File> found = new TreeSet<File>();
            try {
                for (String root : roots) {
                    collect(new File(root), found);
                }
            } finally {
                // Running in finally ensures running is decremented even if collect throws, so the
                // status cannot stay SCANNING.
                synchronized (a_2.this) {
                    if (current == generation) {
                        media = new ArrayList<File>(found);
                    }
                    running--;
                }
            }
            logger.info("DMS scan {}: {} media files in {}", current, found.size(), roots);
        }, "dms-scan");
        thread.setDaemon(true);
        thread.start();
    }

    private static void collect(File dir, TreeSet<File> found) {
        // listFiles returns null for an unreadable directory or on an I/O error; that directory is
        // skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Symbolically linked directories are not followed, so a link back to a parent
                // cannot recurse forever.
                if (!Files.isSymbolicLink(file.toPath())) {
                    collect(file, found);
                }
            } else {
                String mime = link.util.system.l.a(file.getName());
                // The MIME type comes from the file extension, which l lowercases. "a.MP3" maps to
                // audio/mpeg and is kept; "a.txt" maps to text/plain and is dropped.
                if (mime != null && (mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/"))) {
                    found.add(file);
                }
            }
        }
    }
}
