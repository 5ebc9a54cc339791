/*
 * Serves media over HTTP under the AllShare DMR path. The id is decoded from Base64: a decoded
 * http or https URL is fetched from the peer and passed through, and any other text is taken as a
 * local path that must match a file of the shared-folder index. GET can re-encode a rotated image
 * before sending it. HEAD sets the same headers without a body and commits them at once. The URLs
 * that url builds are the ones renderers later request here, so their ids must be in the form that
 * a and b decode.
 */
package pcloud.b.m;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams content to renderers and peers: a file of this machine's shared folders (the id is the
 * URL-safe Base64 of its path) or, for a relay id (the Base64 of a URL), the proxied source.
 */
public class e {
    private static Logger logger = LoggerFactory.getLogger(e.class);

    /** This machine's stream URL for an id. */
    public static String url(String id) {
        return String.format("http://%s:%s/api/pCloud/AllShare/DMR/%s", pcloud.b.k.a_2.f(),
                        System.getProperty("pcloud.port", "16720"), id);
    }

    /** Writes the content for id; with checkAccess, callers that are not peers, this machine or allowed get 403. */
    public static void a(String peerId, String id, String resize, String rotation, double orientation, HttpServletRequest request,
                    HttpServletResponse response, boolean checkAccess) throws Exception {
        // A non-null peerId skips the address checks. Otherwise the caller must be a loopback or
        // LAN address of this machine, or an address the device manager added when it gave a
        // renderer a playlist or URI.
        String caller = pcloud.b.d.a_2.a(request);
        if (checkAccess && peerId == null && !isThisMachine(caller) && !pcloud.b.k.a_2.e().m(caller)) {
            logger.error("Streaming refused to " + caller);
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Commons Codec decoding accepts both the URL-safe and the standard alphabet, so ids from
        // either encoder decode to the same text.
        String target = new String(Base64.decodeBase64(id), StandardCharsets.UTF_8);
        // Relay targets are handled first, so a URL id never goes through the shared-folder
        // lookup.
        if (target.startsWith("http://") || target.startsWith("https://")) {
            relay(target, "GET", response);
            return;
        }
        File file = sharedFile(target);
        if (file == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String mime = mimeOf(file);
        byte[] rotated = null;
        // Rotation happens only when asked, only for an image type, and only for an angle that is
        // not a whole turn; 0, 360 and -360 all stream the file unchanged.
        if ("ON".equalsIgnoreCase(rotation) && mime.startsWith("image/") && orientation % 360 != 0) {
            rotated = rotate(file, orientation);
        }
        // When the image was rotated, the length must come from the re-encoded bytes, which differ
        // in size from the file on disk.
        headers(response, mime, rotated == null ? file.length() : rotated.length, file.getName());
        logger.info("Streaming " + file + (resize == null || resize.isEmpty() ? "" : " resize " + resize));
        try (OutputStream out = response.getOutputStream()) {
            if (rotated != null) {
                out.write(rotated);
            } else {
                Files.copy(file.toPath(), out);
            }
        }
    }

    /** Sets the headers that a GET of id would send. */
    public static void b(String id, HttpServletRequest request, HttpServletResponse response) {
        try {
            String target = new String(Base64.decodeBase64(id), StandardCharsets.UTF_8);
            if (target.startsWith("http://") || target.startsWith("https://")) {
                relay(target, "HEAD", response);
                return;
            }
            File file = sharedFile(target);
            if (file == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            headers(response, mimeOf(file), file.length(), file.getName());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } finally {
            // Flushing in finally commits the status and headers on every path, including the 404
            // set in the catch.
            flush(response);
        }
    }

    /** Commits status and headers now, so that the resource's empty reply does not replace them. */
    private static void flush(HttpServletResponse response) {
        try {
            response.flushBuffer();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private static boolean isThisMachine(String address) {
        // Loopback matches in its IPv4, full IPv6 and compressed IPv6 spellings, as does this
        // machine's LAN address.
        return address.equals("127.0.0.1") || address.equals("0:0:0:0:0:0:0:1") || address.equals("::1")
                        || address.equals(pcloud.b.d.a_2.j());
    }

    /** The file when the scan of the shared folders found it, else null. */
    private static File sharedFile(String path) throws Exception {
        // Canonical forms resolve relative parts and symbolic links on both sides, so different
        // spellings of one path still match. The scan walks the whole index on every request.
        File file = new File(path).getCanonicalFile();
        for (File indexed : link.util.e.a_2.a().r()) {
            if (indexed.getCanonicalFile().equals(file)) {
                return file;
            }
        }
        return null;
    }

    private static String mimeOf(File file) {
        String mime = link.util.system.l.a(file.getName());
        return mime == null ? "application/octet-stream" : mime;
    }

    private static void headers(HttpServletResponse response, String mime, long length, String name) {
        response.setContentType(mime);
        response.setHeader("Content-Length", String.valueOf(length));
        response.setHeader("Content-Disposition", "inline; filename=\"" + name + "\"");
    }

    private static byte[] rotate(File file, double degrees) throws Exception {
        BufferedImage source = ImageIO.read(file);
        double radians = Math.toRadians(degrees);
        // A quarter turn swaps width and height. For example, 90 degrees rounds to 1 and -270 to
        // -3, both odd, while 180 rounds to 2 and keeps the original size.
        boolean quarter = Math.abs(Math.round(degrees / 90)) % 2 == 1;
        int width = quarter ? source.getHeight() : source.getWidth();
        int height = quarter ? source.getWidth() : source.getHeight();
        BufferedImage turned = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = turned.createGraphics();
        AffineTransform transform = new AffineTransform();
        // The transform moves the source's centre onto the new canvas's centre and rotates about
        // it, so a 400x300 image turned 90 degrees fills a 300x400 canvas with no offset.
        transform.translate(width / 2.0, height / 2.0);
        transform.rotate(radians);
        transform.translate(-source.getWidth() / 2.0, -source.getHeight() / 2.0);
        graphics.drawImage(source, transform, null);
        graphics.dispose();
        String name = file.getName();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output format is the file's extension in lower case, with jpeg mapped to jpg.
        ImageIO.write(turned, name.substring(name.lastIndexOf('.') + 1).toLowerCase().replace("jpeg", "jpg"), out);
        return out.toByteArray();
    }

    /** Fetches the source from the peer, sending this machine's id, and passes it on. */
    private static void relay(String source, String method, HttpServletResponse response) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("PEER_ID", link.util.e.a_2.a().n());
        int status = connection.getResponseCode();
        // A non-200 answer from the peer is passed on as the same error status with no body.
        if (status != 200) {
            response.sendError(status);
            return;
        }
        // The file name defaults to the last path segment of the source URL. The peer's own
        // Content-Disposition replaces it when the peer sends one.
        headers(response, connection.getContentType(), connection.getContentLengthLong(),
                        source.substring(source.lastIndexOf('/') + 1));
        String disposition = connection.getHeaderField("Content-Disposition");
        if (disposition != null) {
            response.setHeader("Content-Disposition", disposition);
        }
        // Only GET copies the body; for HEAD only the peer's headers are forwarded.
        if (method.equals("GET")) {
            try (InputStream in = connection.getInputStream(); OutputStream out = response.getOutputStream()) {
                in.transferTo(out);
            }
        }
        connection.disconnect();
    }
}
