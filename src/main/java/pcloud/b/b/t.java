package pcloud.b.b;

/**
 * Repeat mode of a playlist.
 */
public enum t {
    OFF, ONE, ALL;

    public static final t a = OFF;
}
