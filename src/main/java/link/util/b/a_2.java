/*
 * Starts a response with the given status, the JSON object as its entity and the given content
 * type, and leaves it unbuilt so callers can add more.
 */
package link.util.b;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * JSON 본문을 가진 응답.
 */
public class a_2 {
    public static Response.ResponseBuilder a(Response.Status status, JSONObject json, String type) {
        return Response.status(status).entity(json).type(type);
    }
}
