/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a property holder (albumArt, artist) whose text is field a.
 */
package a.d;

public class h {
    public String a = "";
}
