package pcloud.b.b;

/**
 * Where a playlist's content comes from: a local, b remote device, c storage, d DMS.
 */
public enum d {
    a, b, c, d
}
