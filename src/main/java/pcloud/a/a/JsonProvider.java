/*
 * JAX-RS body provider for every media type. It writes any JSONObject or JSONArray entity as its
 * toString text in UTF-8, and reads request bodies declared as JSONObject by parsing the whole
 * body as UTF-8. Because it is registered for the wildcard type, it applies whatever content type
 * the request or response declares.
 */
package pcloud.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes org.json objects and arrays as UTF-8 text, and reads a JSONObject (an empty body reads as null).
 */
@Provider
@Produces(MediaType.WILDCARD)
@Consumes(MediaType.WILDCARD)
public class JsonProvider implements MessageBodyWriter<Object>, MessageBodyReader<JSONObject> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return JSONObject.class.isAssignableFrom(type) || JSONArray.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(Object json, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                    MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
        // The charset in mediaType is not consulted; the bytes are always UTF-8.
        entityStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        // Only the exact JSONObject class is readable, not subclasses.
        return type == JSONObject.class;
    }

    @Override
    public JSONObject readFrom(Class<JSONObject> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                    MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        String body = new String(entityStream.readAllBytes(), StandardCharsets.UTF_8);
        // An empty or whitespace-only body reads as null, so resource methods receive null rather
        // than an empty object. Malformed JSON throws from the JSONObject constructor.
        return body.trim().isEmpty() ? null : new JSONObject(body);
    }
}
