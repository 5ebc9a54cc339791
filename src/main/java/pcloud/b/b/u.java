package pcloud.b.b;

/**
 * Shuffle mode of a playlist.
 */
public enum u {
    OFF, ON;

    public static final u a = OFF;
}
