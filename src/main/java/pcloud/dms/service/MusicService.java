/*
 * Serves JSON music listings under /DMS/media/music from a device value that upnpService.c returns
 * for the udn query parameter. The listing handlers build a UPnP search criteria string (a class
 * filter plus an optional escaped text match) and a sort string. They drop the sort unless the
 * device is an a.a.a.c whose l() accepts it, and they turn a negative maxItems into the page
 * before start. They then call a.b.d.a.b.a and map each returned item to a JSON object, adding
 * page flags and counts. getMusicSong fetches one id, and the POST handler takes ids from a JSON
 * body, while requests without a udn get an empty object with status 200.
 */
package pcloud.dms.service;

import a.b.c_2;
import a.b_2;
import a.q;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/DMS/media/music")
public class MusicService {
    /**
     * Shared by every handler; each error branch logs here before it builds its 400 response.
     */
    private static Logger logger = LoggerFactory.getLogger(MusicService.class);
    /**
     * Static, so it is obtained once when the class loads through pcloud.b.k.a_2.e() and shared by
     * all requests; every handler passes its udn to its c() method to get the device value it
     * queries.
     */
    private static pcloud.b.k.a_2 upnpService = pcloud.b.k.a_2.e();

    // Escapes backslashes and double quotes for use inside a quoted UPnP search criteria value
    private static String escapeCriteria(String value) {
        // Backslashes must be doubled before quotes are escaped, or the backslash added for each
        // quote would itself be doubled. Traced for a"b\, the first replace gives a"b\\ and the
        // second gives a\"b\\. In the other order the result would be a\\"b\\, where the quote
        // follows an escaped backslash and would close the quoted value early.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Lists audio items across the whole device, one page at a time, with an optional text filter
     * and one of twelve sort tokens. The JSON result carries songs, isFirstpage, isLastpage,
     * musicRevision and totalCount. A UPnP q failure and any other exception inside the try both
     * give status 400, with different bodies.
     */
    @GET
    @Path("/songs")
    @Produces({"application/json"})
    public Response getMusicSongs(
            @QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems,
            @QueryParam("search") String search, @QueryParam("searchAll") String searchAll, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        // A null or empty udn skips all work and goes to the else branch, which answers 200 with
        // an empty JSON object rather than an error.
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            // The base clause keeps the search to audio items in UPnP criteria syntax; every
            // optional clause is appended with " and " so it narrows this match instead of
            // replacing it.
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
            // searchAll takes precedence, and search is ignored whenever searchAll is non-empty.
            // With searchAll x the criteria gain " and (dc:title contains "x" or upnp:album
            // contains "x" or upnp:artist contains "x")", with the same escaped text used three
            // times.
            if (searchAll != null && !searchAll.isEmpty()) {
                String safeAll = escapeCriteria(searchAll);
                searchCriteria.append(String.format(" and (dc:title contains \"%s\" or upnp:album contains \"%s\" or upnp:artist contains \"%s\")", safeAll, safeAll, safeAll));
            }
            else if (search != null && !search.isEmpty()) searchCriteria.append(String.format(" and dc:title contains \"%s\"", escapeCriteria(search)));

            StringBuilder sortCriteria = new StringBuilder();
            // Tokens are matched after toUpperCase, so atoz and AtoZ both select +dc:title. In
            // UPnP sort syntax a leading + sorts ascending and - descending. An unrecognised token
            // leaves the builder empty, which asks for no sort at all.
            if (sort != null && !sort.isEmpty()) {
                String sortUp = sort.toUpperCase();
                if (sortUp.equals("ATOZ")) sortCriteria.append("+dc:title");
                else if (sortUp.equals("ZTOA")) sortCriteria.append("-dc:title");
                else if (sortUp.equals("DESC_TIME")) sortCriteria.append("-res@duration");
                else if (sortUp.equals("ASC_TIME")) sortCriteria.append("+res@duration");
                else if (sortUp.equals("DESC_ALBUM")) sortCriteria.append("-upnp:album");
                else if (sortUp.equals("ASC_ALBUM")) sortCriteria.append("+upnp:album");
                else if (sortUp.equals("DESC_ARTIST")) sortCriteria.append("-dc:creator");
                else if (sortUp.equals("ASC_ARTIST")) sortCriteria.append("+dc:creator");
                else if (sortUp.equals("DESC_GENRE")) sortCriteria.append("-upnp:genre");
                else if (sortUp.equals("ASC_GENRE")) sortCriteria.append("+upnp:genre");
                else if (sortUp.equals("RECENT")) sortCriteria.append("-dc:date");
                else if (sortUp.equals("OLD")) sortCriteria.append("+dc:date");
            }
            // The sort survives only if the device is an a.a.a.c and its l() returns true for the
            // exact string. Otherwise the sort is reset to empty, so any device that fails the
            // test gets an unsorted request. l() is called even when the string is already empty.
            if (!(device instanceof a.a.a.c) || !((a.a.a.c)device).l(sortCriteria.toString())) sortCriteria = new StringBuilder();

            // A negative maxItems asks for the page that ends just before start. Example: start 10,
            // maxItems -5 gives startIndex 5 and 5 items. With start 3 and maxItems -5, the page
            // is cut at the front: startIndex 0 and 3 items. With start 0 nothing lies before it,
            // so the page is empty (a count of 0 would ask for every item). A missing start or
            // maxItems arrives as 0.
            int startIndex = start;
            // This must be worked out before the next line rewrites maxItems. Afterwards, start 0
            // with maxItems -5 becomes startIndex 0 with maxItems 0, which looks the same as a
            // plain request for everything.
            boolean nothingBefore = maxItems < 0 && start == 0;
            // The first test also catches start 0, because 0 is below any |maxItems| greater than
            // zero; that is the case nothingBefore marks.
            if (maxItems < 0 && start < Math.abs(maxItems)) { startIndex = 0; maxItems = start; }
            else if (maxItems < 0 && start >= Math.abs(maxItems)) { startIndex = start + maxItems; maxItems = Math.abs(maxItems); }

            try {
                // Searches from "0", the UPnP ContentDirectory root container id, with the
                // criteria, "*", the adjusted startIndex and maxItems and the sort string that
                // passed the check above.
                c_2 xModel = a.b.d.a.b.a(device, "0", searchCriteria.toString(), "*", startIndex, maxItems, sortCriteria.toString());
                String musicRevision = xModel.d();
                // The c() and b() values of the result are used only for the page flags and the
                // reported totalCount; the item list itself comes from a().
                int totalCount = xModel.c(), returnedCount = xModel.b();
                // Example: startIndex 20 with 5 returned and totalCount 25 gives isLastPage true;
                // with totalCount 30 it is false. isFirstPage depends only on startIndex, not on
                // how many items came back.
                boolean isFirstPage = startIndex <= 0, isLastPage = (startIndex + returnedCount) >= totalCount;
                JSONArray jSongs = new JSONArray();
                // index is a one-based absolute position. With startIndex 5 the first item on the
                // page gets index 6, the next 7, and so on.
                int index = startIndex + 1;
                // When nothingBefore is set, the returned items are replaced by an empty list, but
                // the search has still run and its counts still feed the flags and totalCount.
                for (a.d.c item : nothingBefore ? new ArrayList<a.d.c>() : xModel.a()) {
                    long size = AllShareService.parseSize(item.v().a(), 0);
                    JSONObject jItem = new JSONObject();
                    jItem.put("albumArt", item.e().a);
                    jItem.put("albumTitle", AllShareService.orUnknown(item.g()));
                    jItem.put("artist", AllShareService.orUnknown(item.l().a));
                    jItem.put("date", AllShareService.parseDateSeconds(item.i(), 0L));
                    jItem.put("genre", AllShareService.orUnknown(item.j()));
                    jItem.put("id", item.a());
                    jItem.put("index", index++);
                    jItem.put("mimeType", item.v().f());
                    // Multiplying by 1000L makes the product a long, so an int value from p()
                    // cannot wrap around.
                    jItem.put("playingTime", item.p() * 1000L);
                    jItem.put("size", size);
                    jItem.put("songTitle", item.d());
                    jItem.put("uri", item.v().d());
                    jItem.put("protocolInfo", a.d.c.a(item));
                    jSongs.put(jItem);
                }
                // Forces both flags when nothing matched. With start 20 and totalCount 0,
                // isFirstPage would otherwise be false because startIndex is above 0.
                if (totalCount == 0) isFirstPage = isLastPage = true;
                jResult.put("songs", jSongs);
                // Clients read these keys with a lower-case "page" (isFirstpage, isLastpage), so
                // renaming them changes the response contract.
                jResult.put("isFirstpage", isFirstPage);
                jResult.put("isLastpage", isLastPage);
                // An empty revision from d() is replaced by the current time in milliseconds, so
                // every such response carries a fresh numeric string instead of "".
                jResult.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
                jResult.put("totalCount", totalCount);
            } catch (q e) {
                // The log line carries the endpoint path and the exception's a() and b() values,
                // and the 400 body is built from b_2.a(e.a(), "").
                logger.error(String.format("[UPnPException : /songs] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                // Any other failure, including JSON errors, returns the fixed code -708304 with
                // status 400.
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            // Only reached when the try completed, so jResult holds every key written above.
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Same flow as getMusicSongs but over music albums. Only search and the ATOZ/ZTOA sort apply,
     * and the result adds totalSongCount. The negative maxItems handling below works exactly as
     * described in getMusicSongs.
     */
    @GET
    @Path("/albums")
    @Produces({"application/json"})
    public Response getMusicAlbums(@QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.container.album.musicAlbum\"");
            // The text match is on upnp:album, the album's title, and not on dc:title.
            if (search != null && !search.isEmpty()) searchCriteria.append(String.format(" and upnp:album contains \"%s\"", escapeCriteria(search)));
            StringBuilder sortCriteria = new StringBuilder();
            if (sort != null && !sort.isEmpty()) {
                String sUp = sort.toUpperCase();
                // Only two tokens are known here; tokens such as DESC_TIME that the songs endpoint
                // accepts give no sort for albums.
                if (sUp.equals("ATOZ")) sortCriteria.append("+upnp:album");
                else if (sUp.equals("ZTOA")) sortCriteria.append("-upnp:album");
            }
            // Same check as in getMusicSongs: the sort is dropped unless the device is an a.a.a.c
            // whose l() accepts it.
            if (!(device instanceof a.a.a.c) || !((a.a.a.c)device).l(sortCriteria.toString())) sortCriteria = new StringBuilder();
            int startIndex = start;
            boolean nothingBefore = maxItems < 0 && start == 0;
            if (maxItems < 0 && start < Math.abs(maxItems)) { startIndex = 0; maxItems = start; }
            else if (maxItems < 0 && start >= Math.abs(maxItems)) { startIndex = start + maxItems; maxItems = Math.abs(maxItems); }
            try {
                c_2 xModel = a.b.d.a.b.a(device, "0", searchCriteria.toString(), "*", startIndex, maxItems, sortCriteria.toString());
                String musicRevision = xModel.d();
                int totalCount = xModel.c(), returnedCount = xModel.b();
                boolean isFirstPage = startIndex <= 0, isLastPage = (startIndex + returnedCount) >= totalCount;
                // songCount adds up q() for the albums returned on this page only.
                JSONArray jAlbums = new JSONArray(); int index = startIndex + 1, songCount = 0;
                for (a.d.c item : nothingBefore ? new ArrayList<a.d.c>() : xModel.a()) {
                    JSONObject jItem = new JSONObject();
                    jItem.put("artist", AllShareService.orUnknown(item.l().a));
                    jItem.put("id", item.a());
                    jItem.put("index", index++);
                    jItem.put("numOfSongs", item.q());
                    jItem.put("title", item.d());
                    jAlbums.put(jItem);
                    // Summed after the album is written, so an album's numOfSongs and its share of
                    // totalSongCount come from the same q() value.
                    songCount += item.q();
                }
                // Same override as in getMusicSongs: an empty result reports a single page that is
                // both first and last.
                if (totalCount == 0) isFirstPage = isLastPage = true;
                jResult.put("albums", jAlbums);
                jResult.put("isFirstpage", isFirstPage);
                jResult.put("isLastpage", isLastPage);
                jResult.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
                jResult.put("totalCount", totalCount);
                // totalSongCount covers only this page. Example: two albums on the page with q()
                // values 12 and 8 give 20, even when totalCount is 50 albums.
                jResult.put("totalSongCount", songCount);
            } catch (q e) {
                logger.error(String.format("[UPnPException : /albums] %s : %s", e.a(), e.b()));
                // The log tag names /albums, so errors from each endpoint can be told apart in the
                // log.
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Lists music artists with optional name search and ATOZ/ZTOA sorting on dc:creator. It pages
     * exactly like getMusicSongs and reports no song total.
     */
    @GET
    @Path("/artists")
    @Produces({"application/json"})
    public Response getMusicArtists(@QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.container.person.musicArtist\"");
            // The text match is on dc:creator, the same property the sort uses.
            if (search != null && !search.isEmpty()) searchCriteria.append(String.format(" and dc:creator contains \"%s\"", escapeCriteria(search)));
            StringBuilder sortCriteria = new StringBuilder();
            if (sort != null && !sort.isEmpty()) {
                String sUp = sort.toUpperCase();
                // Any token other than these two leaves no sort for artists.
                if (sUp.equals("ATOZ")) sortCriteria.append("+dc:creator");
                else if (sUp.equals("ZTOA")) sortCriteria.append("-dc:creator");
            }
            // Same sort check as in the other listings.
            if (!(device instanceof a.a.a.c) || !((a.a.a.c)device).l(sortCriteria.toString())) sortCriteria = new StringBuilder();
            int startIndex = start;
            boolean nothingBefore = maxItems < 0 && start == 0;
            if (maxItems < 0 && start < Math.abs(maxItems)) { startIndex = 0; maxItems = start; }
            else if (maxItems < 0 && start >= Math.abs(maxItems)) { startIndex = start + maxItems; maxItems = Math.abs(maxItems); }
            try {
                c_2 xModel = a.b.d.a.b.a(device, "0", searchCriteria.toString(), "*", startIndex, maxItems, sortCriteria.toString());
                String musicRevision = xModel.d(); int totalCount = xModel.c(), returnedCount = xModel.b();
                boolean isFirstPage = startIndex <= 0, isLastPage = (startIndex + returnedCount) >= totalCount;
                JSONArray jArtists = new JSONArray(); int index = startIndex + 1;
                for (a.d.c item : nothingBefore ? new ArrayList<a.d.c>() : xModel.a()) {
                    JSONObject jItem = new JSONObject();
                    jItem.put("id", item.a());
                    jItem.put("index", index++);
                    // The artist name comes from item.l().a, the same field the song listings use
                    // for their artist value.
                    jItem.put("name", AllShareService.orUnknown(item.l().a));
                    // q() is reported here as numOfAlbums, while the album and genre listings
                    // report the same call as numOfSongs.
                    jItem.put("numOfAlbums", item.q());
                    jArtists.put(jItem);
                }
                if (totalCount == 0) isFirstPage = isLastPage = true;
                jResult.put("artists", jArtists);
                jResult.put("isFirstpage", isFirstPage);
                jResult.put("isLastpage", isLastPage);
                jResult.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
                jResult.put("totalCount", totalCount);
            } catch (q e) {
                logger.error(String.format("[UPnPException : /artists] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Lists music genres with optional search and ATOZ/ZTOA sorting on upnp:genre. Like
     * getMusicAlbums, it adds a totalSongCount that sums q() over the returned page.
     */
    @GET
    @Path("/genres")
    @Produces({"application/json"})
    public Response getMusicGenres(@QueryParam("udn") String udn, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @QueryParam("search") String search, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.container.genre.musicGenre\"");
            // The text match is on upnp:genre.
            if (search != null && !search.isEmpty()) searchCriteria.append(String.format(" and upnp:genre contains \"%s\"", escapeCriteria(search)));
            StringBuilder sortCriteria = new StringBuilder();
            if (sort != null && !sort.isEmpty()) {
                String sUp = sort.toUpperCase();
                if (sUp.equals("ATOZ")) sortCriteria.append("+upnp:genre");
                else if (sUp.equals("ZTOA")) sortCriteria.append("-upnp:genre");
            }
            if (!(device instanceof a.a.a.c) || !((a.a.a.c)device).l(sortCriteria.toString())) sortCriteria = new StringBuilder();
            int startIndex = start;
            boolean nothingBefore = maxItems < 0 && start == 0;
            if (maxItems < 0 && start < Math.abs(maxItems)) { startIndex = 0; maxItems = start; }
            else if (maxItems < 0 && start >= Math.abs(maxItems)) { startIndex = start + maxItems; maxItems = Math.abs(maxItems); }
            try {
                c_2 xModel = a.b.d.a.b.a(device, "0", searchCriteria.toString(), "*", startIndex, maxItems, sortCriteria.toString());
                String musicRevision = xModel.d(); int totalCount = xModel.c(), returnedCount = xModel.b();
                boolean isFirstPage = startIndex <= 0, isLastPage = (startIndex + returnedCount) >= totalCount;
                JSONArray jGenres = new JSONArray(); int index = startIndex + 1, songCount = 0;
                for (a.d.c item : nothingBefore ? new ArrayList<a.d.c>() : xModel.a()) {
                    JSONObject jItem = new JSONObject();
                    jItem.put("id", item.a());
                    jItem.put("index", index++);
                    // The genre name comes from item.j(), the same call the song listings use for
                    // their genre field.
                    jItem.put("name", AllShareService.orUnknown(item.j()));
                    jItem.put("numOfSongs", item.q());
                    jGenres.put(jItem);
                    songCount += item.q();
                }
                if (totalCount == 0) isFirstPage = isLastPage = true;
                jResult.put("genres", jGenres);
                jResult.put("isFirstpage", isFirstPage);
                jResult.put("isLastpage", isLastPage);
                jResult.put("musicRevision", musicRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : musicRevision);
                jResult.put("totalCount", totalCount);
                // Only this page's genres count here, as in getMusicAlbums.
                jResult.put("totalSongCount", songCount);
            } catch (q e) {
                logger.error(String.format("[UPnPException : /genres] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Lists the audio items under one album by using albumId as the search root instead of "0". It
     * takes no text search and returns no musicRevision. With no sort parameter it defaults to
     * +dc:title (title ascending), while an unknown token still yields no sort.
     */
    @GET
    @Path("/albums/{albumId}/songs")
    @Produces({"application/json"})
    public Response getSongsByAlbumId(@QueryParam("udn") String udn, @PathParam("albumId") String albumId, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
            StringBuilder sortCriteria = new StringBuilder();
            // Only a null or empty sort gets the +dc:title default; a present but unrecognised
            // token skips it.
            if (sort != null && !sort.isEmpty()) {
                String sUp = sort.toUpperCase();
                if (sUp.equals("ATOZ")) sortCriteria.append("+dc:title");
                else if (sUp.equals("ZTOA")) sortCriteria.append("-dc:title");
                else if (sUp.equals("DESC_TIME")) sortCriteria.append("-res@duration");
                else if (sUp.equals("ASC_TIME")) sortCriteria.append("+res@duration");
                else if (sUp.equals("DESC_ALBUM")) sortCriteria.append("-upnp:album");
                else if (sUp.equals("ASC_ALBUM")) sortCriteria.append("+upnp:album");
                else if (sUp.equals("DESC_ARTIST")) sortCriteria.append("-dc:creator");
                else if (sUp.equals("ASC_ARTIST")) sortCriteria.append("+dc:creator");
                else if (sUp.equals("DESC_GENRE")) sortCriteria.append("-upnp:genre");
                else if (sUp.equals("ASC_GENRE")) sortCriteria.append("+upnp:genre");
                else if (sUp.equals("RECENT")) sortCriteria.append("-dc:date");
                else if (sUp.equals("OLD")) sortCriteria.append("+dc:date");
            } else sortCriteria.append("+dc:title");
            // The +dc:title default also has to pass the check, so a device that fails it gets
            // unsorted results even without a sort parameter.
            if (!(device instanceof a.a.a.c) || !((a.a.a.c)device).l(sortCriteria.toString())) sortCriteria = new StringBuilder();
            int startIndex = start;
            boolean nothingBefore = maxItems < 0 && start == 0;
            if (maxItems < 0 && start < Math.abs(maxItems)) { startIndex = 0; maxItems = start; }
            else if (maxItems < 0 && start >= Math.abs(maxItems)) { startIndex = start + maxItems; maxItems = Math.abs(maxItems); }
            try {
                // albumId from the path is passed as given; only user text placed inside the
                // criteria string is escaped.
                c_2 xModel = a.b.d.a.b.a(device, albumId, searchCriteria.toString(), "*", startIndex, maxItems, sortCriteria.toString());
                int totalCount = xModel.c(), returnedCount = xModel.b();
                boolean isFirstPage = startIndex <= 0, isLastPage = (startIndex + returnedCount) >= totalCount;
                JSONArray jSongs = new JSONArray(); int index = startIndex + 1;
                for (a.d.c item : nothingBefore ? new ArrayList<a.d.c>() : xModel.a()) {
                    long size = AllShareService.parseSize(item.v().a(), 0);
                    JSONObject jItem = new JSONObject();
                    jItem.put("albumArt", item.e().a);
                    // Every item echoes the path's albumId rather than a value taken from the
                    // item.
                    jItem.put("albumId", albumId);
                    jItem.put("albumTitle", AllShareService.orUnknown(item.g()));
                    jItem.put("artist", AllShareService.orUnknown(item.l().a));
                    jItem.put("date", AllShareService.parseDateSeconds(item.i(), 0L));
                    jItem.put("genre", AllShareService.orUnknown(item.j()));
                    jItem.put("id", item.a());
                    jItem.put("index", index++);
                    jItem.put("mimeType", item.v().f());
                    jItem.put("playingTime", item.p() * 1000L);
                    jItem.put("size", size);
                    jItem.put("songTitle", item.d());
                    jItem.put("uri", item.v().d());
                    jItem.put("protocolInfo", a.d.c.a(item));
                    jSongs.put(jItem);
                }
                if (totalCount == 0) isFirstPage = isLastPage = true;
                jResult.put("songs", jSongs);
                jResult.put("isFirstpage", isFirstPage);
                jResult.put("isLastpage", isLastPage);
                // The response has no musicRevision key, unlike the top-level listings.
                jResult.put("totalCount", totalCount);
            } catch (q e) {
                logger.error(String.format("[UPnPException : /albums/{albumId}/songs] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Same as getSongsByAlbumId, but rooted at artistId, with the same default +dc:title sort and
     * paging.
     */
    @GET
    @Path("/artists/{artistId}/songs")
    @Produces({"application/json"})
    public Response getSongsByArtistId(@QueryParam("udn") String udn, @PathParam("artistId") String artistId, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
            StringBuilder sortCriteria = new StringBuilder();
            if (sort != null && !sort.isEmpty()) {
                String sUp = sort.toUpperCase();
                if (sUp.equals("ATOZ")) sortCriteria.append("+dc:title");
                else if (sUp.equals("ZTOA")) sortCriteria.append("-dc:title");
                else if (sUp.equals("DESC_TIME")) sortCriteria.append("-res@duration");
                else if (sUp.equals("ASC_TIME")) sortCriteria.append("+res@duration");
                else if (sUp.equals("DESC_ALBUM")) sortCriteria.append("-upnp:album");
                else if (sUp.equals("ASC_ALBUM")) sortCriteria.append("+upnp:album");
                else if (sUp.equals("DESC_ARTIST")) sortCriteria.append("-dc:creator");
                else if (sUp.equals("ASC_ARTIST")) sortCriteria.append("+dc:creator");
                else if (sUp.equals("DESC_GENRE")) sortCriteria.append("-upnp:genre");
                else if (sUp.equals("ASC_GENRE")) sortCriteria.append("+upnp:genre");
                else if (sUp.equals("RECENT")) sortCriteria.append("-dc:date");
                else if (sUp.equals("OLD")) sortCriteria.append("+dc:date");
            } else sortCriteria.append("+dc:title");
            if (!(device instanceof a.a.a.c) || !((a.a.a.c)device).l(sortCriteria.toString())) sortCriteria = new StringBuilder();
            int startIndex = start;
            boolean nothingBefore = maxItems < 0 && start == 0;
            if (maxItems < 0 && start < Math.abs(maxItems)) { startIndex = 0; maxItems = start; }
            else if (maxItems < 0 && start >= Math.abs(maxItems)) { startIndex = start + maxItems; maxItems = Math.abs(maxItems); }
            try {
                // artistId from the path is the search root, and the class filter still limits
                // results to audio items.
                c_2 xModel = a.b.d.a.b.a(device, artistId, searchCriteria.toString(), "*", startIndex, maxItems, sortCriteria.toString());
                int totalCount = xModel.c(), returnedCount = xModel.b();
                boolean isFirstPage = startIndex <= 0, isLastPage = (startIndex + returnedCount) >= totalCount;
                JSONArray jSongs = new JSONArray(); int index = startIndex + 1;
                for (a.d.c item : nothingBefore ? new ArrayList<a.d.c>() : xModel.a()) {
                    JSONObject jItem = new JSONObject();
                    jItem.put("albumArt", item.e().a);
                    // Each item echoes the path's artistId under the key albumId.
                    jItem.put("albumId", artistId);
                    jItem.put("albumTitle", AllShareService.orUnknown(item.g()));
                    jItem.put("artist", AllShareService.orUnknown(item.l().a));
                    jItem.put("date", AllShareService.parseDateSeconds(item.i(), 0L));
                    jItem.put("genre", AllShareService.orUnknown(item.j()));
                    jItem.put("id", item.a());
                    jItem.put("index", index++);
                    jItem.put("mimeType", item.v().f());
                    jItem.put("playingTime", item.p() * 1000L);
                    // Size is computed inline here, where the album handler computes it before
                    // building the object; the value is the same.
                    jItem.put("size", AllShareService.parseSize(item.v().a(), 0));
                    jItem.put("songTitle", item.d());
                    jItem.put("uri", item.v().d());
                    jItem.put("protocolInfo", a.d.c.a(item));
                    jSongs.put(jItem);
                }
                if (totalCount == 0) isFirstPage = isLastPage = true;
                jResult.put("songs", jSongs);
                jResult.put("isFirstpage", isFirstPage);
                jResult.put("isLastpage", isLastPage);
                jResult.put("totalCount", totalCount);
            } catch (q e) {
                logger.error(String.format("[UPnPException : /artists/{artistId}/songs] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Same as getSongsByAlbumId, but rooted at genreId, with the same default sort, paging and
     * page flags.
     */
    @GET
    @Path("/genres/{genreId}/songs")
    @Produces({"application/json"})
    public Response getSongsByGenreId(@QueryParam("udn") String udn, @PathParam("genreId") String genreId, @QueryParam("sort") String sort, @QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
            StringBuilder sortCriteria = new StringBuilder();
            if (sort != null && !sort.isEmpty()) {
                String sUp = sort.toUpperCase();
                if (sUp.equals("ATOZ")) sortCriteria.append("+dc:title");
                else if (sUp.equals("ZTOA")) sortCriteria.append("-dc:title");
                else if (sUp.equals("DESC_TIME")) sortCriteria.append("-res@duration");
                else if (sUp.equals("ASC_TIME")) sortCriteria.append("+res@duration");
                else if (sUp.equals("DESC_ALBUM")) sortCriteria.append("-upnp:album");
                else if (sUp.equals("ASC_ALBUM")) sortCriteria.append("+upnp:album");
                else if (sUp.equals("DESC_ARTIST")) sortCriteria.append("-dc:creator");
                else if (sUp.equals("ASC_ARTIST")) sortCriteria.append("+dc:creator");
                else if (sUp.equals("DESC_GENRE")) sortCriteria.append("-upnp:genre");
                else if (sUp.equals("ASC_GENRE")) sortCriteria.append("+upnp:genre");
                else if (sUp.equals("RECENT")) sortCriteria.append("-dc:date");
                else if (sUp.equals("OLD")) sortCriteria.append("+dc:date");
            } else sortCriteria.append("+dc:title");
            if (!(device instanceof a.a.a.c) || !((a.a.a.c)device).l(sortCriteria.toString())) sortCriteria = new StringBuilder();
            int startIndex = start;
            boolean nothingBefore = maxItems < 0 && start == 0;
            if (maxItems < 0 && start < Math.abs(maxItems)) { startIndex = 0; maxItems = start; }
            else if (maxItems < 0 && start >= Math.abs(maxItems)) { startIndex = start + maxItems; maxItems = Math.abs(maxItems); }
            try {
                // genreId from the path is the search root for the audio-item search.
                c_2 xModel = a.b.d.a.b.a(device, genreId, searchCriteria.toString(), "*", startIndex, maxItems, sortCriteria.toString());
                int totalCount = xModel.c(), returnedCount = xModel.b();
                boolean isFirstPage = startIndex <= 0, isLastPage = (startIndex + returnedCount) >= totalCount;
                JSONArray jSongs = new JSONArray(); int index = startIndex + 1;
                for (a.d.c item : nothingBefore ? new ArrayList<a.d.c>() : xModel.a()) {
                    JSONObject jItem = new JSONObject();
                    jItem.put("albumArt", item.e().a);
                    // Each item echoes the path's genreId under the key albumId.
                    jItem.put("albumId", genreId);
                    jItem.put("albumTitle", AllShareService.orUnknown(item.g()));
                    jItem.put("artist", AllShareService.orUnknown(item.l().a));
                    jItem.put("date", AllShareService.parseDateSeconds(item.i(), 0L));
                    jItem.put("genre", AllShareService.orUnknown(item.j()));
                    jItem.put("id", item.a());
                    jItem.put("index", index++);
                    jItem.put("mimeType", item.v().f());
                    jItem.put("playingTime", item.p() * 1000L);
                    jItem.put("size", AllShareService.parseSize(item.v().a(), 0));
                    jItem.put("songTitle", item.d());
                    jItem.put("uri", item.v().d());
                    jItem.put("protocolInfo", a.d.c.a(item));
                    jSongs.put(jItem);
                }
                if (totalCount == 0) isFirstPage = isLastPage = true;
                jResult.put("songs", jSongs);
                jResult.put("isFirstpage", isFirstPage);
                jResult.put("isLastpage", isLastPage);
                jResult.put("totalCount", totalCount);
            } catch (q e) {
                logger.error(String.format("[UPnPException : /genres/{genreId}/songs] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Returns details for one item id as a flat JSON object, using only the first search result.
     * If the search returns no items, the response is an empty object with status 200.
     */
    @GET
    @Path("/songs/{id}")
    @Produces({"application/json"})
    public Response getMusicSong(@QueryParam("udn") String udn, @PathParam("id") String id, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
            StringBuilder sortCriteria = new StringBuilder();
            try {
                // Starts at 0 with a count of 0 and an empty sort, and only element 0 of a() is
                // read afterwards.
                c_2 xModel = a.b.d.a.b.a(device, id, searchCriteria.toString(), "*", 0, 0, sortCriteria.toString());
                // a() is called twice, here and on the next line, so both calls must see the same
                // list.
                if (xModel.a().size() > 0) {
                    a.d.c item = xModel.a().get(0);
                    jResult.put("mime_type", item.v().f());
                    jResult.put("title", item.d());
                    jResult.put("duration", item.p() * 1000L);
                    jResult.put("size", AllShareService.parseSize(item.v().a(), 0));
                    jResult.put("artist", AllShareService.orUnknown(item.l().a));
                    jResult.put("composer", item.h());
                    jResult.put("album", AllShareService.orUnknown(item.g()));
                    // year is the raw i() value, while the listings pass the same call through
                    // parseDateSeconds for their date field.
                    jResult.put("year", item.i());
                    jResult.put("thumbnail", item.e().a);
                }
            } catch (q e) {
                logger.error(String.format("[UPnPException : /songs/{id}] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            // Also reached when no item matched, giving {} with status 200.
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * Takes a JSON body with udn, items.view, items.depth1.status and items.depth1.items. For view
     * SONG it returns the listed ids, or every audio item except them when status is EXCLUDE. For
     * any other view it searches from the first id using a.g.a_2.b as criteria and returns the
     * results as itemList.
     */
    @POST
    @Path("/songs/itemList")
    @Produces({"application/json"})
    public Response getMusicSongsItemList(String params, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject jResult = new JSONObject();
        // Parsing runs outside any try, and org.json getString/getJSONObject throw JSONException
        // on a missing key. A malformed body therefore escapes the method instead of getting the
        // -708304 response, and a missing udn throws before the null check below.
        JSONObject jParams = new JSONObject(params);
        String udn = jParams.getString("udn");
        if (udn != null && !udn.isEmpty()) {
            a.g.b device = upnpService.c(udn);
            JSONObject jItems = jParams.getJSONObject("items");
            // view is compared with equalsIgnoreCase, so "song" and "SONG" take the same branch.
            String view = jItems.getString("view");
            // Only the status and items fields of MusicItemList are used here; the ids are read as
            // strings and cast back when used.
            MusicItemList items = new MusicItemList(this);
            JSONObject jDepth1 = jItems.getJSONObject("depth1");
            // Any status other than EXCLUDE, in any case, is treated as a list of ids to include.
            items.status = jDepth1.getString("status");
            JSONArray array = jDepth1.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) items.items.add(array.getString(i));
            String startItem = "0";
            StringBuilder searchCriteria = new StringBuilder("upnp:class derivedfrom \"object.item.audioItem\"");
            if (view.equalsIgnoreCase("SONG")) {
                // Each template holds one id; eqOp ends with the joining operator and itemOp
                // closes the group, so the ids come out as one parenthesised clause.
                String eqOp = "@id = \"%s\" or ", itemOp = "@id = \"%s\")";
                // Example: ids 7 and 9 with INCLUDE give " and (@id = "7" or @id = "9")", while
                // EXCLUDE gives " and (@id != "7" and @id != "9")", which keeps every audio item
                // except those two.
                if (items.status.equalsIgnoreCase("EXCLUDE")) { eqOp = "@id != \"%s\" and "; itemOp = "@id != \"%s\")"; }
                StringBuilder condition = new StringBuilder(" and (");
                int i;
                // The loop writes every id but the last, each followed by its joining operator.
                // The last id closes the parenthesis; with no ids it is "", which no item has.
                for (i = 0; i < items.items.size() - 1; i++) condition.append(String.format(eqOp, escapeCriteria((String) items.items.get(i))));
                // After the loop, i equals size - 1, which is the index of the last id.
                condition.append(String.format(itemOp, escapeCriteria(items.items.isEmpty() ? "" : (String) items.items.get(i))));
                searchCriteria.append(condition);
            } else startItem = items.items.isEmpty() ? "" : (String) items.items.get(0);
            c_2 xModel = null;
            try {
                // In the SONG view startItem stays "0", so the @id clause is applied across the
                // whole library. Both branches use start 0, count 0 and no sort.
                if (view.equalsIgnoreCase("SONG")) xModel = a.b.d.a.b.a(device, startItem, searchCriteria.toString(), "*", 0, 0, "");
                else xModel = a.b.d.a.b.a(device, startItem, a.g.a_2.b, "*", 0, 0, "");
            } catch (q e) {
                logger.error(String.format("[UPnPException : /songs/itemList] %s : %s", e.a(), e.b()));
                return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
            }
            JSONArray jItemList = new JSONArray();
            // xModel is non-null here, because each branch of the try either assigns it or
            // returns. This loop runs outside the try, so an exception while building items is not
            // turned into a 400 response.
            for (a.d.c song : xModel.a()) {
                JSONObject jItem = new JSONObject();
                jItem.put("mime_type", song.v().f());
                jItem.put("title", song.d());
                jItem.put("duration", song.p() * 1000L);
                jItem.put("size", AllShareService.parseSize(song.v().a(), 0));
                jItem.put("artist", AllShareService.orUnknown(song.l().a));
                jItem.put("composer", song.h());
                jItem.put("album", AllShareService.orUnknown(song.g()));
                jItem.put("year", song.i());
                jItem.put("thumbnail", song.e().a);
                // The key is contentUrl here, where the listings use uri for the same v().d()
                // value.
                jItem.put("contentUrl", song.v().d());
                jItem.put("protocolInfo", a.d.c.a(song));
                jItemList.put(jItem);
            }
            jResult.put("itemList", jItemList);
            // Items keep the order of a() and carry no index or paging fields.
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        } else {
            return Response.ok(jResult, MediaType.APPLICATION_JSON).build();
        }
    }
}
