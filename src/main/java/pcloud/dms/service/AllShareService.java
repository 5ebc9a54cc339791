/*
 * Serves GET /devices, which lists devices from the shared manager as a JSON array. It also holds
 * static parsing helpers that PhotoService uses for item sizes and dates. The handler calls h()
 * and g() on the manager, then reads the provider list from j() and the AV-player list from i().
 * Each device becomes an object through deviceJson, tagged with the type it is reported under.
 */
package pcloud.dms.service;

import a.e_2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class AllShareService {
    private static Logger logger = LoggerFactory.getLogger(AllShareService.class);
    /**
     * Obtained once when the class loads and shared by every request; PhotoService obtains its
     * manager through the same e() call.
     */
    private static pcloud.b.k.a_2 m_manager = pcloud.b.k.a_2.e();

    @GET
    @Path("/devices")
    @Produces({"application/json"})
    public Response getDevices(@QueryParam("type") String type, @Context HttpServletRequest req, @Context HttpServletResponse resp) {
        m_manager.h();
        m_manager.g();
        logger.error("##############change player#################");
        JSONArray deviceList = new JSONArray();
        ArrayList<e_2> providerList = m_manager.j();
        ArrayList<e_2> avPlayerList = m_manager.i();
        // The type filter ignores case. No type lists providers first and then AV players,
        // IMAGEVIEWER lists the AV players again under that tag, and any other value returns an
        // empty array.
        if (type == null || type.isEmpty()) {
            for (e_2 device : providerList) {
                deviceList.put(deviceJson(device, "PROVIDER"));
            }
            for (e_2 device : avPlayerList) {
                deviceList.put(deviceJson(device, "AVPLAYER"));
            }
        } else if (type.equalsIgnoreCase("PROVIDER")) {
            for (e_2 device : providerList) {
                deviceList.put(deviceJson(device, "PROVIDER"));
            }
        } else if (type.equalsIgnoreCase("AVPLAYER")) {
            for (e_2 device : avPlayerList) {
                deviceList.put(deviceJson(device, "AVPLAYER"));
            }
        } else if (type.equalsIgnoreCase("IMAGEVIEWER")) {
            for (e_2 device : avPlayerList) {
                deviceList.put(deviceJson(device, "IMAGEVIEWER"));
            }
        }
        logger.error("Result:" + deviceList.toString());
        return Response.ok(deviceList, "application/json").build();
    }

    private static JSONObject deviceJson(e_2 device, String type) {
        JSONObject d = new JSONObject();
        d.put("udn", device.c());
        d.put("name", device.d());
        d.put("ip", device.b().getHostAddress());
        d.put("type", type);
        // iconUrl is the first icon's a field, or an empty string when the device reports no
        // icons.
        d.put("iconUrl", device.e().size() > 0 ? device.e().get(0).a : "");
        if (type.equalsIgnoreCase("PROVIDER")) {
            // PROVIDER devices are cast to a.a.a.c, so a provider of another class throws
            // ClassCastException; isSearchable is the string "true" only when f() contains
            // "dc:title".
            d.put("isSearchable", String.valueOf(((a.a.a.c) device).f().contains("dc:title")));
        } else {
            d.put("isSearchable", "Unknown");
        }
        if (device instanceof a.a.a.a_2) {
            a.a.a.a_2.f();
            d.put("photoSlide", "DISABLE");
        } else {
            d.put("photoSlide", "DISABLE");
        }
        logger.error("*** NAME : " + device.d() + ", TYPE : " + type + " ****");
        return d;
    }

    static long parseDateSeconds(String date, long defaultValue) {
        long result = 0;
        // Empty and unparsable dates both give 0, and a null date throws NullPointerException. The
        // pattern is read in the default time zone, and SimpleDateFormat ignores text after the
        // date, so "2021-03-04T10:00" parses as that day's midnight.
        if (date.isEmpty()) {
            return 0;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() / 1000;
        } catch (ParseException ex) {
            return result;
        }
    }

    static long parseSize(String size, int defaultValue) {
        if (size.isEmpty()) {
            return 0;
        }
        try {
            // Long.parseLong accepts a sign, so "-5" gives -5, while "1.5" or any other
            // non-integer text gives 0.
            return Long.parseLong(size);
        } catch (Exception ex) {
            return 0;
        }
    }

    static String orUnknown(String str) {
        return (str != null && !str.isEmpty()) ? str : "<unknown>";
    }
}
