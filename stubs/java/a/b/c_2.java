/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * one page of a Browse or Search answer.
 */
package a.b;

import java.util.ArrayList;

public class c_2 {
    private final ArrayList<a.d.c> page;
    private final int total;
    private final String updateId;

    public c_2(ArrayList<a.d.c> page, int total, String updateId) {
        this.page = page;
        this.total = total;
        this.updateId = updateId == null ? "" : updateId;
    }

    /** The objects of this page. */
    public ArrayList<a.d.c> a() { return page; }

    /** Number returned (size of the page). */
    public int b() { return page.size(); }

    /** Total matches. */
    public int c() { return total; }

    /** The server's updateId ("" if none), or the failure text of a server that does not answer. */
    public String d() { return updateId; }
}
