/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * AVTransport and RenderingControl actions on a renderer. The transport lives with the renderer
 * object (standin.ControlPoint.State): NO_MEDIA_PRESENT until a URI is set, then STOPPED, PLAYING,
 * PAUSED_PLAYBACK. While playing the position follows the wall clock; on reaching a duration > 0
 * the renderer stops with reason END and the position stays at the duration.
 */
package a.b.c.a;

import a.q;
import standin.ControlPoint;

public class a_2 {
    private static final String NO_MEDIA = "NO_MEDIA_PRESENT";
    private static final String STOPPED = "STOPPED";
    private static final String PLAYING = "PLAYING";
    private static final String PAUSED = "PAUSED_PLAYBACK";

    /** The renderer's state, brought up to now; q 501 for a missing or offline renderer. */
    private static ControlPoint.State of(a.f.a_2 r) throws q {
        if (r == null) {
            throw q.a(501, "Action Failed: no renderer");
        }
        ControlPoint.State s = ControlPoint.of(r);
        if (s.desc.optBoolean("offline", false)) {
            throw q.a(501, "Action Failed: " + r.d() + " does not answer");
        }
        synchronized (s) {
            if (s.transport.equals(PLAYING)) {
                long now = System.currentTimeMillis();
                s.positionMs += now - s.playingSince;
                s.playingSince = now;
                if (s.duration > 0 && s.positionMs >= s.duration * 1000L) {
                    s.positionMs = s.duration * 1000L;
                    s.transport = STOPPED;
                    s.stoppedReason = "END";
                }
            }
        }
        return s;
    }

    private static ControlPoint.State withMedia(a.f.a_2 r) throws q {
        ControlPoint.State s = of(r);
        if (s.uri == null) {
            throw q.a(701, "Transition not available: no media");
        }
        return s;
    }

    /** Play: resumes a pause at its position; from STOPPED starts at 0. */
    public static void a(a.f.a_2 r, int instanceId, int speed) throws q {
        ControlPoint.State s = withMedia(r);
        synchronized (s) {
            if (s.transport.equals(STOPPED)) {
                s.positionMs = 0;
            }
            if (!s.transport.equals(PLAYING)) {
                s.transport = PLAYING;
                s.playingSince = System.currentTimeMillis();
            }
            s.stoppedReason = "";
        }
    }

    /** SetAVTransportURI: the media to play; STOPPED at 0. */
    public static void setUri(a.f.a_2 r, String uri, String mime, int durationSeconds) throws q {
        ControlPoint.State s = of(r);
        synchronized (s) {
            s.uri = uri == null ? "" : uri;
            s.mime = mime == null ? "" : mime;
            s.duration = Math.max(0, durationSeconds);
            s.transport = STOPPED;
            s.positionMs = 0;
            s.stoppedReason = "";
        }
    }

    public static void stop(a.f.a_2 r) throws q {
        ControlPoint.State s = withMedia(r);
        synchronized (s) {
            s.transport = STOPPED;
            s.positionMs = 0;
            s.stoppedReason = "USER";
        }
    }

    /** PLAYING -> PAUSED_PLAYBACK keeping the position; other states are left as they are. */
    public static void pause(a.f.a_2 r) throws q {
        ControlPoint.State s = withMedia(r);
        synchronized (s) {
            if (s.transport.equals(PLAYING)) {
                s.transport = PAUSED;
            }
        }
    }

    /** Seek to seconds (q 711 outside 0..duration); playing goes on from there. */
    public static void seek(a.f.a_2 r, int seconds) throws q {
        ControlPoint.State s = withMedia(r);
        synchronized (s) {
            if (seconds < 0 || (s.duration > 0 && seconds > s.duration)) {
                throw q.a(711, "Illegal seek target: " + seconds);
            }
            s.positionMs = seconds * 1000L;
            s.playingSince = System.currentTimeMillis();
        }
    }

    /** {duration, position} in seconds. */
    public static int[] position(a.f.a_2 r) throws q {
        ControlPoint.State s = of(r);
        synchronized (s) {
            return new int[] { s.duration, (int) (s.positionMs / 1000L) };
        }
    }

    /** {transport state, stopped reason}. */
    public static String[] state(a.f.a_2 r) throws q {
        ControlPoint.State s = of(r);
        synchronized (s) {
            return new String[] { s.transport, s.stoppedReason };
        }
    }

    public static int volume(a.f.a_2 r) throws q {
        ControlPoint.State s = of(r);
        synchronized (s) {
            return s.volume;
        }
    }

    public static void volume(a.f.a_2 r, int v) throws q {
        ControlPoint.State s = of(r);
        if (v < 0 || v > 100) {
            throw q.a(402, "Invalid Args: volume " + v);
        }
        synchronized (s) {
            s.volume = v;
        }
    }

    public static boolean mute(a.f.a_2 r) throws q {
        ControlPoint.State s = of(r);
        synchronized (s) {
            return s.mute;
        }
    }

    public static void mute(a.f.a_2 r, boolean m) throws q {
        ControlPoint.State s = of(r);
        synchronized (s) {
            s.mute = m;
        }
    }
}
