package pcloud.b.k;

import a.e_2;
import a.q;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.b.b.c;
import pcloud.b.b.d;
import pcloud.b.b.n;
import pcloud.b.b.t;
import pcloud.b.b.u;

/**
 * Device manager: the media servers and renderers found on the network, the renderers'
 * playlists, the remote device a playlist came from, and the addresses allowed to stream.
 */
public class a_2 {
    private static Logger logger = LoggerFactory.getLogger(a_2.class);
    private static final a_2 instance = new a_2();

    private final Map<String, a.g.b> servers = new LinkedHashMap<String, a.g.b>();
    private final Map<String, a.f.a_2> renderers = new LinkedHashMap<String, a.f.a_2>();
    private final Map<String, c> playlists = new HashMap<String, c>();
    private final Set<String> allowedIPs = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    private volatile boolean started;
    private String remoteDevice;
    private String remoteRendererIP;

    public static a_2 e() {
        return instance;
    }

    /** This machine's LAN address. */
    public static String f() {
        return pcloud.b.d.a_2.j();
    }

    /** Searches the network for media servers. */
    public synchronized void h() {
        servers.clear();
        for (e_2 device : a.o.a(true)) {
            servers.put(device.c(), (a.g.b) device);
        }
        started = true;
    }

    /** Searches the network for renderers. */
    public synchronized void g() {
        renderers.clear();
        for (e_2 device : a.o.a(false)) {
            renderers.put(device.c(), (a.f.a_2) device);
        }
        started = true;
    }

    public synchronized ArrayList<e_2> j() {
        return new ArrayList<e_2>(servers.values());
    }

    public synchronized ArrayList<e_2> i() {
        return new ArrayList<e_2>(renderers.values());
    }

    public synchronized a.g.b c(String udn) {
        return udn == null ? null : servers.get(udn);
    }

    public synchronized a.f.a_2 a(String udn) {
        return udn == null ? null : renderers.get(udn);
    }

    /** Forgets a device until the next search finds it again. */
    public synchronized void j(String udn) {
        servers.remove(udn);
        renderers.remove(udn);
        playlists.remove(udn);
    }

    public boolean b() {
        return started;
    }

    /** The remote device the current playlist came from. */
    public synchronized String d() {
        return remoteDevice;
    }

    /** The renderer address already allowed on the remote device. */
    public synchronized String c() {
        return remoteRendererIP;
    }

    public synchronized void a() {
        remoteDevice = null;
        remoteRendererIP = null;
    }

    public void l(String ip) {
        allowedIPs.add(ip);
    }

    public void k() {
        allowedIPs.clear();
    }

    /** True when the address was allowed to stream. */
    public boolean m(String ip) {
        return allowedIPs.contains(ip);
    }

    /** The renderer's playlist, an empty one when it has none; null for an unknown renderer. */
    public synchronized c d(String udn) {
        if (a(udn) == null) {
            return null;
        }
        c pl = playlists.get(udn);
        if (pl == null) {
            pl = new c(new ArrayList<n>(), t.a, u.a, udn);
            playlists.put(udn, pl);
        }
        return pl;
    }

    /** Sets the playlist and hands its current item to the renderer. */
    public synchronized void a(String udn, c pl) throws q {
        a.f.a_2 renderer = renderer(udn);
        playlists.put(udn, pl);
        String rendererIP = renderer.b().getHostAddress();
        l(rendererIP);
        if (pl.source() == d.b && !pl.items().isEmpty()) {
            remoteDevice = pl.items().get(0).fields.optString("device", null);
            remoteRendererIP = rendererIP;
        }
        if (!pl.items().isEmpty()) {
            load(renderer, pl.select(pl.e()));
        }
    }

    /** Sets the playlist and plays it. */
    public synchronized void b(String udn, c pl) throws q {
        a(udn, pl);
        a.b.c.a.a_2.a(renderer(udn), 0, 1);
    }

    /** Plays the item at the 0-based index. */
    public synchronized void a(String udn, String index) throws q {
        play(udn, Integer.parseInt(index.trim()));
    }

    /** Next item: repeat ONE keeps it, shuffle ON picks another, repeat ALL wraps, else stops after the last. */
    public synchronized void e(String udn) throws q {
        c pl = d(udn);
        int next = step(pl, 1);
        if (next < 0) {
            g(udn);
        } else {
            play(udn, next);
        }
    }

    /** Previous item, by the same rules; before the first it stays on the first. */
    public synchronized void f(String udn) throws q {
        c pl = d(udn);
        int prev = step(pl, -1);
        play(udn, prev < 0 ? 0 : prev);
    }

    public void g(String udn) throws q {
        a.b.c.a.a_2.stop(renderer(udn));
    }

    public void h(String udn) throws q {
        a.b.c.a.a_2.pause(renderer(udn));
    }

    /** Seeks to a target in seconds or H:MM:SS. */
    public void b(String udn, String target) throws q {
        int seconds = 0;
        for (String part : target.trim().split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part);
        }
        a.b.c.a.a_2.seek(renderer(udn), seconds);
    }

    public void a(String udn, boolean mute) throws q {
        a.b.c.a.a_2.mute(renderer(udn), mute);
    }

    public void a(String udn, int volume) throws q {
        a.b.c.a.a_2.volume(renderer(udn), volume);
    }

    /** Plays one URI. */
    public void a(String udn, String uri, String mime) throws q {
        a.f.a_2 renderer = renderer(udn);
        l(renderer.b().getHostAddress());
        a.b.c.a.a_2.setUri(renderer, uri, mime, 0);
        a.b.c.a.a_2.a(renderer, 0, 1);
    }

    public i i(String udn) throws q {
        a.f.a_2 renderer = a(udn);
        if (renderer == null) {
            throw new IllegalArgumentException("Unknown renderer: " + udn);
        }
        int[] position = a.b.c.a.a_2.position(renderer);
        String[] state = a.b.c.a.a_2.state(renderer);
        i status = new i();
        status.a = String.valueOf(position[0]);
        status.b = String.valueOf(position[1]);
        status.d = state[0];
        status.g = state[1];
        status.e = a.b.c.a.a_2.mute(renderer);
        status.f = a.b.c.a.a_2.volume(renderer);
        return status;
    }

    private a.f.a_2 renderer(String udn) throws q {
        a.f.a_2 renderer = a(udn);
        if (renderer == null) {
            throw q.a(800, "Unknown renderer: " + udn);
        }
        return renderer;
    }

    private void play(String udn, int index) throws q {
        a.f.a_2 renderer = renderer(udn);
        load(renderer, d(udn).select(index));
        a.b.c.a.a_2.a(renderer, 0, 1);
    }

    private static void load(a.f.a_2 renderer, n item) throws q {
        int duration = 0;
        try {
            duration = Integer.parseInt(item.fields.optString("duration", "0"));
        } catch (NumberFormatException e) {
            logger.debug("No duration for " + item.fields.optString("title"));
        }
        a.b.c.a.a_2.setUri(renderer, item.fields.optString("uri"), item.j(), duration);
    }

    /** The index after (or before) the current one, -1 when the playlist ends there. */
    private int step(c pl, int direction) {
        int size = pl.items().size();
        if (size == 0) {
            return -1;
        }
        if (pl.b() == t.ONE) {
            return pl.e();
        }
        if (pl.c() == u.ON && size > 1) {
            int pick = random.nextInt(size - 1);
            return pick >= pl.e() ? pick + 1 : pick;
        }
        int target = pl.e() + direction;
        if (target >= 0 && target < size) {
            return target;
        }
        return pl.b() == t.ALL ? (target + size) % size : -1;
    }
}
