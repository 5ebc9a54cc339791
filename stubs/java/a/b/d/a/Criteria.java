/*
 * Stand-in for the UPnP control-point library, working on the network file (standin.Network):
 * the search criteria of ContentDirectory.Search, parsed into a test on the file's objects, and
 * the properties that criteria and sort keys name.
 *
 * Grammar: or-expr := and-expr ("or" and-expr)*; and-expr := term ("and" term)*;
 * term := "(" or-expr ")" | property op "quoted value"; op := derivedfrom | contains | = |
 * !=. Inside quotes \" and \\ stand for " and \. "*" or empty matches all.
 */
package a.b.d.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import a.q;

/**
 * Turns a Search criteria string into a test on the network file's JSON objects. tokenize splits
 * the string into words, the symbols ( ) = != and quoted values with their escapes removed. or,
 * and and term then parse the tokens by recursive descent over the shared pos, with "and" binding
 * tighter than "or", and parse fails with error 708 if any tokens are left over. prop maps
 * criteria and sort names to the object's JSON keys, giving "" for an absent value and null for an
 * unknown name; term and the sort code test it on an empty object to reject unknown names.
 */
final class Criteria {
    private record Tok(String text, boolean quoted) {
        boolean is(String word) {
            return !quoted && text.equalsIgnoreCase(word);
        }
    }

    private final List<Tok> toks;
    private int pos;

    private Criteria(List<Tok> toks) {
        this.toks = toks;
    }

    /**
     * The value of a property named by criteria or sort: dc:title, dc:date, upnp:album,
     * upnp:artist and dc:creator (artist), upnp:genre, upnp:class, @id, res@size (first resource),
     * res@duration (duration); null for a name it does not know.
     */
    static String prop(JSONObject o, String name) {
        switch (name) {
            case "dc:title": return o.optString("title", "");
            case "dc:date": return o.optString("date", "");
            case "upnp:album": return o.optString("album", "");
            case "upnp:artist":
            case "dc:creator": return o.optString("artist", "");
            case "upnp:genre": return o.optString("genre", "");
            case "upnp:class": return o.optString("class", "");
            case "@id": return o.optString("id", "");
            case "res@duration": return o.optString("duration", "");
            case "res@size": {
                JSONArray res = o.optJSONArray("res");
                JSONObject first = res == null ? null : res.optJSONObject(0);
                return first == null ? "" : first.optString("size", "");
            }
            default: return null;
        }
    }

    static Predicate<JSONObject> parse(String criteria) throws q {
        String s = criteria == null ? "" : criteria.trim();
        if (s.isEmpty() || s.equals("*")) {
            return o -> true;
        }
        Criteria p = new Criteria(tokenize(s));
        Predicate<JSONObject> test = p.or();
        if (p.pos != p.toks.size()) {
            throw bad();
        }
        return test;
    }

    private static q bad() {
        return q.a(708, "Unsupported or invalid search criteria");
    }

    private static List<Tok> tokenize(String s) throws q {
        List<Tok> out = new ArrayList<>();
        int n = s.length();
        int k = 0;
        while (k < n) {
            char ch = s.charAt(k);
            if (Character.isWhitespace(ch)) {
                k++;
            } else if (ch == '(' || ch == ')' || ch == '=') {
                out.add(new Tok(String.valueOf(ch), false));
                k++;
            } else if (ch == '!' && k + 1 < n && s.charAt(k + 1) == '=') {
                out.add(new Tok("!=", false));
                k += 2;
            } else if (ch == '"') {
                StringBuilder value = new StringBuilder();
                boolean closed = false;
                for (k++; k < n && !closed; k++) {
                    char x = s.charAt(k);
                    if (x == '\\') {
                        if (++k >= n) {
                            throw bad();
                        }
                        value.append(s.charAt(k));
                    } else if (x == '"') {
                        closed = true;
                    } else {
                        value.append(x);
                    }
                }
                if (!closed) {
                    throw bad();
                }
                out.add(new Tok(value.toString(), true));
            } else {
                int begin = k++;
                while (k < n && !Character.isWhitespace(s.charAt(k)) && "()\"=!".indexOf(s.charAt(k)) < 0) {
                    k++;
                }
                out.add(new Tok(s.substring(begin, k), false));
            }
        }
        return out;
    }

    private Tok next() throws q {
        if (pos >= toks.size()) {
            throw bad();
        }
        return toks.get(pos++);
    }

    private boolean at(String word) {
        return pos < toks.size() && toks.get(pos).is(word);
    }

    private Predicate<JSONObject> or() throws q {
        Predicate<JSONObject> left = and();
        while (at("or")) {
            pos++;
            left = left.or(and());
        }
        return left;
    }

    private Predicate<JSONObject> and() throws q {
        Predicate<JSONObject> left = term();
        while (at("and")) {
            pos++;
            left = left.and(term());
        }
        return left;
    }

    private Predicate<JSONObject> term() throws q {
        Tok first = next();
        if (first.is("(")) {
            Predicate<JSONObject> inner = or();
            if (!next().is(")")) {
                throw bad();
            }
            return inner;
        }
        String name = first.text();
        Tok op = next();
        Tok value = next();
        if (first.quoted() || op.quoted() || !value.quoted() || prop(new JSONObject(), name) == null) {
            throw bad();
        }
        String v = value.text();
        String lower = v.toLowerCase(Locale.ROOT);
        switch (op.text().toLowerCase(Locale.ROOT)) {
            case "=": return o -> prop(o, name).equals(v);
            case "!=": return o -> !prop(o, name).equals(v);
            case "contains": return o -> prop(o, name).toLowerCase(Locale.ROOT).contains(lower);
            case "derivedfrom": return o -> prop(o, name).equals(v) || prop(o, name).startsWith(v + ".");
            default: throw bad();
        }
    }
}
