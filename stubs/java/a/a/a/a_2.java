/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a vendor renderer (file key vendor true).
 */
package a.a.a;

public class a_2 extends a.f.a_2 {
    /** The library prepares vendor extras here; this network has none, so there is nothing to do. */
    public static void f() {
        // no-op: nothing to prepare on the stand-in network
    }
}
