/*
 * Turns a storage JSON's Files array into a renderer playlist. Each file becomes an item with its
 * zero-based position as index, plus its title, uri, MIME type and size. The playlist is marked as
 * coming from storage, uses the default repeat and shuffle modes, and is handed to
 * pcloud.b.k.a_2's service through b when isPlay is set, otherwise through a. The reply carries
 * currentIndex, the items as converted by pcloud.b.m.a_2.a, totalCount and plId, and failures
 * become JSON error codes through ResponseHelper.
 */
package pcloud.b.g;

import a.b_2;
import a.q;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.a.ResponseHelper;
import pcloud.b.b.c;
import pcloud.b.b.d;
import pcloud.b.b.n;
import pcloud.b.b.t;
import pcloud.b.b.u;

/**
 * Playlists of a storage's files.
 */
public class e {
    private static Logger logger = LoggerFactory.getLogger(e.class);

    /** Sets the storage's Files as the renderer's playlist, plays it when isPlay, and answers like setPlayList. */
    public static Response a(String udn, String storageJson, boolean isPlay, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject storage = new JSONObject(storageJson);
            // A missing Files array, or storageJson that is not JSON, throws and is answered with
            // "-708304" and status 400.
            JSONArray files = storage.getJSONArray("Files");
            ArrayList<n> playList = new ArrayList<n>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                n item = new n();
                // The third file, for example, gets the index "2".
                item.x(String.valueOf(i));
                item.i(file.optString("title"));
                item.u(file.optString("uri"));
                item.d(file.optString("mimeType"));
                item.c(file.optString("size"));
                playList.add(item);
            }
            // An empty Files array is answered with 406 and "-608372", and no playlist is handed
            // to the service.
            if (playList.isEmpty()) {
                logger.error("No file in storage " + storage.optString("SPName"));
                return ResponseHelper.jsonResponse("-608372", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
            }
            c pl = new c(playList, t.a, u.a, udn);
            pl.a(d.c);
            pcloud.b.k.a_2 service = pcloud.b.k.a_2.e();
            if (isPlay) {
                service.b(udn, pl);
            } else {
                service.a(udn, pl);
            }
            JSONArray items = pcloud.b.m.a_2.a(pl);
            JSONObject result = new JSONObject();
            // A new playlist starts at index 0, so this shows 0 unless the service changed the
            // current item.
            result.put("currentIndex", pl.e());
            result.put("items", items);
            // The count comes from the converted items, not from the Files array.
            result.put("totalCount", items.length());
            result.put("plId", pl.l());
            return Response.ok(result, MediaType.APPLICATION_JSON).build();
        } catch (q e) {
            logger.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            // The reply code here comes from b_2.a, given the exception's a() value and "play",
            // and is sent with status 400.
            return ResponseHelper.jsonResponse(b_2.a(e.a(), "play"), HttpServletResponse.SC_BAD_REQUEST, request, response);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return ResponseHelper.jsonResponse("-708304", HttpServletResponse.SC_BAD_REQUEST, request, response);
        }
    }
}
