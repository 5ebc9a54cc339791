/*
 * Serves three JSON endpoints under /DMS/media/photo that look up a device by its udn through the
 * shared manager, run an image search on it with a.b.d.a.b.a and turn the returned items into
 * JSON. GET /images pages through every image item under container "0", with an optional title
 * filter and sort. GET /images/{id} describes the first image returned for an id, and POST
 * /images/itemList describes images picked or excluded by id in a JSON body. Each search passes
 * the device, a container id, criteria, filter "*", start, count and sort. A q from a search
 * becomes a 400 carrying b_2.a's code, and any other caught exception becomes a 400 carrying
 * "-708304", both through ResponseHelper; a missing or empty udn gives an empty object with status
 * 200.
 */
package pcloud.dms.service;

import a.b.c_2;
import a.b_2;
import a.q;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import link.util.system.l;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.a.a.ResponseHelper;

@Path("/DMS/media/photo")
public class PhotoService {
    /**
     * Shared with AllShareService through the same e() call; c(udn) resolves the device that each
     * request searches.
     */
    private static pcloud.b.k.a_2 m_manager = pcloud.b.k.a_2.e();
    private static Logger logger = LoggerFactory.getLogger(PhotoService.class);

    /** Escapes backslashes and double quotes for use inside a quoted UPnP search criteria value. */
    private static String escapeCriteria(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the ones added before quotes are not doubled again:
        // a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @GET
    @Path("/images")
    @Produces({"application/json"})
    public Response getPhotoImages(@QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int max, @QueryParam("search") String search, @Context HttpServletRequest req, @Context HttpServletResponse resp) {
        int requestCount;
        int startIndex;
        JSONObject root = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(root, "application/json").build();
        }
        a.g.b device = m_manager.c(udn);
        StringBuilder upnpSearchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.imageItem\"");
        if (!(search == null || search.isEmpty())) {
            // With search "cat" the criteria reads: upnp:class derivedfrom "object.item.imageItem"
            // and dc:title contains "cat".
            upnpSearchCriteria.append(String.format(" and dc:title contains \"%s\"", escapeCriteria(search)));
        }
        StringBuilder upnpSortCriteria = new StringBuilder();
        if (!(sort == null || sort.isEmpty())) {
            // Sort names are matched after upper-casing. RECENT and DESC_DATE both give -dc:date,
            // OLD and ASC_DATE both give +dc:date, and an unknown name leaves the sort empty.
            String s = sort.toUpperCase();
            if (s.equals("ATOZ")) {
                upnpSortCriteria.append("+dc:title");
            } else if (s.equals("ZTOA")) {
                upnpSortCriteria.append("-dc:title");
            } else if (s.equals("ASC_SIZE")) {
                upnpSortCriteria.append("+res@size");
            } else if (s.equals("DESC_SIZE")) {
                upnpSortCriteria.append("-res@size");
            } else if (s.equals("RECENT")) {
                upnpSortCriteria.append("-dc:date");
            } else if (s.equals("OLD")) {
                upnpSortCriteria.append("+dc:date");
            } else if (s.equals("ASC_DATE")) {
                upnpSortCriteria.append("+dc:date");
            } else if (s.equals("DESC_DATE")) {
                upnpSortCriteria.append("-dc:date");
            }
        }
        // The sort survives only when the device is an a.a.a.c whose l(...) returns true for it;
        // otherwise the search is sent with an empty sort.
        if (!(device instanceof a.a.a.c) || !((a.a.a.c) device).l(upnpSortCriteria.toString())) {
            upnpSortCriteria = new StringBuilder();
        }
        // A negative maxItems requests the page that ends just before start; from start 0 that
        // page is empty (a count of 0 would ask for every item).
        boolean nothingBefore = max < 0 && start == 0;
        // A negative maxItems larger than start asks for everything before start: start 3 with
        // maxItems -5 takes the else branch and requests 3 items from index 0.
        if (max >= 0 || start >= Math.abs(max)) {
            // Example: start 20 with maxItems -5 becomes start 15, count 5.
            if (max < 0 && start >= Math.abs(max)) {
                start = start + max;
                max = Math.abs(max);
            }
            requestCount = max;
            startIndex = start;
        } else {
            max = start;
            startIndex = 0;
            requestCount = max;
        }
        try {
            c_2 browseResult = a.b.d.a.b.a(device, "0", upnpSearchCriteria.toString(), "*", startIndex, requestCount, upnpSortCriteria.toString());
            String lastUpdateId = browseResult.d();
            int matchCount = browseResult.c();
            int count = browseResult.b();
            // Page flags compare against the server's match count: startIndex 15 with 5 returned
            // of 20 matches is the last page, and startIndex 0 is always the first.
            boolean isFirstPage = startIndex <= 0;
            boolean isLastPage = startIndex + count >= matchCount;
            JSONArray images = new JSONArray();
            // index is 1-based across the whole result set, so the item at startIndex 15 gets
            // index 16.
            int imageIndex = startIndex + 1;
            // When nothingBefore holds, the returned items are dropped, but totalCount,
            // photoRevision and the page flags still come from the search result.
            Iterator<a.d.c> it = (nothingBefore ? new ArrayList<a.d.c>() : browseResult.a()).iterator();
            while (it.hasNext()) {
                a.d.c imageItem = it.next();
                // size and both date fields fall back to 0 through the AllShareService parsers
                // when the text is empty or unreadable; createdDate comes from f() and mtime from
                // k().
                long itemsize = AllShareService.parseSize(imageItem.v().a(), 0);
                JSONObject image = new JSONObject();
                image.put("createdDate", AllShareService.parseDateSeconds(imageItem.f(), 0));
                image.put("id", imageItem.a());
                image.put("index", imageIndex);
                image.put("size", itemsize);
                a.d.f imageResource = imageItem.w();
                // A null thumbnail resource or an exception from its d() both give an empty
                // thumbnailUri instead of failing the whole page.
                try {
                    if (imageResource != null) {
                        image.put("thumbnailUri", imageResource.d());
                    } else {
                        image.put("thumbnailUri", "");
                    }
                } catch (Exception e) {
                    image.put("thumbnailUri", "");
                }
                image.put("title", imageItem.d());
                a.d.f resource = imageItem.v();
                if (resource != null) {
                    image.put("uri", resource.d());
                } else {
                    image.put("uri", "");
                }
                image.put("mimeType", imageItem.v().f());
                String protocolinfo = a.d.c.a(imageItem);
                // protocol is the text after "http-get:*:" up to the next colon, so
                // "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG" gives "image/jpeg". A value with no
                // colon after that marker makes substring throw, which ends in the -708304
                // response.
                String protocol = protocolinfo.substring(protocolinfo.indexOf("http-get:*:") + 11, protocolinfo.indexOf(":", protocolinfo.indexOf("http-get:*:") + 11));
                String ext = l.c(protocol);
                // The extension from l.c is replaced by "wtv" for video/wtv. fileName is then the
                // title plus the extension, so Beach and jpg give Beach.jpg, or it is the bare
                // title when no extension is found.
                if (protocol.equalsIgnoreCase("video/wtv")) {
                    ext = "wtv";
                }
                if (ext == null || ext.isEmpty()) {
                    image.put("fileName", imageItem.d());
                } else {
                    image.put("fileName", String.format("%s.%s", imageItem.d(), ext));
                }
                image.put("resolution", imageItem.v().g());
                image.put("mtime", AllShareService.parseDateSeconds(imageItem.k(), 0));
                image.put("protocolInfo", a.d.c.a(imageItem));
                images.put(image);
                imageIndex++;
            }
            // With no matches both flags are set true, even when startIndex is past zero.
            if (matchCount == 0) {
                isFirstPage = true;
                isLastPage = true;
            }
            root.put("images", images);
            root.put("isFirstpage", isFirstPage);
            root.put("isLastpage", isLastPage);
            // An empty update id is replaced by the current time in milliseconds, so such a device
            // reports a new photoRevision on every call.
            root.put("photoRevision", lastUpdateId.isEmpty() ? String.valueOf(System.currentTimeMillis()) : lastUpdateId);
            root.put("totalCount", matchCount);
            return Response.ok(root, "application/json").build();
        } catch (q ex) {
            logger.error(String.format("[UPnPException : /images] %s : %s", ex.a(), ex.b()));
            // b_2.a turns the q's first field into the result code, and the 400 body is {"result":
            // code}.
            return ResponseHelper.jsonResponse(b_2.a(ex.a(), ""), 400, req, resp);
        } catch (Exception ex2) {
            logger.error(ex2.getMessage(), ex2);
            return ResponseHelper.jsonResponse("-708304", 400, req, resp);
        }
    }

    @GET
    @Path("/images/{id}")
    @Produces({"application/json"})
    public Response getPhotoImage(@QueryParam("udn") String udn, @PathParam("id") String id, @Context HttpServletRequest req, @Context HttpServletResponse resp) {
        JSONObject root = new JSONObject();
        if (udn == null || udn.isEmpty()) {
            return Response.ok(root, "application/json").build();
        }
        a.g.b device = m_manager.c(udn);
        StringBuilder upnpSearchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.imageItem\"");
        try {
            // The id is passed as the container, with start 0, count 0 and no sort, and only the
            // first returned item is described. When nothing is returned, the response is an empty
            // object with status 200.
            c_2 browseResult = a.b.d.a.b.a(device, id, upnpSearchCriteria.toString(), "*", 0, 0, "");
            if (browseResult.a().size() > 0) {
                a.d.c item = browseResult.a().get(0);
                root.put("mimeType", item.v().f());
                root.put("title", item.d());
                root.put("size", AllShareService.parseSize(item.v().a(), 0));
                // date comes from i(), while /images takes createdDate from f() and mtime from
                // k().
                root.put("date", AllShareService.parseDateSeconds(item.i(), 0));
                root.put("resolution", item.v().g());
                root.put("thumbnail", item.e().a);
            }
            return Response.ok(root, "application/json").build();
        } catch (q ex) {
            logger.error(String.format("[UPnPException : /images/{id}] %s : %s", ex.a(), ex.b()));
            return ResponseHelper.jsonResponse(b_2.a(ex.a(), ""), 400, req, resp);
        } catch (Exception ex2) {
            logger.error(ex2.getMessage(), ex2);
            return ResponseHelper.jsonResponse("-708304", 400, req, resp);
        }
    }

    @POST
    @Path("/images/itemList")
    @Produces({"application/json"})
    public Response getPhotoImagesItemList(String json, @Context HttpServletRequest req, @Context HttpServletResponse resp) {
        JSONObject root = new JSONObject();
        // The body is parsed outside any try, so malformed JSON or a missing udn, items, view,
        // depth1, status or items key throws JSONException out of this method, past the 400
        // handling below. getString never returns null, so only an empty udn reaches the early
        // return.
        JSONObject request = new JSONObject(json);
        String udn = request.getString("udn");
        if (udn == null || udn.isEmpty()) {
            return Response.ok(root, "application/json").build();
        }
        a.g.b device = m_manager.c(udn);
        String viewType = request.getJSONObject("items").getString("view");
        PhotoItemList depth1 = new PhotoItemList(this);
        JSONObject objDepth1 = request.getJSONObject("items").getJSONObject("depth1");
        depth1.status = objDepth1.getString("status");
        JSONArray itemList = objDepth1.getJSONArray("items");
        for (int i = 0; i < itemList.length(); i++) {
            depth1.items.add(itemList.getString(i));
        }
        String folderId = "0";
        StringBuilder upnpSearchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.imageItem\"");
        int i2;
        // Only view IMAGE narrows by id; any other view searches every image item under container
        // "0".
        if (viewType.equalsIgnoreCase("IMAGE")) {
            String criteria1 = "@id = \"%s\" or ";
            String criteria2 = "@id = \"%s\")";
            // EXCLUDE joins ids with != and "and", and any other status joins them with = and
            // "or". Ids 5 and 7 give and (@id = "5" or @id = "7"), or and (@id != "5" and @id !=
            // "7") when excluded.
            if (depth1.status.equalsIgnoreCase("EXCLUDE")) {
                criteria1 = "@id != \"%s\" and ";
                criteria2 = "@id != \"%s\")";
            }
            StringBuilder upnpSearchCriteria2 = new StringBuilder(" and (");
            // The loop adds all ids but the last, which is appended after it together with the
            // closing parenthesis; with no ids that last one is "", which no item has.
            for (i2 = 0; i2 < depth1.items.size() - 1; i2++) {
                upnpSearchCriteria2.append(String.format(criteria1, escapeCriteria(String.valueOf(depth1.items.get(i2)))));
            }
            // After the loop i2 equals size - 1, the index of the last id.
            upnpSearchCriteria2.append(String.format(criteria2, escapeCriteria(depth1.items.isEmpty() ? "" : String.valueOf(depth1.items.get(i2)))));
            upnpSearchCriteria.append(upnpSearchCriteria2);
        }
        c_2 browseResult;
        try {
            // Start 0 and count 0 with an empty sort, the same request shape as /images/{id}.
            browseResult = a.b.d.a.b.a(device, folderId, upnpSearchCriteria.toString(), "*", 0, 0, "");
        } catch (q ex) {
            logger.error(String.format("[UPnPException : /images/itemList] %s : %s", ex.a(), ex.b()));
            return ResponseHelper.jsonResponse(b_2.a(ex.a(), ""), 400, req, resp);
        } catch (Exception ex2) {
            logger.error(ex2.getMessage(), ex2);
            return ResponseHelper.jsonResponse("-708304", 400, req, resp);
        }
        JSONArray itemInfoList = new JSONArray();
        Iterator<a.d.c> it = browseResult.a().iterator();
        while (it.hasNext()) {
            // Unlike /images, entries carry no id or index; contentUrl is the main resource's d(),
            // and size and date fall back to 0 as elsewhere.
            a.d.c cdsItem = it.next();
            long itemsize = AllShareService.parseSize(cdsItem.v().a(), 0);
            JSONObject item = new JSONObject();
            item.put("mimeType", cdsItem.v().f());
            item.put("title", cdsItem.d());
            item.put("size", itemsize);
            item.put("date", AllShareService.parseDateSeconds(cdsItem.i(), 0));
            item.put("resolution", cdsItem.v().g());
            item.put("thumbnail", cdsItem.e().a);
            item.put("contentUrl", cdsItem.v().d());
            itemInfoList.put(item);
        }
        root.put("itemList", itemInfoList);
        return Response.ok(root, "application/json").build();
    }
}
