package pcloud.b.b;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A renderer's playlist: its items, the current index, repeat and shuffle modes and its source.
 */
public class c {
    private final ArrayList<n> items;
    private final String id = UUID.randomUUID().toString();
    private t repeat;
    private u shuffle;
    private d source = d.a;
    private int current;

    public c(ArrayList items, t repeat, u shuffle, String rendererUdn) {
        this.items = new ArrayList<n>(items);
        this.repeat = repeat;
        this.shuffle = shuffle;
    }

    public t b() { return repeat; }
    public u c() { return shuffle; }
    public int e() { return current; }
    public String l() { return id; }
    public void a(t repeat) { this.repeat = repeat; }
    public void a(u shuffle) { this.shuffle = shuffle; }
    public void a(d source) { this.source = source; }

    public d source() { return source; }
    public ArrayList<n> items() { return items; }

    /** Makes the item at index the current one; an index outside the list throws. */
    public n select(int index) {
        n item = items.get(index);
        current = index;
        return item;
    }
}
