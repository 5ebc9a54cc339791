/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * browse flags.
 */
package a.g;

public enum a_2 {
    /** BrowseMetadata: the object itself. */
    a,
    /** BrowseDirectChildren. */
    b
}
