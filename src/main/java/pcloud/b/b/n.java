package pcloud.b.b;

import org.json.JSONObject;

/**
 * One playlist item. Its fields are kept in one JSONObject so that the playlist can be listed as is.
 */
public class n {
    public final JSONObject fields = new JSONObject();

    public void x(String index) { fields.put("index", index); }
    public void u(String uri) { fields.put("uri", uri); }
    public void z(String thumbnailUri) { fields.put("thumbnailUri", thumbnailUri); }
    public void d(String mime) { fields.put("mime", mime); }
    public void i(String title) { fields.put("title", title); }
    public void t(String duration) { fields.put("duration", duration); }
    public void c(String size) { fields.put("size", size); }
    public void p(String genre) { fields.put("genre", genre); }
    public void o(String album) { fields.put("album", album); }
    public void n(String artist) { fields.put("artist", artist); }
    public void a(long modifiedDate) { fields.put("modifiedDate", modifiedDate); }
    public void r(long recordedDate) { fields.put("recordedDate", recordedDate); }
    public void s(String year) { fields.put("year", year); }
    public void q(String track) { fields.put("track", track); }
    public void w(String composer) { fields.put("composer", composer); }
    public void m(String folderName) { fields.put("folderName", folderName); }
    public void a(m mediaType) { fields.put("mediaType", mediaType.name()); }
    public void f(String protocolInfo) { fields.put("protocolInfo", protocolInfo); }
    public void h(String captionURL) { fields.put("captionURL", captionURL); }
    public void g(String captionType) { fields.put("captionType", captionType); }
    public void c(long bookmark) { fields.put("bookmark", bookmark); }

    /** The MIME type, null when none was set. */
    public String j() {
        return fields.optString("mime", null);
    }

    /** The local file this item plays. */
    public void j(String fileName) {
        fields.put("localFile", fileName);
    }

    /** Sets the uri and the source, and returns the MIME type guessed from the local file's name. */
    public String a(String uri, d source) {
        fields.put("uri", uri);
        fields.put("source", source.name());
        String mime = link.util.system.l.a(fields.optString("localFile", uri));
        return mime == null ? "application/octet-stream" : mime;
    }

    /** Releases the item: it holds nothing afterwards. */
    public void r() {
        for (String key : fields.keySet().toArray(new String[0])) {
            fields.remove(key);
        }
    }
}
