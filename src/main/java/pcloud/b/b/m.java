package pcloud.b.b;

/**
 * Media type of a playlist item: a unknown, b image, c audio, d video.
 */
public enum m {
    a, b, c, d
}
