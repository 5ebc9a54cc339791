/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a device icon.
 */
package a;

public class i {
    /** The icon URL. */
    public String a = "";
}
