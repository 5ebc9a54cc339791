package pcloud.b.k;

/**
 * A renderer's status: a duration and b position (seconds), d transport state, e mute, f volume,
 * g stopped reason.
 */
public class i {
    public String a;
    public String b;
    public String d;
    public boolean e;
    public int f;
    public String g;
}
