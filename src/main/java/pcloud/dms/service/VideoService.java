/*
 * Serves JSON endpoints under /DMS/media/video for the video items of the device named by a udn.
 * The three read endpoints build a search criteria string that starts by restricting to
 * object.item.videoItem. It can be narrowed by a title substring or by item ids. They pass it,
 * with a sort string, offset and count, to a.b.d.a.b.a and turn the returned items into
 * JSONObjects. A q exception is logged and answered by ResponseHelper.jsonResponse with status 400
 * and a code from b_2.a; any other exception caught in the try gets a fixed code. The bookmark
 * endpoint answers with a bare status and no body.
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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import link.util.system.l;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/DMS/media/video")
public class VideoService {
	/**
	 * Obtained once from pcloud.b.k.a_2.e() and shared by every request; each endpoint passes the
	 * udn to its c method to get the device.
	 */
	static private pcloud.b.k.a_2 mediaManager = pcloud.b.k.a_2.e();
	private static Logger logger = LoggerFactory.getLogger(VideoService.class);
	
	// Escapes quotes and backslashes inside a quoted UPnP search criteria value
	private static String escapeCriteria(String value) {
		// Backslashes must be doubled before quotes are escaped, or the backslash added in front
		// of each quote would be doubled too; a"b\ becomes a\"b\\.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * Returns one page as clips, isFirstpage, isLastpage, videoRevision and totalCount. A missing
	 * udn gives an empty object with 200, and maxItems outside -300 to 300 gives a 400 before any
	 * device work.
	 */
	@Path("/clips")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVideoClips(@QueryParam("udn") String udn,
			@QueryParam("sort") String sort, @QueryParam("start") int start, 
			@QueryParam("maxItems") int maxItems,  @QueryParam("search") String search,
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		
		JSONObject returnObject = new JSONObject();
		if (udn == null || udn.isEmpty()) {
			return Response.ok(returnObject, MediaType.APPLICATION_JSON).build();
		}
		if(maxItems < -300 || maxItems > 300) {
			logger.error("maxItems is invalid."+maxItems);
			return pcloud.a.a.ResponseHelper.jsonResponse("-708305", 400, request, response);
		}
		
		a.g.b device = mediaManager.c(udn);
		
		StringBuilder stageSearch = new StringBuilder();
		stageSearch.append("upnp:class derivedfrom \"object.item.videoItem\"");
		if(search != null && !search.isEmpty()) {
			// The search text is matched as one substring inside quotes, so Tom "X" becomes
			// dc:title contains "Tom \"X\"".
			stageSearch.append(String.format(" and dc:title contains \"%s\"", escapeCriteria(search)));
		}		
		
		StringBuilder stageSort = new StringBuilder();
		if(sort != null && !sort.isEmpty()) {
			// Keys are upper-cased first, so atoz and ATOZ both give +dc:title; a key that matches
			// no case leaves stageSort empty.
			switch(sort.toUpperCase())
			{
				case "ATOZ":
					stageSort.append("+dc:title");
					break;
				case "ZTOA":
					stageSort.append("-dc:title");
					break;
				case "DESC_TIME":
					stageSort.append("-res@duration"); 
					break;
				case "ASC_TIME":
					stageSort.append("+res@duration"); 
					break;
				case "RECENT":
					stageSort.append("-dc:date");
					break;
				case "OLD":
					stageSort.append("+dc:date");
					break;
				case "DESC_SIZE":
					stageSort.append("-res@size");
					break;
				case "ASC_SIZE":
					stageSort.append("+res@size");
					break;
			}
		}
		// The sort string is kept only when device is an a.a.a.c whose l method accepts it;
		// otherwise an empty sort is sent.
		if(!(device instanceof a.a.a.c && ((a.a.a.c)device).l(stageSort.toString()))) {
			stageSort = new StringBuilder();
		}	
				
		// A negative maxItems pages backwards from start; from start 0 the page is empty (a count
		// of 0 would ask for every item).
		int indexFix = start;
		boolean nothingBefore = maxItems < 0 && start == 0;
		// start 3, maxItems -10: only three items come before, so the offset becomes 0 and the
		// count 3. With start 0 the count becomes 0, which is why nothingBefore throws that result
		// away.
		if(maxItems < 0 && start < Math.abs(maxItems)) {
			maxItems = start;
			indexFix = 0;
		} else if (maxItems < 0 && start >= Math.abs(maxItems)) {
			// start 10, maxItems -4 gives offset 6 and count 4.
			indexFix = start+maxItems;
			maxItems = Math.abs(maxItems);
		}
		
		int totalCount, returnedTotalCount;
		String videoRevision;
		boolean isFirstPage, isLastPage;
		
		try	{
			c_2 browseResult = a.b.d.a.b.a(device, "0", stageSearch.toString(), "*", indexFix, maxItems, stageSort.toString());
			videoRevision = browseResult.d();
			totalCount = browseResult.c();
			returnedTotalCount = browseResult.b();
			// Example: offset 6 with 4 items returned out of 10 gives 6 + 4 >= 10, so this is the
			// last page.
			isFirstPage = indexFix <= 0;
			isLastPage = (indexFix+returnedTotalCount) >= totalCount;
			
			JSONArray videoClipsArray = new JSONArray(); 
			// With nothingBefore the items are dropped, but the counts and revision from the
			// result are still reported.
			ArrayList<a.d.c> videoClips = nothingBefore ? new ArrayList<a.d.c>() : browseResult.a();
			
			// Indexes are 1-based positions in the whole list, so offset 6 numbers the first clip
			// 7.
			int index = indexFix+1;
			for(a.d.c videoClip: videoClips) {
				
				long size = AllShareService.parseSize(videoClip.v().a(), 0);
				
				JSONObject videoClipObject = new JSONObject(); 
				
				videoClipObject.put("createdDate", AllShareService.parseDateSeconds(videoClip.i(), 0L));
				videoClipObject.put("id", videoClip.a());
				videoClipObject.put("index", index++);
				videoClipObject.put("playingTime", (videoClip.p()*1000L));
				videoClipObject.put("resolution", videoClip.v().g());
				videoClipObject.put("size", size);
				String thumbnailUri = videoClip.e().a;
				// Fall back to the last JPEG_TN resource
				if (thumbnailUri == null || thumbnailUri.isEmpty())	{
					for (a.d.f item : videoClip.r())	{
						if (item.c().contains("JPEG_TN"))	{
							thumbnailUri = item.d();
						}
					}
				}	
				// If no resource matched, thumbnailUri stays null or empty; with org.json, putting
				// a null value leaves the key out.
				videoClipObject.put("thumbnailUri", thumbnailUri);
				videoClipObject.put("title", videoClip.d());
				videoClipObject.put("uri", videoClip.v().d());
				
				String mimeType = videoClip.v().f();
				String extension = l.c(mimeType);
				
				// video/wtv always gets the wtv extension, whatever l.c returned. A null mimeType
				// throws here, and the catch below then turns the whole page into the fixed-code
				// error.
				if (mimeType.equalsIgnoreCase("video/wtv"))	{
					extension = "wtv";
				}
				String uploadFilename;
				// Title Trip with extension mp4 gives Trip.mp4; with no extension the bare title
				// is used.
				if (extension != null && !extension.isEmpty())	{
					uploadFilename = String.format("%s.%s",videoClip.d(),extension);
				}	
				else	{
					uploadFilename = videoClip.d();
				}	
				
				videoClipObject.put("mimeType", mimeType);
				videoClipObject.put("fileName", uploadFilename);
				
				String captionType = videoClip.u();
				String captionUrl = videoClip.s();
				String captionUrl2 = videoClip.t();				
				JSONObject captionInfoObj = new JSONObject();
				
				// A URL from s() takes precedence and is labelled SMI. The t() URL is used only
				// when u() also gives a type, and otherwise no captionInfo key is written.
				if (captionUrl != null && !captionUrl.isEmpty())	{
					captionInfoObj.put("captionURL", captionUrl);
					captionInfoObj.put("captionType", "SMI");
					videoClipObject.put("captionInfo", captionInfoObj);
				}	
				else	{
					if (captionType != null && !captionType.isEmpty()
							&& captionUrl2 != null && !captionUrl2.isEmpty())	{
						captionInfoObj.put("captionURL", captionUrl2);
						captionInfoObj.put("captionType", captionType);
						videoClipObject.put("captionInfo", captionInfoObj);
					}
				}
				videoClipObject.put("protocolInfo", a.d.c.a(videoClip));
				videoClipObject.put("bookmark", videoClip.m());
				
				videoClipsArray.put(videoClipObject);
			}
			
			// An empty result reports both flags true even at a nonzero offset, where isFirstPage
			// would otherwise be false.
			if (totalCount == 0)	{
				isFirstPage = true;
				isLastPage = true;
			}
			
			returnObject.put("clips", videoClipsArray);
			returnObject.put("isFirstpage", isFirstPage);
			returnObject.put("isLastpage", isLastPage);
			// An empty revision is replaced by the current time in milliseconds, so it differs on
			// every call; a null revision throws and is caught below.
			returnObject.put("videoRevision", videoRevision.isEmpty() ? String.valueOf(System.currentTimeMillis()) : videoRevision);
			returnObject.put("totalCount", totalCount);
		}
		catch(q e)
		{
			logger.error(String.format("[UPnPException : /clips] %s : %s",e.a(),e.b()));
			return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
		}
		
		return Response.ok(returnObject, MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Passes id where getVideoClips passes "0", with offset 0 and count 0, and maps only the first
	 * returned item. An empty result gives {} with 200.
	 */
	@Path("/clips/{id}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVideoClip(@QueryParam("udn") String udn,
			@PathParam("id") String id,  @Context HttpServletRequest request, @Context HttpServletResponse response) {
		
		JSONObject returnObject = new JSONObject();
		if (udn == null || udn.isEmpty()) {
			return Response.ok(returnObject, MediaType.APPLICATION_JSON).build();
		}
		
		a.g.b device = mediaManager.c(udn);
		
		StringBuilder stageSearch = new StringBuilder();
		stageSearch.append("upnp:class derivedfrom \"object.item.videoItem\"");
		
		StringBuilder stageSort = new StringBuilder();		
						
		try	{
			c_2 browseResult = a.b.d.a.b.a(device, id, stageSearch.toString(), "*", 0, 0, stageSort.toString());
			
			ArrayList<a.d.c> videoClips = browseResult.a();
			
			if(videoClips.size() > 0) {
				a.d.c videoClip = videoClips.get(0);
				
				returnObject.put("mimeType", videoClip.v().f());
				returnObject.put("title", videoClip.d());
				returnObject.put("resolution", videoClip.v().g());
				returnObject.put("duration", videoClip.p()*1000L);
				long size = AllShareService.parseSize(videoClip.v().a(), 0);
				returnObject.put("size", size);
				
				String thumbnailUri = videoClip.e().a;
				// Fall back to the last JPEG_TN resource
				if (thumbnailUri == null || thumbnailUri.isEmpty())	{
					for (a.d.f item : videoClip.r())	{
						if (item.c().contains("JPEG_TN"))	{
							thumbnailUri = item.d();
						}
					}
				}	
				returnObject.put("thumbnailUri", thumbnailUri);
				
				returnObject.put("date", AllShareService.parseDateSeconds(videoClip.i(), 0L));
				returnObject.put("subtitle", "");
			}
		}
		catch(q e)
		{
			logger.error(String.format("[UPnPException : /clips/{id}] %s : %s",e.a(),e.b()));
			return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
		}
		
		return Response.ok(returnObject, MediaType.APPLICATION_JSON).build();	
	}
	
	/**
	 * Expects a body of the form {udn, items:{view, depth1:{status, items:[ids]}}}. These reads
	 * happen outside any try, so a missing key or malformed body throws JSONException out of the
	 * method instead of producing the fixed-code response.
	 */
	@Path("/clips/itemList")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getVideoClipsItemList(String requestBody, 
			@Context HttpServletRequest request, @Context HttpServletResponse response) {
		
		JSONObject returnObject = new JSONObject();
		JSONObject param = new JSONObject(requestBody);
		String deviceId = param.getString("udn");
		
		if (deviceId == null || deviceId.isEmpty()) {
			return Response.ok(returnObject, MediaType.APPLICATION_JSON).build();
		}
		
		a.g.b device = mediaManager.c(deviceId);
		
		JSONObject items = param.getJSONObject("items");
		String view = items.getString("view");
		
		VideoItemList filter = new VideoItemList(this);
		JSONObject depth1Obj = items.getJSONObject("depth1");
		filter.status = depth1Obj.getString("status");
		JSONArray itemsArray = depth1Obj.getJSONArray("items");
		for (int i = 0; i < itemsArray.length(); i++)	{
			filter.items.add(itemsArray.getString(i));
		}			
		
		StringBuilder stageSearch = new StringBuilder();
		stageSearch.append("upnp:class derivedfrom \"object.item.videoItem\"");
		
		// This endpoint always searches from container "0", with no paging and no sort.
		String containerId = "0";
		
		// Only the CLIP view adds an id filter. EXCLUDE turns ["a","b"] into ' and (@id != "a"
		// and @id != "b")'; any other status uses = joined with or.
		if (view.equalsIgnoreCase("CLIP"))	{
			String selStatus = "=";
			String andorString = "or";
			if (filter.status.equalsIgnoreCase("EXCLUDE"))	{
				selStatus = "!=";
				andorString = "and";
			}			
			StringBuilder temp = new StringBuilder();
			temp.append(" and (");
			int i;
			// The last id is appended after the loop to close the parenthesis. With no ids it is
			// "", which no item has.
			for (i = 0; i < filter.items.size() - 1; i++)	{
				temp.append(String.format("@id %s \"%s\" %s ", selStatus, escapeCriteria((String) filter.items.get(i)), andorString));
			}
			// For ids a, b, c the loop writes a and b, each followed by the joiner, and leaves i
			// at 2. This line adds c and the closing parenthesis, giving ' and (@id = "a" or @id =
			// "b" or @id = "c")'.
			temp.append(String.format("@id %s \"%s\")", selStatus, escapeCriteria(filter.items.isEmpty() ? "" : (String) filter.items.get(i))));
			stageSearch.append(temp);
		}
		
		StringBuilder stageSort = new StringBuilder();	
			
		c_2 browseResult;
		try {
			browseResult = a.b.d.a.b.a(device, containerId, stageSearch.toString(), "*", 0, 0, stageSort.toString());
		} catch (q e) {
			logger.error(String.format("[UPnPException : /clips/itemList] %s : %s",e.a(),e.b()));
			return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), ""), 400, request, response);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return pcloud.a.a.ResponseHelper.jsonResponse("-708304", 400, request, response);
		}
		
		JSONArray videoClipsArray = new JSONArray();
		ArrayList<a.d.c> videoClips = browseResult.a();
			
		// Mapping runs outside the try, so an exception while reading an item is not turned into a
		// JSON error response.
		for(a.d.c videoClip: videoClips) {
			
			long size = AllShareService.parseSize(videoClip.v().a(), 0);
			
			JSONObject videoClipObject = new JSONObject(); 		
			
			videoClipObject.put("mimeType", videoClip.v().f());
			videoClipObject.put("title", videoClip.d());
			videoClipObject.put("resolution", videoClip.v().g());
			videoClipObject.put("duration", videoClip.p()*1000L);
			videoClipObject.put("size", size);
			
			String thumbnailUri = videoClip.e().a;
			// Fall back to the last JPEG_TN resource
			if (thumbnailUri == null || thumbnailUri.isEmpty())	{
				for (a.d.f item : videoClip.r())	{
					if (item.c().contains("JPEG_TN"))	{
						thumbnailUri = item.d();
					}
				}
			}	
			
			videoClipObject.put("thumbnailUri", thumbnailUri);
			// The same value that getVideoClips returns as uri, under the key contentUrl.
			videoClipObject.put("contentUrl", videoClip.v().d());
			videoClipObject.put("date", AllShareService.parseDateSeconds(videoClip.i(), 0L));
			videoClipObject.put("subtitle", "");
			
			videoClipsArray.put(videoClipObject);
		}
		
		returnObject.put("itemList", videoClipsArray);
	
		return Response.ok(returnObject, MediaType.APPLICATION_JSON).build();
	}
	
	/**
	 * Missing ids or a negative seconds value give 400. Any exception, including from the device
	 * lookup, gives 500, and otherwise the answer is 200.
	 */
	@Path("/clips/bookmark/{udn}/{id}/{seconds}")
	@PUT	
	@Produces(MediaType.APPLICATION_JSON)
	public Response setBookmark(@PathParam("udn") String udn,
			@PathParam("id") String id, @PathParam("seconds") int seconds) {
		if(id == null || id.isEmpty() || udn == null || udn.isEmpty() || seconds < 0) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		
		try {
			a.g.b device = mediaManager.c(udn);
			// When the X_SetBookmark check is false, nothing is sent, yet the method still returns
			// 200.
			if(a.e.a.a.a.a_2.a(device, "X_SetBookmark"))
				a.e.a.a.a.a_2.a(device, 0, 0, id, seconds);
		}
		catch(Exception e) {
			return Response.status(Status.INTERNAL_SERVER_ERROR).build();
		}
		
		return Response.ok().build();
	}
}
