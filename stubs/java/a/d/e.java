/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * kind of a content object.
 */
package a.d;

public enum e {
    /** A container (class object.container...). */
    a,
    /** An item. */
    b
}
