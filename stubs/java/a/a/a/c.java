/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * the media server as the control point creates every one of them.
 */
package a.a.a;

import standin.ControlPoint;

public class c extends a.g.b {
    /** searchCaps as in the file ("" when missing). */
    public String f() { return ControlPoint.of(this).desc.optString("searchCaps", ""); }

    /** sortCaps as in the file ("" when missing). */
    public String g() { return ControlPoint.of(this).desc.optString("sortCaps", ""); }
}
