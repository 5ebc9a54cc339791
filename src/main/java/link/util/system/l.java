package link.util.system;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME type 에 맞는 파일 확장자.
 */
public class l {
    private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();

    static {
        String[][] table = { { "image/jpeg", "jpg" }, { "image/png", "png" }, { "image/gif", "gif" }, { "image/bmp", "bmp" },
                { "audio/mpeg", "mp3" }, { "audio/mp3", "mp3" }, { "audio/mp4", "m4a" }, { "audio/x-ms-wma", "wma" },
                { "audio/wav", "wav" }, { "audio/x-wav", "wav" }, { "audio/flac", "flac" }, { "audio/ogg", "ogg" },
                { "video/mp4", "mp4" }, { "video/mpeg", "mpg" }, { "video/x-msvideo", "avi" }, { "video/avi", "avi" },
                { "video/x-ms-wmv", "wmv" }, { "video/x-matroska", "mkv" }, { "video/quicktime", "mov" },
                { "video/webm", "webm" }, { "text/plain", "txt" } };
        for (String[] pair : table) {
            EXTENSIONS.put(pair[0], pair[1]);
        }
    }

    /** 확장자 (점 없이), 모르는 MIME type 이면 "". */
    public static String c(String mime) {
        if (mime == null) {
            return "";
        }
        String ext = EXTENSIONS.get(mime.toLowerCase().split(";")[0].trim());
        return ext == null ? "" : ext;
    }
}
