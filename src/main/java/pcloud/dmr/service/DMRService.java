/*
 * Serves the /DMR REST endpoints that read a renderer's status and playlist, build and store
 * playlists from JSON bodies, send playback commands, stream content, and take allow or clear
 * requests for an address. Every endpoint works through the static `service` instance and keys
 * renderer state by the UDN path segment. setPlayList checks the JSON once to get a single error
 * code, then parses it again to build an item list from a device, DMS or storage source, wraps it
 * in a pcloud.b.b.c, stores it with service.a(udn, pl) and plays it with service.b(udn, pl) only
 * when asked. For a remote device it may also call requestIPAllow; the stop command and status
 * failures call clearRemoteIP. Both the outgoing allow request and the outgoing clear request
 * finish with service.a() on their fallback or cleanup paths.
 */
package pcloud.dmr.service;

import a.b_2;
import a.q;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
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

import link.util.e.c;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.b.b.d;
import pcloud.b.b.m;
import pcloud.b.b.n;
import pcloud.b.b.t;
import pcloud.b.b.u;
import pcloud.b.g.e;
import pcloud.b.k.a_2;
import pcloud.b.k.i;
import pcloud.d.b;

@Path("/DMR")
public class DMRService {

    /**
     * Static, so it is shared by every request and by the static helper methods below.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(DMRService.class);
    /**
     * One instance, taken once from a_2.e() when the class loads and shared across all requests;
     * each endpoint and helper reaches renderer state only through it.
     */
    private static a_2 service = a_2.e();
    /**
     * Used only by rendererPOST, inside its own try block, so a failing report is logged and never
     * changes the HTTP response.
     */
    private static c reporter = c.a();

    // "/DMR/{udn}/status"

    @GET
    @Path("/{udn}/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRendererStatus(@PathParam("udn") String udn) {

        // JAX-RS prefers templates with more literal characters, so this /{udn}/status route wins
        // over the catch-all GET /{id:.*} streaming route further down.
        try {
            LOGGER.debug("getRendererStatus START");

            //
            // [DMR] Get DMR Status Info
            //
            i status = service.i(udn);
            pcloud.b.b.c pl = service.d(udn);

            LOGGER.debug("=============================");
            LOGGER.debug("UDN : " + udn);
            LOGGER.debug("-----------------------------");
            // This debug-only parse has its own try, so a bad value here is just logged; the
            // second parse below decides what the client receives.
            try {
                LOGGER.debug("duration : " + (Integer.parseInt(status.a) * 1000));
                LOGGER.debug("position : " + (Integer.parseInt(status.b) * 1000));
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
            LOGGER.debug("state : " + status.d);
            LOGGER.debug("volume : " + status.f);
            LOGGER.debug("mute : " + status.e);
            LOGGER.debug("repeat : " + pl.b());
            LOGGER.debug("random : " + pl.c());
            LOGGER.debug("=============================");

            //
            // parse json -> Entity
            //
            JSONObject result = new JSONObject();

            a.f.a_2 rendererDevice = service.a(udn);

            if (rendererDevice instanceof a.a.a.a_2)
                a.a.a.a_2.f();

            // The playlist from service.d(udn) supplies currentIndex, repeat and random; the
            // status object supplies the other fields.
            result.put("currentIndex", pl.e());
            try {
                // Duration and position come in as strings and are sent as whole numbers times
                // 1000, e.g. "125" becomes 125000. The int product wraps past 2147483 ("2147484"
                // times 1000 no longer fits in an int). A string that Integer.parseInt rejects is
                // logged and sent as 0, so the response still succeeds.
                result.put("duration", (Integer.parseInt(status.a) * 1000));
            } catch (NumberFormatException nfe) {
                LOGGER.error("Unknown duration value from DMR:" + status.a);
                result.put("duration", 0);
            }
            try {
                result.put("position", (Integer.parseInt(status.b) * 1000));
            } catch (NumberFormatException nfe) {
                LOGGER.error("Unknown position value from DMR:" + status.b);
                result.put("position", 0);
            }
            result.put("state", status.d);
            result.put("volume", status.f);
            result.put("mute", status.e);
            result.put("repeat", pl.b());
            result.put("random", pl.c());
            result.put("stoppedReason", status.g);

            LOGGER.debug("getRendererStatus END");

            return Response.ok(result, MediaType.APPLICATION_JSON).build();
        } catch (q e) {
            LOGGER.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            JSONObject result = new JSONObject();
            result.put("result", b_2.a(e.a(), "status"));
            return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            clearRemoteIP(pcloud.b.d.a_2.j());
            return link.util.b.a_2.a(Status.BAD_REQUEST, new JSONObject(), MediaType.APPLICATION_JSON).build();
        }
    }

    /**
     * JSON 형태의 DMR playlist 정보를 리턴한다.
     */
    @GET
    @Path("/{udn}/playlist")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPlayList(@PathParam("udn") String udn) {
        // Builds the same currentIndex, items, totalCount and plId shape that setPlayList and
        // rendererPOST return, with no try block around it.
        LOGGER.info("getPlayList START");
        LOGGER.debug("udn : " + udn);

        JSONArray items;
        JSONObject result = new JSONObject();

        // check UDN
        a.f.a_2 rendererDevice = service.a(udn);
        // Short-circuit order matters: the device lookup runs first, and the UDN must start with
        // "uuid:" in any letter case; either failure returns 400 with -608378.
        if (rendererDevice == null || !udn.substring(0, 5).equalsIgnoreCase("uuid:")) {
            LOGGER.error("Invalid UDN:" + udn);
            result.put("result", "-608378");
            return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
        }

        //
        // [DMR] get playlist
        //
        pcloud.b.b.c pl = service.d(udn);

        //
        // parse json -> Entity
        //
        items = pcloud.b.m.a_2.a(pl);

        // totalCount is the length of the converted items array, not a size read from the playlist
        // itself.
        result.put("currentIndex", pl.e());
        result.put("items", items);
        result.put("totalCount", items.length());
        result.put("plId", pl.l());
        LOGGER.info("getPlayList END");

        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }

    /**
     * 재생할 미디어 서버(device, storage, DMS)의 playlist를 설정한다.
     *
     * @param udn  재생 할 DMR
     * @param play "true"이면 설정 후 바로 재생한다.
     * @param json 재생 list 정보
     */
    @POST
    @Path("/{udn}/playlist")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setPlayList(
                    @HeaderParam("PEER_ID") String peerId,
                    @PathParam("udn") String udn,
                    @QueryParam("relay") String relay,
                    @QueryParam("play") String play,
                    String json,
                    @Context HttpServletRequest request,
                    @Context HttpServletResponse response) {

        // Client address is taken from the request; it keys the local item source and is the
        // source address sent to a remote device.
        LOGGER.info("POST:/renderers/{udn}/playlist (start)");
        String clientIP = pcloud.b.d.a_2.a(request);

        LOGGER.debug("udn : " + udn);
        JSONObject result = null;
        String mediaServer = null;
        String deviceName = null;
        String isFolderView = "";

        // Only "true" in any letter case starts playback; a missing or other value only stores the
        // playlist.
        boolean isPlay = false;

        if (play != null && play.equalsIgnoreCase("true"))
            isPlay = true;

        /** Parameter 체크 **/
        try {
            // Validation is one nested chain: the first check that fails sets the code and skips
            // everything inside it, so the response carries exactly one code. "OK" means every
            // check that applied passed.
            String parameterCheckResult = "OK";
            //* parameter :  json
            JSONObject object = new JSONObject(json);
            // isNull is true both for an absent key and for a JSON null value.
            if (object.isNull("mediaServer")) {
                parameterCheckResult = "-611331";
            } else {
                mediaServer = object.getString("mediaServer");
                if (!mediaServer.equalsIgnoreCase("device") &&

                    !mediaServer.equalsIgnoreCase("storage") &&
                    !mediaServer.equalsIgnoreCase("DMS")) {
                    parameterCheckResult = "-611332";
                } else {
                    // The body must also hold a key named after the lowercased source, e.g.
                    // mediaServer "DMS" needs a "dms" key and "Device" needs "device".
                    if (object.isNull(mediaServer.toLowerCase())) {
                        parameterCheckResult = "-611333";
                    } else {
                        // Which rules run depends on which keys are present, not on mediaServer. A
                        // "device" key always gets the device rules; "storage" rules run only when
                        // there is no "device" key. A body whose only source key is "dms" gets no
                        // checks past the one above.
                        if (!object.isNull("device")) {
                            JSONObject deviceObject = object.getJSONObject("device");
                            if (deviceObject.isNull("device") || deviceObject.isNull("items"))
                                parameterCheckResult = "-611334";
                            else {
                                if (deviceObject.getString("device").isEmpty())
                                    parameterCheckResult = "-611335";
                                else {
                                    JSONObject items = deviceObject.getJSONObject("items");
                                    if (items.isNull("view") || items.isNull("sort") || items.isNull("depth1"))
                                        parameterCheckResult = "-611336";
                                    else {
                                        JSONObject depth1 = items.getJSONObject("depth1");
                                        String view = items.getString("view");
                                        String sort = items.getString("sort");
                                        // isFolderView is kept for the build phase, where the
                                        // value "true" picks the folder-style metadata path for
                                        // remote devices; an absent key leaves it "".
                                        if (!items.isNull("isFolderView")) {
                                            isFolderView = items.getString("isFolderView");
                                        } else {
                                            isFolderView = "";
                                        }
                                        if (depth1.isNull("status") || depth1.isNull("items"))
                                            parameterCheckResult = "-611337";
                                        else {
                                            // view must be one of six names, compared without
                                            // regard to letter case, e.g. "song" passes and
                                            // "VIDEO" fails with -611338.
                                            if (!(view.equalsIgnoreCase("IMAGE") || view.equalsIgnoreCase("SONG") ||
                                                            view.equalsIgnoreCase("ALBUM") || view
                                                            .equalsIgnoreCase("ARTIST") || view
                                                            .equalsIgnoreCase("GENRE") ||
                                                            view.equalsIgnoreCase("CLIP")))
                                                parameterCheckResult = "-611338";
                                            else {
                                                if (!(sort.equalsIgnoreCase("RECENT") || sort
                                                                .equalsIgnoreCase("ASC_SIZE") ||
                                                                sort.equalsIgnoreCase("ATOZ") || sort
                                                                .equalsIgnoreCase("OLD") ||
                                                                sort.equalsIgnoreCase("ZTOA") || sort
                                                                .equalsIgnoreCase("DESC_SIZE") ||
                                                                sort.equalsIgnoreCase("ASC_DATE") || sort
                                                                .equalsIgnoreCase("DESC_DATE") ||
                                                                sort.equalsIgnoreCase("ASC_ALBUM") || sort
                                                                .equalsIgnoreCase("DESC_ALBUM") ||
                                                                sort.equalsIgnoreCase("ASC_ARTIST") || sort
                                                                .equalsIgnoreCase("DESC_ARTIST") ||
                                                                sort.equalsIgnoreCase("ASC_GENRE") || sort
                                                                .equalsIgnoreCase("DESC_GENRE") ||
                                                                sort.equalsIgnoreCase("ASC_TIME") || sort
                                                                .equalsIgnoreCase("DESC_TIME")))
                                                    parameterCheckResult = "-611339";
                                                else {
                                                    // depth1.status must be INCLUDE or EXCLUDE, in any
                                                    // letter case.
                                                    String status = depth1.getString("status");
                                                    if (!(status.equalsIgnoreCase("INCLUDE") ||
                                                                    status.equalsIgnoreCase("EXCLUDE")))
                                                        parameterCheckResult = "-61133A";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (!object.isNull("storage")) {
                            JSONObject storageObject = object.getJSONObject("storage");
                            if (storageObject.isNull("SPName") || storageObject.isNull("UserID") || storageObject.isNull("Files"))
                                parameterCheckResult = "-61133B";
                            else {
                                // SPName is checked before UserID, so when both are empty the code
                                // is -61133D.
                                if (storageObject.getString("SPName").isEmpty()) {
                                    parameterCheckResult = "-61133D";
                                } else if (storageObject.getString("UserID").isEmpty()) {
                                    parameterCheckResult = "-61133E";
                                }
                            }
                        }
                    }
                }
            }

            if (!parameterCheckResult.equals("OK")) {
                return pcloud.a.a.ResponseHelper.jsonResponse(parameterCheckResult, HttpServletResponse.SC_BAD_REQUEST, request, response);
            }
        } catch (JSONException e) {
            return pcloud.a.a.ResponseHelper.jsonResponse("-611330", HttpServletResponse.SC_BAD_REQUEST, request, response);
        }

        /** 장치와 mime type을 받아 playlist를 구성한다. **/
        ArrayList playList = new ArrayList();
        // Stays true for the DMS source, so DMS lists are marked only by the DMS branch below and
        // not as remote.
        boolean isLocal = true;
        try {
            // Parsed again from the raw string; the object from the check phase went out of scope
            // with that try block.
            JSONObject object = new JSONObject(json);

            if (!object.has("mediaServer")) {
                LOGGER.error("Parameter Error");
                return pcloud.a.a.ResponseHelper.jsonResponse("-608371", HttpServletResponse.SC_BAD_REQUEST, request, response);
            }

            mediaServer = object.getString("mediaServer");

            if (mediaServer.equalsIgnoreCase("device")) {
                object = object.getJSONObject("device");
                // 처리 가능한 장치 정보인지를 확인한다.
                String mimeDeviceTypeCheck = pcloud.b.m.c.a(object, "all");
                if (!mimeDeviceTypeCheck.equals("OK")) {
                    LOGGER.error("Parameter Error");
                    return pcloud.a.a.ResponseHelper.jsonResponse(mimeDeviceTypeCheck, HttpServletResponse.SC_BAD_REQUEST, request, response);
                }

                // "local" in any letter case means the caller's own device, named by the PEER_ID
                // header; any other value names a remote device.
                if (!object.getString("device").equalsIgnoreCase("local")) {
                    deviceName = object.getString("device");
                    isLocal = false;
                } else {
                    deviceName = peerId;
                }

                JSONObject contentMetaData = null;
                if (isLocal) {
                    /** Local Device **/
                    playList = b.a(clientIP).a(peerId, object);
                } else {
                    /** Remote Device **/
                    if ("true".equalsIgnoreCase(isFolderView)) {
                        contentMetaData = pcloud.b.m.a_2.a(object, "");
                    } else {
                        contentMetaData = pcloud.b.m.a_2.a(clientIP, deviceName, object);
                        if (contentMetaData == null) { // 메타 정보를 얻지 못한 경우 기본 방식으로 구성한다.
                            contentMetaData = pcloud.b.m.a_2.a(object, "");
                        }
                    }

                    // If no metadata was produced, playList stays empty and the request fails
                    // below with -608372.
                    if (contentMetaData != null) {
                        LOGGER.info("DMR 재생 컨텐츠 메타 정보: " + contentMetaData);
                        String request_relay = relay;
                        // Any relay value except "OFF" (in any letter case), null included,
                        // becomes "ON"; "off" is kept with its original letter case.
                        if (request_relay == null || !request_relay.equalsIgnoreCase("OFF")) {
                            relay = "ON";
                        } else {
                            relay = request_relay;
                        }
                        playList = pcloud.b.m.a_2.a(contentMetaData, object.getString("device"), relay);

                        // 원격 장치에 renderer IP 허용을 요청한다.
                        String selUDN = udn;
                        String selectedDevice = object.getString("device");
                        String localAddr = clientIP;

                        try {
                            String rendererIPAddr;
                            // The allow request is sent only when all five conditions hold, tested
                            // left to right. The assignment inside the condition captures the
                            // renderer's host address, which must differ from service.c(). In
                            // every other case service.a() runs instead.
                            if (service.b() && b_2.e(selectedDevice) && b.a(localAddr).f(selectedDevice)
                                    && (rendererIPAddr = service.a(selUDN).b().getHostAddress()) != null
                                    && !rendererIPAddr.equals(service.c())) {
                                requestIPAllow(selectedDevice, localAddr, rendererIPAddr);
                            } else {
                                service.a();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            service.a();
                        }
                    }
                }
            } else if (mediaServer.equalsIgnoreCase("DMS")) {
                /** DMS **/
                JSONArray dmsObject = object.getJSONArray("dms");
                playList = genPlayListForDmsItems(dmsObject);
            } else {
                // Storage requests are handed off whole to e.a, with the storage object as a
                // string and the play flag. No playlist is stored here, and e.a's response is
                // returned as is.
                return e.a(udn, object.getJSONObject("storage").toString(), isPlay, request, response);
            }

            // genPlayListForDmsItems returns an empty list if any item fails, so one bad DMS item
            // makes the whole request fail with 406.
            if (playList == null || playList.size() == 0) {
                LOGGER.error("playlist is null.");
                return pcloud.a.a.ResponseHelper.jsonResponse("-608372", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
            }

            // t.a and u.a are the starting values of the settings that the repeat and shuffle
            // commands change later. DMS lists are marked d.d, remote-device lists d.b, and local
            // lists keep the constructor's default.
            pcloud.b.b.c pl = new pcloud.b.b.c(playList, t.a, u.a, udn);
            if (mediaServer.equalsIgnoreCase("DMS"))
                pl.a(d.d);
            else
                if (!isLocal)
                    pl.a(d.b);

            // Stored before any playback, so GET playlist and the plId check in rendererPUT see
            // this list even when play was not requested.
            service.a(udn, pl);

            JSONArray items = pcloud.b.m.a_2.a(pl);

            result = new JSONObject();
            result.put("currentIndex", pl.e());
            result.put("items", items);
            result.put("totalCount", items.length());
            result.put("plId", pl.l());

            if (isPlay) {
                service.b(udn, pl);
            }
            LOGGER.info("POST:/renderers/{udn}/playlist (end)");

        } catch (q e) {
            LOGGER.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), "play"), HttpServletResponse.SC_BAD_REQUEST, request, response);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return pcloud.a.a.ResponseHelper.jsonResponse("-708304", HttpServletResponse.SC_BAD_REQUEST, request, response);
        }

        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Sends a clear request only when service.b(), b_2.e(device) and b.a(localAddr).f(device) are
     * all true, for the device that service.d() reports. The finally block calls service.a() in
     * every case, whether or not a request was sent or an exception was thrown.
     */
    private static void clearRemoteIP(String localAddr) {
        try {
            String selectedDevice = service.d();

            if (service.b()) {
                if (b_2.e(selectedDevice)) {
                    if (b.a(localAddr).f(selectedDevice)) {
                        requestIPClear(selectedDevice, localAddr);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            service.a();
        }
    }

    /**
     * POST with an empty body, sent to a URI that pcloud.f.a.a.a_2.a builds from the target
     * device, source address, body and path. A non-200 status or an exception is only logged, so
     * callers never see a failure.
     */
    private static void requestIPClear(String selectedDevice, String localAddr) {
        LOGGER.info("requestIPClear() start");

        try {
            HttpClient client = new pcloud.f.a.a.a_2();
            String targetHost = selectedDevice;
            String sourceAddr = localAddr;
            String body = "";
            String path = "/api/pCloud/AllShare/DMR/clearIP";

            String uri = pcloud.f.a.a.a_2.a(targetHost, sourceAddr, body, path);
            HttpPost request = new HttpPost(uri);

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                LOGGER.error("requestIPClear() success");
            } else {
                LOGGER.error("requestIPClear() fail - " + statusCode);
            }
        } catch (Exception e) {
            LOGGER.error("requestIPClear() fail - " + e.getMessage());
        }
    }

    /**
     * Same URI building as requestIPClear, but a PUT whose UTF-8 JSON body is {"ip":
     * rendererIPAddr}. A non-200 status or an exception is only logged and not rethrown.
     */
    private static void requestIPAllow(String selectedDevice, String localAddr, String rendererIPAddr) {
        LOGGER.info("requestIPAllow() start");

        try {
            HttpClient client = new pcloud.f.a.a.a_2();
            String targetHost = selectedDevice;
            String sourceAddr = localAddr;
            String body = "";
            String path = "/api/pCloud/AllShare/DMR/allowIP";

            String uri = pcloud.f.a.a.a_2.a(targetHost, sourceAddr, body, path);
            HttpPut request = new HttpPut(uri);
            request.setHeader("Content-Type", "application/json");

            JSONObject json = new JSONObject();
            json.put("ip", rendererIPAddr);

            StringEntity stringEntity = new StringEntity(json.toString(), "UTF-8");
            request.setEntity(stringEntity);

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();

            if (statusCode == 200) {
                LOGGER.error("requestIPAllow() success");
            } else {
                LOGGER.error("requestIPAllow() fail - " + statusCode);
            }
        } catch (Exception e) {
            LOGGER.error("requestIPAllow() fail - " + e.getMessage());
        }
    }

    /**
     * Converts each DMS JSON item into an n, in array order. Any exception clears the whole list,
     * so the caller gets either every item or none. An element that is not a JSONObject throws a
     * ClassCastException and clears the list.
     */
    private static ArrayList genPlayListForDmsItems(JSONArray items) {

        ArrayList playList = new ArrayList();
        try {
            for (int i = 0; i < items.length(); i++) {
                n pi = new n();
                JSONObject jobject = (JSONObject)items.get(i);

                // Missing string fields become "" through getStringOrEmpty, so the setters never
                // receive null for these keys.
                pi.x(getStringOrEmpty(jobject, "index"));
                pi.u(getStringOrEmpty(jobject, "uri"));
                pi.z(getStringOrEmpty(jobject, "thumbnailUri"));
                pi.d(getStringOrEmpty(jobject, "mimeType"));
                pi.i(getStringOrEmpty(jobject, "title"));
                pi.t(getStringOrEmpty(jobject, "duration"));
                pi.c(getStringOrEmpty(jobject, "size"));
                pi.p(getStringOrEmpty(jobject, "genre"));
                pi.o(getStringOrEmpty(jobject, "album"));
                pi.n(getStringOrEmpty(jobject, "artist"));
                // A non-empty modifiedDate must parse as a long; a value like "abc" throws
                // NumberFormatException and empties the whole list.
                String modifiedDate = getStringOrEmpty(jobject, "modifiedDate");
                if (!modifiedDate.equals(""))
                    pi.a(Long.parseLong(modifiedDate));
                // recordedDate and year are set only when their keys exist; other fields are set
                // to "" when absent.
                if (jobject.has("recordedDate"))
                    pi.r(link.util.c.a_2.c(getStringOrEmpty(jobject, "recordedDate")));
                if (jobject.has("year"))
                    pi.s(getStringOrEmpty(jobject, "year"));
                pi.q(getStringOrEmpty(jobject, "track"));
                pi.w(getStringOrEmpty(jobject, "composer"));
                pi.m(getStringOrEmpty(jobject, "folderName"));

                // The category comes from the first matching substring of pi.j(), tested in the
                // order image, audio, video without regard to letter case. For example,
                // "audio/video" gets m.c, and a value with none of the three leaves the category
                // unset.
                if (pi.j() != null) {
                    if (pi.j().toLowerCase().contains("image")) {
                        pi.a(m.b);
                    } else if (pi.j().toLowerCase().contains("audio")) {
                        pi.a(m.c);
                    } else if (pi.j().toLowerCase().contains("video")) {
                        pi.a(m.d);
                    }
                }
                pi.f(getStringOrEmpty(jobject, "protocolInfo"));
                if (jobject.has("captionInfo")) {
                    JSONObject subJobject = jobject.getJSONObject("captionInfo");
                    pi.h(getStringOrEmpty(subJobject, "captionURL"));
                    pi.g(getStringOrEmpty(subJobject, "captionType"));

                    LOGGER.error("genPlayListForDmsItems()-captionURL : " + getStringOrEmpty(subJobject, "captionURL"));
                }
                // getLong throws on a non-numeric bookmark, which empties the list.
                if (jobject.has("bookmark")) {
                    pi.c(jobject.getLong("bookmark"));
                }
                playList.add(pi);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            playList.clear();
        }
        return playList;
    }

    /**
     * Returns "" for an absent key or when getString throws, logging the exception; otherwise
     * returns the stored string.
     */
    private static String getStringOrEmpty(JSONObject json, String key) {
        try {
            if (!json.has(key)) {
                return "";
            }
        } catch (JSONException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return "";
        }

        String result = null;
        try {
            result = json.getString(key);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
            result = "";
        }
        return result;
    }

    /**
     * DMR에 재생 제어 명령(cmd)을 요청한다.
     */
    @PUT
    // "/DMR/{udn}/{cmd}"
    @Path("/{udn}/{cmd}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response rendererPUT(
                    @PathParam("udn") String udn,
                    @PathParam("cmd") String cmd,
                    @QueryParam("value") String value,
                    @QueryParam("plId") String plId) {
        // The result starts as "OK"; each error branch overwrites it before returning 400.
        LOGGER.info("/renderers/{udn}/" + cmd + " (start)");
        LOGGER.debug("udn : " + udn);
        LOGGER.debug("value : " + value);

        JSONObject result = new JSONObject();

        result.put("result", "OK");

        // This prefix check is case-sensitive, unlike the case-insensitive one in getPlayList.
        if (!udn.startsWith("uuid:")) {
            LOGGER.error("Invalid UDN:" + udn);
            result.put("result", "-608378");
            return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
        }

        a.f.a_2 rendererDevice = service.a(udn);
        if (rendererDevice == null) {
            LOGGER.error("Invalid UDN:" + udn);
            result.put("result", "-608378");
            return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
        }

        pcloud.b.b.c pl = service.d(udn);

        // When plId is given and differs from the stored playlist's id, the command is not run,
        // yet the reply is still 200 with result "OK". Without plId the command always runs.
        if (plId != null && !pl.l().equalsIgnoreCase(plId)) {
            LOGGER.info(String.format("plid : %s, cmd : %s ignored", plId, pl.l()));

            return Response.ok(result, MediaType.APPLICATION_JSON).build();
        }

        try {
            // With no value, the device is passed with 0 and 1 to a.b.c.a.a_2.a; with a value, the
            // value goes to service.a(udn, value).
            if (cmd.equalsIgnoreCase("play")) {
                if (value == null || value.isEmpty()) {
                    a.b.c.a.a_2.a(service.a(udn), 0, 1);
                } else {
                    service.a(udn, value);
                }
            } else if (cmd.equalsIgnoreCase("stop")) {
                // Stop runs first, then the remote allow is cleared; clearRemoteIP catches its own
                // failures, so the stop reply is unaffected.
                service.g(udn);
                clearRemoteIP(pcloud.b.d.a_2.j());
            } else if (cmd.equalsIgnoreCase("pause")) {
                service.h(udn);
            } else if (cmd.equalsIgnoreCase("seek")) {
                // trim() makes a blank value such as "  " count as missing.
                if (value == null || value.trim().length() <= 0 || value.isEmpty()) {
                    LOGGER.error("value is mandatory parameter.");
                    result.put("result", "-608370");
                    return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
                }

                service.b(udn, value);
            } else if (cmd.equalsIgnoreCase("prev")) {
                service.f(udn);
            } else if (cmd.equalsIgnoreCase("next")) {
                service.e(udn);
            } else if (cmd.equalsIgnoreCase("mute")) {
                // Only "true" or "false" in any letter case is accepted, so Boolean.parseBoolean
                // never sees another string.
                if (value == null || !(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))) {
                    LOGGER.error("value is mandatory parameter.");
                    result.put("result", "-608370");
                    return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
                }

                boolean mute = Boolean.parseBoolean(value);

                service.a(udn, mute);
            } else if (cmd.equalsIgnoreCase("volume")) {
                if (value == null || value.trim().length() <= 0 || value.isEmpty()) {
                    LOGGER.error("value is mandatory parameter.");
                    result.put("result", "-608370");
                    return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
                }

                // A non-numeric volume such as "abc" throws NumberFormatException, which the
                // generic catch turns into -608370. No range is checked here.
                int volume = Integer.parseInt(value);

                service.a(udn, volume);
            } else if (cmd.equalsIgnoreCase("repeat")) {
                if (value == null || value.trim().length() <= 0 || value.isEmpty()) {
                    LOGGER.error("value is mandatory parameter.");
                    result.put("result", "-608370");
                    return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
                }

                pcloud.b.b.c pl2 = service.d(udn);
                // The value is uppercased and looked up by enum name; an unknown name throws
                // IllegalArgumentException and returns -608370. Shuffle below follows the same
                // rule with u.
                pl2.a(t.valueOf(value.toUpperCase()));
            } else if (cmd.equalsIgnoreCase("shuffle")) {
                if (value == null || value.trim().length() <= 0 || value.isEmpty()) {
                    LOGGER.error("value is mandatory parameter.");
                    result.put("result", "-608370");
                    return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
                }

                pcloud.b.b.c pl2 = service.d(udn);
                pl2.a(u.valueOf(value.toUpperCase()));
            } else if (cmd.equalsIgnoreCase("localfileplay")) {
                if (value == null || value.trim().length() <= 0 || value.isEmpty()) {
                    LOGGER.error("value is mandatory parameter.");
                    result.put("result", "-608370");
                    return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
                }

                // The same value is used twice: as the file path segment of the content URL, and
                // Base64-decoded as UTF-8 to get the name given to pi.j. The mime type returned by
                // pi.a(contentURI, d.a) is sent to the renderer with the URL.
                String contentURI = String.format("http://%s:%s/contents/AllShare/file/%s", a_2.f(), 16720, value);
                String realName = new String(Base64.decodeBase64(value), "UTF-8");

                n pi = new n();
                pi.j(realName);
                String mimeType = pi.a(contentURI, d.a);
                pi.r();
                service.a(udn, contentURI, mimeType);
            } else {
                LOGGER.error("cmd is invalid.");
                result.put("result", "-608370");
                return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
            }
        } catch (q e) {
            LOGGER.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
            result.put("result", b_2.a(e.a(), cmd));
            return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            result.put("result", "-608370");
            return link.util.b.a_2.a(Status.BAD_REQUEST, result, MediaType.APPLICATION_JSON).build();
        }

        // Reached only after a command ran without throwing.
        result.put("result", "OK");
        LOGGER.info("/renderers/{udn}/" + cmd + " (end)");

        return Response.ok(result, MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("/{udn}/{cmd}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response rendererPOST(
                    @HeaderParam("PEER_ID") String peerId,
                    @PathParam("udn") String udn,
                    @PathParam("cmd") String cmd,
                    @QueryParam("value") String value,
                    @QueryParam("relay") String relay,
                    String json,
                    @Context HttpServletRequest request,
                    @Context HttpServletResponse response) {

        // Supports only cmd "play"; any other command returns 400 with -608370.
        LOGGER.info("/renderers/{udn}/" + cmd + " (start)");
        String clientIP = pcloud.b.d.a_2.a(request);

        LOGGER.debug("udn : " + udn);
        LOGGER.debug("cmd : " + cmd);
        LOGGER.debug("value : " + value);
        JSONObject result = null;
        ArrayList playList = null;

        // Here the prefix test is "uuid" without the colon and is case-sensitive.
        if (service.a(udn) == null || !udn.startsWith("uuid")) {
            LOGGER.error("Invalid UDN:" + udn);
            return pcloud.a.a.ResponseHelper.jsonResponse("-608378", HttpServletResponse.SC_BAD_REQUEST, request, response);
        }

        if (cmd.equalsIgnoreCase("play")) {
            result = new JSONObject();
            // Parsed outside the try below, so a JSONException here is not turned into one of the
            // coded responses.
            JSONObject object = new JSONObject(json);
            playList = new ArrayList();
            // 처리 가능한 장치 정보인지를 확인한다.
            String mimeDeviceTypeCheck = pcloud.b.m.c.a(object, "all");
            if (!mimeDeviceTypeCheck.equals("OK")) {
                LOGGER.error("Parameter Error");
                return pcloud.a.a.ResponseHelper.jsonResponse(mimeDeviceTypeCheck, HttpServletResponse.SC_BAD_REQUEST, request, response);
            } else {
                boolean isLocal = true;
                if (!object.getString("device").equalsIgnoreCase("local")) {
                    isLocal = false;
                }

                try {
                    if (isLocal) {
                        /** Local Device **/
                        playList = b.a(clientIP).a(peerId, object);
                    } else {
                        /** Remote Device **/
                        JSONObject contentMetaData = pcloud.b.m.a_2.a(object, "");
                        String request_relay = relay;
                        if (request_relay == null || !request_relay.equalsIgnoreCase("OFF")) {
                            relay = "ON";
                        } else {
                            relay = request_relay;
                        }
                        playList = pcloud.b.m.a_2.a(contentMetaData, object.getString("device"), relay);
                    }
                    // An empty list returns 406 with -608372, as in setPlayList.
                    if (playList.size() <= 0) {
                        LOGGER.error("playlist is null.");
                        return pcloud.a.a.ResponseHelper.jsonResponse("-608372", Response.Status.NOT_ACCEPTABLE.getStatusCode(), request, response);
                    }
                    // The list is not stored with service.a(udn, pl) as setPlayList does; it goes
                    // straight to service.b(udn, pl).
                    pcloud.b.b.c pl = new pcloud.b.b.c(playList, t.a, u.a, udn);
                    if (!isLocal)
                        pl.a(d.b);
                    service.b(udn, pl);

                    JSONArray items = pcloud.b.m.a_2.a(pl);

                    result.put("currentIndex", pl.e());
                    result.put("items", items);
                    result.put("totalCount", items.length());
                    result.put("plId", pl.l());
                    // Only the first item's "mime" decides the category: audio gives MUSIC, then
                    // video gives VIDEO, then image gives PHOTO; anything else stays NO_VALUE.
                    String category = "NO_VALUE";
                    if (!items.getJSONObject(0).isNull("mime")) {
                        if (items.getJSONObject(0).getString("mime").toLowerCase().contains("audio")) {
                            category = "MUSIC";
                        } else if (items.getJSONObject(0).getString("mime").toLowerCase().contains("video")) {
                            category = "VIDEO";
                        } else if (items.getJSONObject(0).getString("mime").toLowerCase().contains("image")) {
                            category = "PHOTO";
                        }
                    }
                    try {
                        // The list size is sent in two positions.
                        reporter.a("PC", "TV", category, "PLAY", "DLNA", "", Integer.toString(playList.size()),
                                        Integer.toString(playList.size()), "", "NO_ENTRY", "", "");
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }

                    LOGGER.info("rendererPOST END");
                } catch (q e) {
                    LOGGER.error(String.format("[UPnPException] %s : %s", e.a(), e.b()));
                    return pcloud.a.a.ResponseHelper.jsonResponse(b_2.a(e.a(), cmd), HttpServletResponse.SC_BAD_REQUEST, request, response);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    return pcloud.a.a.ResponseHelper.jsonResponse("-708304", HttpServletResponse.SC_BAD_REQUEST, request, response);
                }
            }
            LOGGER.info("/renderers/{udn}/" + cmd + " (end)");
            result.put("result", "OK");
            return Response.ok(result, MediaType.APPLICATION_JSON).build();
        } else {
            LOGGER.error("cmd is invalidate.");
            return pcloud.a.a.ResponseHelper.jsonResponse("-608370", HttpServletResponse.SC_BAD_REQUEST, request, response);
        }
    }

    /**
     * Matches any path under /DMR; routes with more literal text, such as /{udn}/status, are
     * chosen first. It returns void because the content is written directly to the servlet
     * response.
     */
    @GET
    @Path("/{id:.*}")
    public void getStreaming(
                    @HeaderParam("PEER_ID") String peerId,
                    @PathParam("id") String id,
                    @QueryParam("resize") String resize,
                    @QueryParam("rotation") String rotation,
                    @QueryParam("orientation") String orientation,
                    @Context HttpServletRequest httpServletRequest,
                    @Context HttpServletResponse httpServletResponse) {

        // Exceptions are only logged, so the client gets whatever was written before the failure.
        try {
            LOGGER.info("getStreaming START");
            LOGGER.debug("id : " + id);

            double videoRotation = 0;
            // A missing or empty rotation becomes "OFF". A non-empty orientation must parse as a
            // double; e.g. "90" gives 90.0, while "abc" throws and nothing is streamed.
            if (rotation == null || rotation.isEmpty()) {
                rotation = "OFF";
            }
            if (orientation != null && !orientation.isEmpty()) {
                videoRotation = Double.parseDouble(orientation);
            }

            // y() runs before streaming, and z() runs in the finally block, after success or
            // failure; the finally also covers parse errors thrown before y() was reached.
            pcloud.b.d.a_2.y();
            pcloud.b.m.e.a(peerId, id, "", rotation, videoRotation, httpServletRequest, httpServletResponse, true);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            pcloud.b.d.a_2.z();
            LOGGER.info("getStreaming END");
        }
    }

    @HEAD
    // "/DMR/{id:.*}"
    @Path("/{id:.*}")
    public Response headStreaming(
                    @PathParam("id") String id,
                    @Context HttpServletRequest httpServletRequest,
                    @Context HttpServletResponse httpServletResponse) {

        // Always returns 200 with no entity, whatever pcloud.b.m.e.b did to the servlet response.
        LOGGER.info("headStreaming START");
        LOGGER.debug("id : " + id);
        pcloud.b.m.e.b(id, httpServletRequest, httpServletResponse);

        LOGGER.info("headStreaming END");

        return Response.ok().build();
    }

    @PUT
    @Path("/allowIP")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response allowIP(JSONObject json, @Context HttpServletRequest request, @Context HttpServletResponse response) {
        // Checks run in order: a null or empty body gives -611341, a missing or null "ip" gives
        // -611342, and a JSONException gives -611340. Otherwise the address goes to service.l and
        // the reply is 200 with no body.
        LOGGER.info("/DMR/allowIP (start)");

        try {
            if (json == null || json.toString().isEmpty()) {
                LOGGER.error("No JSON!!");
                return pcloud.a.a.ResponseHelper.jsonResponse("-611341", HttpServletResponse.SC_BAD_REQUEST, request, response);
            }

            if (json.isNull("ip")) {
                LOGGER.error("No ip!!");
                return pcloud.a.a.ResponseHelper.jsonResponse("-611342", HttpServletResponse.SC_BAD_REQUEST, request, response);
            }

            String ip = json.getString("ip");
            LOGGER.info("ip " + ip + " is now allowed");

            service.l(ip);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage());
            return pcloud.a.a.ResponseHelper.jsonResponse("-611340", HttpServletResponse.SC_BAD_REQUEST, request, response);
        }

        LOGGER.info("/DMR/allowIP (end)");

        return Response.ok().build();
    }

    @POST
    @Path("/clearIP")
    public Response clearIP(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        // Takes no body and checks nothing; it calls service.k() and always replies 200.
        LOGGER.info("/DMR/clearIP (start)");

        service.k();

        LOGGER.info("/DMR/clearIP (end)");

        return Response.ok().build();
    }
}
