package pcloud.a.a;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseHelper {
    private static Logger logger = LoggerFactory.getLogger(ResponseHelper.class);

    /**
     * Wraps result as {"result": ...} with the given status. Content-Length is set only for
     * "Connection: close" requests, and is taken from the UTF-8 bytes of the compact JSON text that
     * is sent.
     */
    public static Response jsonResponse(String result, int status, HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseJson = new JSONObject();
        try {
            responseJson.put("result", result);
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
        }
        try {
            if ("close".equalsIgnoreCase(request.getHeader("Connection"))) {
                response.setContentLength(responseJson.toString().getBytes(StandardCharsets.UTF_8).length);
            }
        } catch (Exception e2) {
            logger.error(e2.getMessage());
        }
        return Response.status(status).entity(responseJson).type("application/json").build();
    }
}
