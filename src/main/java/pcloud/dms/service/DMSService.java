/*
 * Exposes REST endpoints under /DMS that manage the local media server (client access, visibility,
 * shared folders, name, popup flag), query remote media servers, and run downloads from them.
 * Every request goes through the two static managers, so their state is shared by all requests and
 * instances. The three /media/list* endpoints build the same search filter and run one search call
 * each. Both browse endpoints delegate to browseContent, which turns page requests into a server
 * call and a JSON page. /download starts a daemon thread registered under its session id, which
 * the /download/sessions endpoints later find by id to resume, stop or delete.
 */
package pcloud.dms.service;

import a.b.c_2;
import a.b_2;
import a.e_2;
import a.q;

import com.sec.allshare.ERROR;
import com.sec.allshare.local.ClientInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.xml.soap.SOAPException;

import link.util.system.l;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.b.c.w;
import pcloud.b.c.z;

import sconnect.system.OS;

/**
 * Root resource for every /DMS route; the handlers carry no per-request state of their own, so all
 * the state they share lives in the static managers below.
 */
@Path("/DMS")
public class DMSService {
	/**
	 * Routine START/END traces are written at error level throughout, so they show up whatever
	 * level the logger is set to.
	 */
	private static Logger log = LoggerFactory.getLogger(DMSService.class);

	/**
	 * Static, so every instance and every request uses the same manager, both for the local client
	 * list and for the shared folders and server settings.
	 */
	private static link.util.e.a_2 clientManager = link.util.e.a_2.a();
	/**
	 * Static handle on the remote server side; looking a device up by UDN through c(udn) returns
	 * null when that UDN is unknown, and callers check for that.
	 */
	private static pcloud.b.k.a_2 serverManager = pcloud.b.k.a_2.e();

	/**
	 * An instance field, so it only keeps requests on the same DMSService instance from iterating
	 * the client list at the same time.
	 */
	private final Object clientLock = new Object();

	/**
	 * Builds {"allowedCount": n, "clients": [...]} with one object per ClientInfo holding name,
	 * ip, port, mac and allowed.
	 */
	@GET
	@Path("/clients")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getClientList() {
		log.error("Allshare/DMS/clients START");
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		// The lock covers only the walk over the ClientInfo collection; allowedCount is read
		// afterwards without it, so the count and the array can come from different moments.
		synchronized (this.clientLock) {
			for (ClientInfo client : clientManager.g()) {
				JSONObject data = new JSONObject();
				data.put("name", client.getUserAgent());
				data.put("ip", client.getAddress());
				data.put("port", client.getPort());
				data.put("mac", client.getMAC());
				data.put("allowed", client.isAllowed());
				jsonArray.put(data);
			}
		}
		json.put("allowedCount", clientManager.l());
		json.put("clients", jsonArray);
		log.error(json.toString());
		log.error("Allshare/DMS/clients END");
		return json;
	}

	/**
	 * A missing mac query parameter gives INVALID_ARGUMENT without calling the manager; otherwise
	 * the ERROR from clientManager.a(mac) becomes the result string, and allowedCount is reported
	 * either way.
	 */
	@POST
	@Path("/clients/allow")
	@Produces(MediaType.APPLICATION_JSON)
	public Response allowAllClient(@QueryParam("mac") String macAddress) {
		log.error("Allshare/DMS/clients/allow START");
		JSONObject json = new JSONObject();
		ERROR error = ERROR.FAIL;
		if (macAddress == null) {
			error = ERROR.INVALID_ARGUMENT;
		} else {
			error = clientManager.a(macAddress);
		}
		json.put("allowedCount", clientManager.l());
		json.put("result", error.toString());
		log.error(json.toString());
		log.error("Allshare/DMS/clients/allow END");
		return Response.ok(json).build();
	}

	/**
	 * Without a mac the no-argument h() is called, with one b(mac); either way the reply says
	 * SUCCESS, because no return value is checked. An empty mac counts as present here, unlike in
	 * deleteClient.
	 */
	@POST
	@Path("/clients/deny")
	@Produces(MediaType.APPLICATION_JSON)
	public Response denyAllClient(@QueryParam("mac") String macAddress) {
		log.error("Allshare/DMS/clients/deny START");
		JSONObject json = new JSONObject();
		if (macAddress == null) {
			clientManager.h();
		} else {
			clientManager.b(macAddress);
		}
		json.put("allowedCount", clientManager.l());

		json.put("result", ERROR.SUCCESS);
		log.error(json.toString());
		log.error("Allshare/DMS/clients/deny END");
		return Response.ok(json).build();
	}

	/**
	 * Both null and empty mac take the no-argument i() path; any other value goes to c(mac). The
	 * reply is always {"result":"SUCCESS"}.
	 */
	@POST
	@Path("/clients/delete")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteClient(@QueryParam("mac") String macAddress) {
		log.error("Allshare/DMS/clients/delete START");
		if ((macAddress == null) || (macAddress.isEmpty())) {
			clientManager.i();
		} else {
			clientManager.c(macAddress);
		}

		JSONObject json = new JSONObject();
		json.put("result", "SUCCESS");
		log.error(json.toString());
		log.error("Allshare/DMS/clients/delete END");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Maps the boolean from clientManager.d() to the strings "visible" and "hidden".
	 */
	@GET
	@Path("/local/mode")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDMSMode() {
		log.error("Allshare/DMS/local/mode GET START");
		boolean isVisible = clientManager.d();

		JSONObject json = new JSONObject();
		json.put("mode", isVisible ? "visible" : "hidden");
		log.error(json.toString());
		log.error("Allshare/DMS/local/mode GET END");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Only "visible" and "hidden", in any case, change the mode. Any other value, or a missing one
	 * (the NullPointerException from equalsIgnoreCase is caught below), reports FAIL. An exception
	 * thrown by the manager call also ends up as FAIL.
	 */
	@POST
	@Path("/local/mode")
	@Produces(MediaType.APPLICATION_JSON)
	public Response setDMSMode(@QueryParam("mode") String mode) {
		log.error("Allshare/DMS/local/mode POST START");
		boolean isChanged = true;
		try {
			if (mode.equalsIgnoreCase("visible")) {
				clientManager.c();
			} else if (mode.equalsIgnoreCase("hidden")) {
				clientManager.b();
			} else
				isChanged = false;
		} catch (Exception e) {
			isChanged = false;
		}
		JSONObject json = new JSONObject();
		json.put("result", isChanged ? "SUCCESS" : "FAIL");
		log.error(json.toString());
		log.error("Allshare/DMS/local/mode POST END");
		return Response.ok(json, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Copies each string from clientManager.j() into a "folders" array. A JSONException from put
	 * is swallowed, so a failure still returns 200 with an empty object.
	 */
	@Path("/local/folders")
	@GET
	public Response getFolders() {
		log.error("Allshare/DMS/local/folders START");
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();
		for (String str : clientManager.j()) {
			array.put(str);
		}
		try {
			result.put("folders", array);
		} catch (JSONException localJSONException) {
		}
		log.error(result.toString());
		log.error("Allshare/DMS/local/folders END");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Returns status and scan values from the manager as-is; a JSONException leaves the object
	 * partly filled and still returns 200.
	 */
	@Path("/local/status")
	@GET
	public Response getStatus() {
		JSONObject object = new JSONObject();
		try {
			object.put("status", clientManager.q());
			object.put("scan", clientManager.p());
		} catch (JSONException localJSONException) {
		}
		return Response.ok(object, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * The raw request body is the folder path. A user name must come back from the tray-agent call
	 * first, or the request ends in the catch with 400. On Windows the path must exist and pass
	 * the root-drive and non-admin checks. On other systems it is handed straight to the manager.
	 */
	@Path("/local/folders/add")
	@POST
	public Response addFolder(String path) {
		log.error("Allshare/DMS/local/folders/add START");
		try {
			// The query must return a JSON object whose result is not "ERROR"; otherwise an
			// exception is thrown on purpose so the catch below returns 400.
			link.util.a.a_2.c();
			JSONObject resultJsonObj;
			if (((resultJsonObj = link.util.a.a_2.a("WIN_USER_INFO", "WinUserInfo")) == null)
					|| (resultJsonObj.getString("result").equalsIgnoreCase("ERROR"))) {
				throw new Exception("+ ASPAgentClient.sendtoTrayAgent Error");
			}
			String winUserName = resultJsonObj.getString("userName");
			log.debug("################ userName ==>" + winUserName);
			if (OS.getType() == OS.OSType.Windows) {
				File file = new File(path);
				if (file.exists()) {
					boolean isAdmin;
					// The admin flag is cached per Windows user name in the static map, so
					// e(winUserName) runs only the first time a name is seen. A changed user gets
					// a new entry instead of reusing the previous user's flag.
					if (!link.util.system.a_2.a.containsKey(winUserName)) {
						isAdmin = link.util.system.a_2.e(winUserName);
						link.util.system.a_2.a.put(winUserName, isAdmin);
						log.info("Windows user changed. reset. winUserName : " + winUserName + ", isAdmin : " + isAdmin);
					} else {
						isAdmin = link.util.system.a_2.a.get(winUserName);
					}

					boolean noAccess = false;
					if (!isAdmin) {
						// Keeps everything from the drive colon on, so "D:\Users" gives ":\Users".
						// That lets the profile-root test match on any drive letter.
						String shareFolder = path.substring(path.indexOf(":"), path.length());
						log.debug("################ SHARED_FOLDER ==>" + shareFolder);
						double currentOsVersion = OS.getOSVersion();
						// Above 5.1 the profile root checked is \Users, otherwise \Documents and
						// Settings; for a non-admin, "C:\" itself is refused in both branches.
						if (currentOsVersion > 5.1D) {
							if ((path.equals("C:" + File.separator))
									|| (shareFolder.equals(":" + File.separator + "Users")))
								noAccess = true;
						} else if ((path.equals("C:" + File.separator))
								|| (shareFolder.equals(":" + File.separator + "Documents and Settings")))
							noAccess = true;
					}
					// Compares the whole path with its first three characters, so "D:\" matches
					// and is refused as a drive root, while "D:\Music" does not. This check runs
					// before the noAccess one, so a non-admin asking for "C:\" gets this error
					// code. A path shorter than three characters throws here and ends as 400 in
					// the catch.
					if (path.equalsIgnoreCase(path.toString().substring(0, 3))) {
						log.error("DefaultFolder is root drive.");
						JSONObject value = new JSONObject();
						value.put("result", "-70D324");

						return link.util.b.a_2.a(Response.Status.BAD_REQUEST, value, MediaType.APPLICATION_JSON).build();
					}
					log.debug("################ noAccess ==>" + noAccess);
					if (noAccess) {
						JSONObject value = new JSONObject();
						value.put("result", "-705342");
						value.put("resultDetail", "-705343");

						return link.util.b.a_2.a(Response.Status.BAD_REQUEST, value, MediaType.APPLICATION_JSON).build();
					}
					clientManager.d(path);
					return Response.ok().build();
				}
				// An existing Windows path is the only way to reach the manager on that system; a
				// missing path gets a bare 400.
				return Response.status(Response.Status.BAD_REQUEST).build();
			}

			clientManager.d(path);
			return Response.ok().build();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Reached only after an exception; the successful paths return earlier and never log END.
		log.error("Allshare/DMS/local/folders/add END");
		return Response.status(Response.Status.BAD_REQUEST).build();
	}

	/**
	 * Only "true" in any case turns popup mode on; every other value turns it off. The flag is
	 * passed to pcloud.b.d.a_2.b.
	 */
	@Path("/local/popup")
	@POST
	public Response setPopupMode(@QueryParam("mode") String mode) {
		boolean isPopupMode = false;

		if (mode.equalsIgnoreCase("true"))
			isPopupMode = true;
		pcloud.b.d.a_2.b(isPopupMode);

		return Response.ok().build();
	}

	@Path("/local/popup")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getPopupMode() {
		JSONObject result = new JSONObject();
		try {
			result.put("mode", pcloud.b.d.a_2.g());
		} catch (JSONException localJSONException) {
		}
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * The request body is passed as the path without validation, and the reply is 200 whatever the
	 * manager does with it.
	 */
	@Path("/local/folders/remove")
	@POST
	public Response removeFolder(String path) {
		clientManager.e(path);
		return Response.ok().build();
	}

	@Path("/local/folders/rescan")
	@POST
	public Response rescanFolder(String path) {
		clientManager.g(path);
		return Response.ok().build();
	}

	@Path("/local/folders/clear")
	@POST
	public Response clearFolders() {
		clientManager.k();
		return Response.ok().build();
	}

	@Path("/local/info")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getInfo() {
		log.error("Allshare/DMS/local/info START");
		JSONObject result = new JSONObject();
		try {
			result.put("id", clientManager.n());
			result.put("udn", clientManager.o());
			result.put("friendlyName", clientManager.m());
		} catch (JSONException localJSONException) {
		}
		log.error(result.toString());
		log.error("Allshare/DMS/local/info END");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	@Path("/local/name")
	@POST
	public Response setFriendlyName(String name) {
		clientManager.f(name);
		return Response.ok().build();
	}

	/**
	 * Calls serverManager.h() before reading the list from j(). Each entry is cast to a.a.a.c to
	 * read udn, name and search and sort capabilities; an entry of another type would throw
	 * ClassCastException.
	 */
	@GET
	@Path("/servers")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getServers(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		serverManager.h();
		JSONArray jsonArray = new JSONArray();
		ArrayList<e_2> deviceList = serverManager.j();
		for (e_2 entryDevice : deviceList) {
			a.a.a.c device = (a.a.a.c) entryDevice;
			JSONObject data = new JSONObject();
			data.put("udn", device.c());
			data.put("name", device.d());
			data.put("SearchCaps", device.f());
			data.put("SortCaps", device.g());
			jsonArray.put(data);
		}
		return Response.ok(jsonArray, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Reads udn, items.view and items.depth1 {status, items[]} from the JSON body. It builds a
	 * search filter from them and returns a JSON array of the ids of every match. A body without
	 * udn throws from getString rather than returning the empty array.
	 */
	@Path("/media/list")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getList(String body, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		JSONArray array = new JSONArray();
		JSONObject object = new JSONObject(body);
		String udn = null;
		String viewType = null;

		JSONArray jsonArray = null;
		a.g.b device = null;

		if (((udn = object.getString("udn")) == null) || (udn.isEmpty())) {
			return Response.ok(array, MediaType.APPLICATION_JSON).build();
		}
		device = serverManager.c(udn);
		JSONObject items = null;
		items = object.getJSONObject("items");

		viewType = items.getString("view");
		DmsSelection query = new DmsSelection(this);
		JSONObject depth1 = items.getJSONObject("depth1");
		query.status = depth1.getString("status");
		jsonArray = depth1.getJSONArray("items");
		for (int i = 0; i < jsonArray.length(); i++) {
			query.items.add(jsonArray.getString(i));
		}

		// Searches always start at the root container "0".
		String parentId = "0";
		StringBuilder filterBuilder = new StringBuilder();
		// view chooses the class clause: SONG audio, IMAGE image, CLIP video.
		if (viewType.equalsIgnoreCase("SONG")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.audioItem\"");
		} else if (viewType.equalsIgnoreCase("IMAGE")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.imageItem\"");
		} else if (viewType.equalsIgnoreCase("CLIP")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.videoItem\"");
		}
		// The id clause is joined after the class clause. With INCLUDE and items ["a","b"] it
		// becomes ` and (@id = "a" or @id = "b")`. With EXCLUDE it becomes ` and (@id != "a" and
		// @id != "b")`. Any status other than EXCLUDE (case-insensitive) is treated like INCLUDE.
		String queryStr = "@id = \"%s\" or ";
		String queryStr2 = "@id = \"%s\")";
		if (query.status.equalsIgnoreCase("EXCLUDE")) {
			queryStr = "@id != \"%s\" and ";
			queryStr2 = "@id != \"%s\")";
		}
		StringBuilder builder = new StringBuilder(" and (");
		int i = 0;
		// All items except the last use the joining format. The last one gets the closing format
		// with ")". An empty list yields ` and (@id = "")` so the parenthesis is still closed.
		for (i = 0; i < query.items.size() - 1; i++) {
			builder.append(String.format(queryStr, query.items.get(i)));
		}
		builder.append(String.format(queryStr2, query.items.isEmpty() ? "" : query.items.get(i)));

		filterBuilder.append(builder);

		c_2 response2 = null;
		try {
			// Passing start 0 and count 0 with an empty sort asks for all matches in one call. A q
			// exception leaves response2 null, so the caller gets an empty array rather than an
			// error.
			response2 = a.b.d.a.b.a(device, parentId, filterBuilder.toString(), "*", 0, 0, "");
		} catch (q e) {
		}
		if (response2 != null) {
			for (a.d.c entryMedia : response2.a()) {
				array.put(entryMedia.a());
			}
		}
		return Response.ok(array, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Same body and filter as /media/list, but it returns totals instead of ids. size is the sum
	 * of the parsed sizes of all matches. count is the returned count from response2.b(). When the
	 * search throws, count is left out and size stays 0.
	 */
	@Path("/media/list.info")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getListInfo(String body, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		JSONObject result = new JSONObject();
		JSONObject object = new JSONObject(body);
		String udn = null;
		String viewType = null;

		JSONArray jsonArray = null;
		a.g.b device = null;

		if (((udn = object.getString("udn")) == null) || (udn.isEmpty())) {
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}
		device = serverManager.c(udn);
		JSONObject items = null;
		items = object.getJSONObject("items");

		viewType = items.getString("view");
		DmsFilter query = new DmsFilter(this);
		JSONObject depth1 = items.getJSONObject("depth1");
		query.status = depth1.getString("status");
		jsonArray = depth1.getJSONArray("items");
		for (int i = 0; i < jsonArray.length(); i++) {
			query.items.add(jsonArray.getString(i));
		}

		String parentId = "0";
		StringBuilder filterBuilder = new StringBuilder();
		if (viewType.equalsIgnoreCase("SONG")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.audioItem\"");
		} else if (viewType.equalsIgnoreCase("IMAGE")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.imageItem\"");
		} else if (viewType.equalsIgnoreCase("CLIP")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.videoItem\"");
		}
		String queryStr = "@id = \"%s\" or ";
		String queryStr2 = "@id = \"%s\")";
		if (query.status.equalsIgnoreCase("EXCLUDE")) {
			queryStr = "@id != \"%s\" and ";
			queryStr2 = "@id != \"%s\")";
		}
		StringBuilder builder = new StringBuilder(" and (");
		int i = 0;
		for (i = 0; i < query.items.size() - 1; i++) {
			builder.append(String.format(queryStr, query.items.get(i)));
		}
		builder.append(String.format(queryStr2, query.items.isEmpty() ? "" : query.items.get(i)));

		filterBuilder.append(builder);

		c_2 response2 = null;
		try {
			response2 = a.b.d.a.b.a(device, parentId, filterBuilder.toString(), "*", 0, 0, "");
		} catch (q e) {
		}
		long size = 0L;
		if (response2 != null) {
			for (a.d.c entryMedia : response2.a()) {
				size += AllShareService.parseSize(entryMedia.v().a(), 0);
			}

			result.put("count", response2.b());
		}
		result.put("size", size);

		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Adds paging and sorting to the /media/list filter. It returns one page of items with a
	 * 1-based index, id, thumbnail, uri and title, plus count, total size and first and last page
	 * flags as the strings "true" and "false".
	 */
	@Path("/media/list.meta")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getListMeta(String body, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		JSONObject result = new JSONObject();
		JSONObject object = new JSONObject(body);
		String udn = null;
		String sort = null;
		String viewType = null;
		int startIdx = 0;
		int maxItems = 0;
		JSONArray jsonArray = null;
		a.g.b device = null;

		if (((udn = object.getString("udn")) == null) || (udn.isEmpty())) {
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}
		device = serverManager.c(udn);
		sort = object.getString("sort");
		startIdx = object.getInt("start");
		maxItems = object.getInt("maxItems");
		JSONObject items = null;
		items = object.getJSONObject("items");

		viewType = items.getString("view");
		DmsSort query = new DmsSort(this);
		JSONObject depth1 = items.getJSONObject("depth1");
		query.status = depth1.getString("status");
		jsonArray = depth1.getJSONArray("items");
		for (int i = 0; i < jsonArray.length(); i++) {
			query.items.add(jsonArray.getString(i));
		}

		String parentId = "0";
		StringBuilder filterBuilder = new StringBuilder();
		if (viewType.equalsIgnoreCase("SONG")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.audioItem\"");
		} else if (viewType.equalsIgnoreCase("IMAGE")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.imageItem\"");
		} else if (viewType.equalsIgnoreCase("CLIP")) {
			filterBuilder.append("upnp:class derivedfrom \"object.item.videoItem\"");
		}
		String queryStr = "@id = \"%s\" or ";
		String queryStr2 = "@id = \"%s\")";
		if (query.status.equalsIgnoreCase("EXCLUDE")) {
			queryStr = "@id != \"%s\" and ";
			queryStr2 = "@id != \"%s\")";
		}
		StringBuilder builder = new StringBuilder(" and (");
		int i = 0;
		for (i = 0; i < query.items.size() - 1; i++) {
			builder.append(String.format(queryStr, query.items.get(i)));
		}
		builder.append(String.format(queryStr2, query.items.isEmpty() ? "" : query.items.get(i)));

		filterBuilder.append(builder);

		// Sort names map to sort criteria: ATOZ is "+dc:title", DESC_TIME is "-res@duration", and
		// RECENT and DESC_DATE both give "-dc:date". An unknown name leaves the criteria empty.
		StringBuilder sortBuilder = new StringBuilder();
		if ((sort != null) && (!sort.isEmpty())) {
			String sortUpper = sort.toUpperCase();

			if (sortUpper.equals("ATOZ")) {
				sortBuilder.append("+dc:title");
			} else if (sortUpper.equals("ZTOA")) {
				sortBuilder.append("-dc:title");
			} else if (sortUpper.equals("DESC_TIME")) {
				sortBuilder.append("-res@duration");
			} else if (sortUpper.equals("ASC_TIME")) {
				sortBuilder.append("+res@duration");
			} else if (sortUpper.equals("DESC_ALBUM")) {
				sortBuilder.append("-upnp:album");
			} else if (sortUpper.equals("ASC_ALBUM")) {
				sortBuilder.append("+upnp:album");
			} else if (sortUpper.equals("DESC_ARTIST")) {
				sortBuilder.append("-dc:creator");
			} else if (sortUpper.equals("ASC_ARTIST")) {
				sortBuilder.append("+dc:creator");
			} else if (sortUpper.equals("DESC_GENRE")) {
				sortBuilder.append("-upnp:genre");
			} else if (sortUpper.equals("ASC_GENRE")) {
				sortBuilder.append("+upnp:genre");
			} else if ((sortUpper.equals("RECENT")) || (sortUpper.equals("DESC_DATE"))) {
				sortBuilder.append("-dc:date");
			} else if ((sortUpper.equals("OLD")) || (sortUpper.equals("ASC_DATE"))) {
				sortBuilder.append("+dc:date");
			}
		}
		// When device.l(...) returns false for the criteria built above, no sort is sent. A null
		// device skips this test.
		if ((device != null) && !device.l(sortBuilder.toString())) {
			sortBuilder = new StringBuilder();
		}
		int requestCount = maxItems;
		int currentIdx = startIdx;
		// A negative maxItems pages backwards from start. For example, start 20 with maxItems -10
		// requests 10 items from index 10.
		if (requestCount < 0) {
			currentIdx += requestCount;
			requestCount = -requestCount;
		}
		c_2 response2 = null;
		try {
			response2 = a.b.d.a.b.a(device, parentId, filterBuilder.toString(), "*", currentIdx, requestCount, sortBuilder.toString());
		} catch (q localUPnPException) {
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		}
		int total = response2.c();
		int returned = response2.b();
		String isFirstPage;
		if (currentIdx == 0)
			isFirstPage = "true";
		else {
			isFirstPage = "false";
		}
		String isLastPage = "false";
		// For example, 10 + 10 >= 20 marks the page from index 10 as the last of 20 matches.
		if (currentIdx + returned >= total) {
			isLastPage = "true";
		}

		JSONArray array = new JSONArray();
		long size = 0L;
		// Indexes shown to the client are 1-based and carry on from the requested offset. A page
		// from 10 numbers its items 11, 12 and so on.
		int idx = currentIdx + 1;
		for (a.d.c entryMedia : response2.a()) {
			JSONObject data = new JSONObject();
			data.put("id", entryMedia.a());
			data.put("thumbnailUri", entryMedia.e().a);

			data.put("index", idx++);
			data.put("uri", entryMedia.v().d());
			data.put("title", entryMedia.d());
			data.put("id", entryMedia.a());
			array.put(data);
			size += AllShareService.parseSize(entryMedia.v().a(), 0);
		}
		result.put("items", array);
		result.put("count", response2.b());
		result.put("size", size);
		result.put("isFirstpage", isFirstPage);
		result.put("isLastpage", isLastPage);
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Takes a JSON body with udn, type and items. It keeps only items whose size is above zero and
	 * obtains a session id from pcloud.b.n.f.a, then runs a daemon download thread for that
	 * session. The reply carries the sessionId at once, before any data has moved.
	 */
	@Path("/download")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response download(String body, @QueryParam("sName") String sName, @QueryParam("tName") String tName,
							@Context HttpServletRequest request, @Context HttpServletResponse response) {
		String tmpUserName = pcloud.b.d.a_2.a(request);
		String sessionId = null;
		try {
			JSONObject params = new JSONObject(body);
			String udn = params.getString("udn");
			String type = params.getString("type");
			a.g.b device = null;
			// An unknown udn or a type other than PHOTO, MUSIC, VIDEO or FILE is answered with the
			// same 400 code.
			if ((device = serverManager.c(udn)) == null) {
				return pcloud.a.a.ResponseHelper.jsonResponse("-708300", 400, request, response);
			}
			if ((!type.equalsIgnoreCase("PHOTO")) && (!type.equalsIgnoreCase("MUSIC")) && (!type.equalsIgnoreCase("VIDEO"))
					&& (!type.equalsIgnoreCase("FILE"))) {
				return pcloud.a.a.ResponseHelper.jsonResponse("-708300", 400, request, response);
			}
			JSONArray orgArr = params.getJSONArray("items");
			JSONArray tmpArr = new JSONArray();
			for (int i = 0; i < orgArr.length(); i++) {
				JSONObject itemObj = orgArr.getJSONObject(i);
				// getLong throws when an item has no size, which goes to the JSONException handler
				// as a 400. Items of size 0 are only logged and dropped.
				long fileSize = itemObj.getLong("size");
				if (fileSize > 0L) {
					tmpArr.put(itemObj);
				} else {
					log.info("DMS DownLoad Skip File Info(Size=0) : " + itemObj.getString("title"));
				}
			}
			// If every item was dropped there is nothing to fetch, so the reply is 406 and no
			// session id is requested.
			if (tmpArr.length() == 0) {
				return pcloud.a.a.ResponseHelper.jsonResponse("-708303", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
			}
			params.put("items", tmpArr);

			sessionId = pcloud.b.n.f.a(tmpUserName, "", udn, "", "PC", sName, tName, 1, type);
			if (sessionId == null) {
				return pcloud.a.a.ResponseHelper.jsonResponse("-708300", 400, request, response);
			}
			// Serializing and re-parsing gives the session call its own items array, separate from
			// the params object the thread receives.
			JSONObject newParams = new JSONObject(params.toString());
			pcloud.b.n.f.a(sessionId, newParams.getJSONArray("items"), tmpUserName);

			pcloud.b.e.a_2 t = new pcloud.b.e.a_2(params, sessionId, false, tmpUserName);
			// Registered under the session id before starting, so an abort that arrives right away
			// can already find the thread.
			pcloud.b.e.a_2.a(sessionId, t);
			t.setName("DmsDownloadThread");
			t.setDaemon(true);
			t.start();
			JSONObject result = new JSONObject();
			result.put("sessionId", sessionId);
			result.put("result", "OK");
			return Response.ok(result, MediaType.APPLICATION_JSON).build();
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			// Both handlers pass sessionId to the static a(...), which is still null when the
			// failure came before the session call.
			pcloud.b.e.a_2.a(sessionId);
			return pcloud.a.a.ResponseHelper.jsonResponse("-708300", 400, request, response);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			pcloud.b.e.a_2.a(sessionId);
			return pcloud.a.a.ResponseHelper.jsonResponse("-708304", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
		}
	}

	/**
	 * Looks the session up with the id and the requester's user name; null from that lookup gives
	 * 500.
	 */
	@Path("/download/sessions/{sessionId}")
	@GET
	public Response getDownloadSession(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request,
										@Context HttpServletResponse response) {
		JSONObject sessionInfo = null;
		if ((sessionInfo = pcloud.b.n.f.a(sessionId, pcloud.b.d.a_2.a(request))) != null) {
			try {
				String sConnection = request.getHeader("Connection");
				// For a Connection: close request the length header is set from the JSON printed
				// with an indent of 2.
				if ("close".equalsIgnoreCase(sConnection)) {
					response.setContentLength(sessionInfo.toString(2).length());
				}
			} catch (Exception localException) {
			}
			return Response.ok(sessionInfo, MediaType.APPLICATION_JSON).build();
		}
		return pcloud.a.a.ResponseHelper.jsonResponse("-708304", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
	}

	/**
	 * Resumes only a session whose status is exactly "STOPPED"; a missing session and any other
	 * status both give 404. Unlike POST, it does not check that the source server is still known,
	 * and it registers the thread after starting it.
	 */
	@Path("/download/sessions/{sessionId}")
	@PUT
	public Response resumeDownloadPut(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request,
									@Context HttpServletResponse response) {
		JSONObject session = null;
		if ((session = pcloud.b.n.f.a(sessionId, pcloud.b.d.a_2.a(request))) == null) {
			log.error("Fail to find session");
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		String status = session.getString("status");
		if (!status.equals("STOPPED")) {
			log.error("Session status is wrong:" + status);
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		pcloud.b.e.a_2 t = new pcloud.b.e.a_2(null, sessionId, true, pcloud.b.d.a_2.a(request));
		t.setName("ResumeDmsDownThread");
		t.setDaemon(true);
		t.start();
		pcloud.b.e.a_2.a(sessionId, t);
		return Response.ok().build();
	}

	/**
	 * Resumes a STOPPED session only when its sourceId still resolves through serverManager.c.
	 * Otherwise the session object is marked STOPPED with reason NETWORK and code -708334 and
	 * passed to f.e, and the reply is still 200.
	 */
	@Path("/download/sessions/{sessionId}")
	@POST
	public Response resumeDownload(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request,
									@Context HttpServletResponse response) {
		String userId = pcloud.b.d.a_2.a(request);
		JSONObject session = null;
		if ((session = pcloud.b.n.f.a(sessionId, userId)) == null) {
			log.error("Fail to find session");
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		String status = session.getString("status");
		if (!status.equals("STOPPED")) {
			log.error("Session status is wrong:" + status);
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		if (serverManager.c(session.getString("sourceId")) == null) {
			session.put("status", "STOPPED");
			session.put("stopReason", "NETWORK");
			session.put("stopReasonCode", "-708334");

			pcloud.b.n.f.e(sessionId, userId);
		} else {
			// A null params object and true as the third argument build the thread for an existing
			// session, not a new one.
			pcloud.b.e.a_2 t = new pcloud.b.e.a_2(null, sessionId, true, pcloud.b.d.a_2.a(request));
			t.setName("ResumeDmsDownThread");
			t.setDaemon(true);
			t.start();
			pcloud.b.e.a_2.a(sessionId, t);
		}
		return Response.ok().build();
	}

	/**
	 * Finds the session's thread, calls its a() and then join(), so the session is handed to f.c
	 * only after the thread has ended. The result of f.c decides between 200 and 500. An interrupt
	 * while waiting is logged, and removal is still tried.
	 */
	@Path("/download/sessions/{sessionId}")
	@DELETE
	public Response abortDownload(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request,
									@Context HttpServletResponse response) {
		log.info("/DMS/download/sessions/{sessionId} (start)");
		boolean deleteSession = false;
		String userId = pcloud.b.d.a_2.a(request);

		try {
			pcloud.b.e.a_2 t = pcloud.b.e.a_2.a(sessionId);
			if (t != null) {
				t.a();
				t.join();
			}
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		}
		log.info("ABORT DOWNLOAD : Thread Stopped");
		deleteSession = pcloud.b.n.f.c(sessionId, userId);
		log.info("/DMS/download/sessions/{sessionId} (end)");
		if (deleteSession) {
			return Response.ok().build();
		}
		return pcloud.a.a.ResponseHelper.jsonResponse("-708304", Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), request, response);
	}

	/**
	 * Calls the same f.c as abortDownload but never stops or waits for the thread, and replies 200
	 * whatever the result.
	 */
	@Path("/download/sessions/{sessionId}/sessionInfo")
	@DELETE
	public Response deleteDownloadSession(@PathParam("sessionId") String sessionId, @Context HttpServletRequest request,
										@Context HttpServletResponse response) {
		log.info("/DMS/download/sessions/{sessionId}/sessionInfo (start)");
		boolean deleteSession = false;
		deleteSession = pcloud.b.n.f.c(sessionId, pcloud.b.d.a_2.a(request));
		log.info("Delete session result=" + deleteSession);
		log.info("/DMS/download/sessions/{sessionId}/sessionInfo (end)");
		return Response.ok().build();
	}

	/**
	 * Browses the root container. A q exception is turned into a code by b_2.a and returned with
	 * status 500; a SOAPException gives code -6111C0 with 500.
	 */
	@Path("/browse/")
	@GET
	public Response browse(@QueryParam("udn") String udn, @QueryParam("sort") String sort,
							@QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @Context HttpServletRequest request,
							@Context HttpServletResponse response) {
		log.info("/DMS/browse (start)");
		a.g.b device = null;
		if ((device = serverManager.c(udn)) == null) {
			return pcloud.a.a.ResponseHelper.jsonResponse("-608378", 400, request, response);
		}
		JSONObject result = null;
		try {
			result = browseContent(device, "", sort, start, maxItems);
		} catch (q e) {
			String errorCode = b_2.a(e.a(), "");
			log.error(String.format("[UPnPException : /browse] %s - %s : %s (%s)",
					device.d(), e.a(), e.b(), errorCode));
			return pcloud.a.a.ResponseHelper.jsonResponse(errorCode, 500, request, response);
		} catch (SOAPException e) {
			log.error(e.getMessage());
			return pcloud.a.a.ResponseHelper.jsonResponse("-6111C0", 500, request, response);
		}
		log.info("/DMS/browse (end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * uri is the Base64 id of the container to list. Unlike the root route, a q exception here is
	 * answered with status 400.
	 */
	@Path("/browse/{uri}")
	@GET
	public Response browse(@PathParam("uri") String uri, @QueryParam("udn") String udn, @QueryParam("sort") String sort,
							@QueryParam("start") int start, @QueryParam("maxItems") int maxItems, @Context HttpServletRequest request,
							@Context HttpServletResponse response) {
		log.info("/DMS/browse/{uri}(start)");
		a.g.b device = null;
		if ((device = serverManager.c(udn)) == null) {
			return pcloud.a.a.ResponseHelper.jsonResponse("-608378", 400, request, response);
		}
		JSONObject result = null;
		try {
			result = browseContent(device, uri, sort, start, maxItems);
		} catch (q e) {
			String errorCode = b_2.a(e.a(), "");
			log.error(String.format("[UPnPException : /browse/{uri}] %s - %s : %s (%s)",
					device.d(), e.a(), e.b(), errorCode));
			return pcloud.a.a.ResponseHelper.jsonResponse(errorCode, 400, request, response);
		} catch (SOAPException e) {
			log.error("[SOAPException] " + e.getMessage());
			return pcloud.a.a.ResponseHelper.jsonResponse("-6111C0", 500, request, response);
		}
		log.info("/DMS/browse/{uri}(end)");
		return Response.ok(result, MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Returns one page of a container as JSON. An empty uri means root "0", while any other uri is
	 * Base64-decoded to an object id and looked up first to learn its parent. Below the root,
	 * position 0 of the client's view is the ".." entry, so server offsets shift by one. A
	 * negative maxItems pages backwards.
	 */
	private JSONObject browseContent(a.g.b device, String uri, String sort, int start, int maxItems)
			throws SOAPException, q {
		String objectId = "0";
		String parentId = "0";

		StringBuilder builder = new StringBuilder();

		// Uses the same mapping as getListMeta but a different set of names: RECENT and OLD sort
		// by date, DESC_SIZE and ASC_SIZE by res@size, and there are no album, artist, genre or
		// *_DATE names.
		if ((sort != null) && (!sort.isEmpty())) {
			String sortUpper = sort.toUpperCase();
			if (sortUpper.equals("ATOZ")) {
				builder.append("+dc:title");
			} else if (sortUpper.equals("ZTOA")) {
				builder.append("-dc:title");
			} else if (sortUpper.equals("DESC_TIME")) {
				builder.append("-res@duration");
			} else if (sortUpper.equals("ASC_TIME")) {
				builder.append("+res@duration");
			} else if (sortUpper.equals("RECENT")) {
				builder.append("-dc:date");
			} else if (sortUpper.equals("OLD")) {
				builder.append("+dc:date");
			} else if (sortUpper.equals("DESC_SIZE")) {
				builder.append("-res@size");
			} else if (sortUpper.equals("ASC_SIZE")) {
				builder.append("+res@size");
			}
		}
		if (!device.l(builder.toString())) {
			builder = new StringBuilder();
		}
		if ((uri == null) || (uri.length() == 0)) {
			objectId = "0";
		} else {
			// The uri holds the object id as URL-safe Base64, the same encoding used for the "uri"
			// fields produced below, so a client can send back any directory uri it was given.
			objectId = new String(Base64.decodeBase64(uri), StandardCharsets.UTF_8);

			// This first call, on the decoded id itself, is only used to read the parent id from
			// the first returned object for the ".." link.
			c_2 response = a.b.d.a.b.a(device, objectId, a.g.a_2.a, "*", 0, 0, "");

			ArrayList<a.d.c> objs = response.a();

			if (objs.isEmpty()) {
				// A send failure is told to serverManager.e().j for this device's UDN and raised
				// as SOAPException. Any other empty result becomes q 802.
				if ((response.d().toUpperCase().startsWith("[SOAPEXCEPTION]"))
						&& (response.d().endsWith("Message send failed"))) {
					serverManager.e().j(device.c());
					throw new SOAPException(response.d());
				}
				throw q.a(802, "Browse response is empty");
			}
			a.d.c objFirst = objs.get(0);
			parentId = objFirst.b();
		}

		int currentIdx = start;
		// From start 0 a negative maxItems pages back to nothing: the page is empty
		boolean nothingBefore = (maxItems < 0) && (start == 0);
		// For example, start 3 with maxItems -10 cannot go back 10, so it becomes index 0 with 3
		// items. Start 25 with maxItems -10 becomes index 15 with 10 items.
		if ((maxItems < 0) && (start < Math.abs(maxItems))) {
			currentIdx = 0;
			maxItems = start;
		} else if ((maxItems < 0) && (start >= Math.abs(maxItems))) {
			currentIdx = start + maxItems;
			maxItems = Math.abs(maxItems);
		}
		boolean isRoot = objectId.equalsIgnoreCase("0");

		// Below the root the ".." entry takes the first slot of the first page
		if (!isRoot) {
			// On the first page one slot goes to "..", so 10 requested become 9 from the server.
			// On later pages, client position 10 is server index 9.
			if (currentIdx == 0) {
				maxItems = Math.max(maxItems - 1, 0);
			} else {
				currentIdx--;
				start--;
			}
		}
		JSONObject result = new JSONObject();
		JSONArray array = new JSONArray();

		log.info("/DMS/browse - [" + device.d() + "] Call ContentDirectory.Browse => ObjectID: " + objectId
				+ ", BrowseFlag: BrowseDirectChildren, StartingIndex: " + start + ", RequestedCount: " + maxItems
				+ ", SortCriteria: " + builder);

		c_2 response = a.b.d.a.b.a(device, objectId, a.g.a_2.b, "*", currentIdx, maxItems, builder.toString());

		ArrayList<a.d.c> objs = response.a();

		// An empty page is only an error when the message marks a SOAP failure. A container with
		// no children returns an empty, valid page.
		if ((objs.isEmpty()) && (response.d().toUpperCase().startsWith("[SOAPEXCEPTION]"))) {
			if (response.d().endsWith("Message send failed")) {
				serverManager.e().j(device.c());
				throw new SOAPException(response.d());
			}
			throw q.a(802, "Browse response is empty");
		}
		// The revision is the current time in milliseconds, so every reply carries a new value.
		String dirRevision = String.valueOf(System.currentTimeMillis());
		int total = response.c();
		int returned = response.b();
		boolean isFirstPage = false;
		boolean isLastPage = false;

		if (currentIdx <= 0) {
			isFirstPage = true;
		}
		if (currentIdx + returned >= total) {
			isLastPage = true;
		}
		log.info("/DMS/browse - [" + device.d() + "] Media Count: " + objs.size());
		log.info("/DMS/browse - [" + device.d() + "] Total Count: " + total);
		log.info("/DMS/browse - [" + device.d() + "] Returned Count: " + returned);

		int index = 1;
		JSONObject data;
		if (!isRoot) {
			// ".." is added only on the first page below root, and not when nothingBefore has
			// emptied the page.
			if ((currentIdx == 0) && !nothingBefore) {
				data = new JSONObject();
				data.put("isFile", false);
				data.put("isDirectory", true);
				data.put("created", "");
				data.put("name", "..");
				data.put("uri", Base64.encodeBase64URLSafeString(parentId.getBytes(StandardCharsets.UTF_8)));
				data.put("fileSize", 0);
				data.put("mimeType", "");
				array.put(data);
			}
		}
		for (a.d.c media : nothingBefore ? new ArrayList<a.d.c>() : objs) {
			String mimeType;
			String fileName;
			// Containers become directory entries whose uri is the child's id in URL-safe Base64,
			// ready to be passed back as the next {uri}.
			if (media.o() == a.d.e.a) {
				data = new JSONObject();
				data.put("Index", currentIdx + index);
				index++;
				data.put("isFile", false);
				data.put("isDirectory", true);
				data.put("created", "");
				data.put("name", media.d());
				log.info("/DMS/browse - [" + device.d() + "] " + media.d());
				data.put("uri", Base64.encodeBase64URLSafeString(media.a().getBytes(StandardCharsets.UTF_8)));
				data.put("fileSize", 0);
				data.put("mimeType", "");
				array.put(data);
			} else {
				String fileType = "";
				String protocol = a.d.c.a(media);
				// The MIME type is the text after "http-get:*:" up to the next colon. For
				// "http-get:*:image/jpeg:DLNA..." that gives "image/jpeg"; 11 is the length of
				// that prefix.
				int startIdx = protocol.indexOf("http-get:*:");
				mimeType = protocol.substring(startIdx + 11, protocol.indexOf(":", startIdx + 11));

				fileType = l.c(mimeType);
				if (mimeType.equalsIgnoreCase("video/wtv")) {
					fileType = "wtv";
				}
				// A non-empty fileType is appended as an extension, so title "Beach" with type
				// "jpg" gives "Beach.jpg"; video/wtv always gets "wtv".
				if ((fileType != null) && (!fileType.isEmpty())) {
					fileName = String.format("%s.%s", media.d(), fileType);
				} else {
					fileName = media.d();
				}
				long size = AllShareService.parseSize(media.v().a(), 0);
				// Items are sorted by MIME substring, checking image, then audio, then video. An
				// item matching none of these is left out of the page, but it still takes part in
				// the page-flag arithmetic.
				if (mimeType.contains("image")) {
					data = new JSONObject();
					data.put("Index", currentIdx + index);
					index++;
					data.put("id", media.a());
					if (media.w() != null) {
						data.put("thumbnailUri", media.w().d());
					} else {
						data.put("thumbnailUri", "");
					}
					data.put("createdDate", AllShareService.parseDateSeconds(media.f(), 0L));

					data.put("fileName", fileName);

					a.d.f mediaResource = media.v();
					if (mediaResource != null) {
						data.put("uri", mediaResource.d());
					} else {
						data.put("uri", "");
					}
					data.put("size", size);
					data.put("title", media.d());
					data.put("mimeType", mimeType);
					data.put("seed", "");
					data.put("fileType", fileType);

					array.put(data);
				} else if (mimeType.contains("audio")) {
					data = new JSONObject();
					data.put("Index", currentIdx + index);
					index++;
					data.put("id", media.a());
					data.put("date", AllShareService.parseDateSeconds(media.f(), 0L));
					data.put("fileName", fileName);
					a.d.f mediaResource = media.v();
					if (mediaResource != null) {
						data.put("uri", mediaResource.d());
					} else {
						data.put("uri", "");
					}
					data.put("size", size);
					data.put("songTitle", media.d());
					data.put("mimeType", mimeType);
					data.put("seed", "");
					data.put("fileType", fileType);
					data.put("artist", media.l().a);
					data.put("playingTime", media.p());
					data.put("genre", media.j());
					data.put("albumTitle", media.g());
					data.put("albumArt", media.e().a);
					array.put(data);
				} else if (mimeType.contains("video")) {
					data = new JSONObject();
					data.put("Index", currentIdx + index);
					index++;
					data.put("id", media.a());
					data.put("createdDate", AllShareService.parseDateSeconds(media.f(), 0L));
					data.put("fileName", fileName);
					a.d.f mediaResource = media.v();
					if (mediaResource != null) {
						data.put("uri", mediaResource.d());
						data.put("resolution", mediaResource.g());
					} else {
						data.put("uri", "");
						data.put("resolution", "");
					}
					data.put("size", size);
					data.put("title", media.d());
					data.put("mimeType", mimeType);
					data.put("seed", "");
					data.put("fileType", fileType);
					String thumbnailUri = media.e().a;
					if ((thumbnailUri == null) || (thumbnailUri.isEmpty())) {
						// With no album-art URI, the resources are scanned for a JPEG_TN profile.
						// Each match replaces the last, so the final matching resource supplies
						// the thumbnail.
						for (a.d.f res : media.r()) {
							if (res.c().contains("JPEG_TN")) {
								thumbnailUri = res.d();
							}
						}
					}
					data.put("thumbnailUri", thumbnailUri);
					data.put("playingTime", media.p());

					array.put(data);
				}
			}
		}
		// An empty container is both the first and the last page, whatever the offsets computed
		// above.
		if (total == 0) {
			isFirstPage = true;
			isLastPage = true;
		}
		result.put("items", array);
		result.put("isLastpage", isLastPage);
		result.put("isFirstpage", isFirstPage);
		result.put("isRoot", isRoot);
		result.put("dirRevision", dirRevision);
		return result;
	}

	/**
	 * Asks the w.a(type) result with the four arguments for a z result and reads its "CNT" field.
	 * True only for a count above zero; any exception, including a non-numeric count, is logged
	 * and gives false.
	 */
	public boolean isExistItemTransfer(String type, String sourceID, String destID, String action, long subOption) {
		try {
			z workResult = w.a(type).a(sourceID, destID, action, subOption);
			if (Integer.parseInt(workResult.a("CNT")) > 0)
				return true;
		} catch (Exception localException) {
			log.error(toString());
			log.error("+ isExistItemTransfer:" + localException.getMessage());
		}
		return false;
	}

	/**
	 * Strips every leading dot one at a time by recursion, so "..abc" becomes "abc" and "..."
	 * becomes "". A null argument throws.
	 */
	public static String replaceStartWithChar(String fullPath) {
		if (fullPath.startsWith("."))
			fullPath = replaceStartWithChar(fullPath.substring(1));
		return fullPath;
	}
}
