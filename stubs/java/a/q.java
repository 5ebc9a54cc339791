/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * a UPnP error answered by a device (code and text).
 */
package a;

public class q extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;
    private final String text;

    private q(int code, String text) {
        super(text);
        this.code = code;
        this.text = text == null ? "" : text;
    }

    public static q a(int code, String text) {
        return new q(code, text);
    }

    public int a() {
        return code;
    }

    public String b() {
        return text;
    }
}
