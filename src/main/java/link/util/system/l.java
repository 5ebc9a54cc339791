package link.util.system;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME type 에 맞는 파일 확장자, 그리고 파일 이름에 맞는 MIME type.
 */
public class l {
    private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();
    private static final String[][] TABLE = { { "image/jpeg", "jpg" }, { "image/jpeg", "jpeg" }, { "image/png", "png" },
            { "image/gif", "gif" }, { "image/bmp", "bmp" }, { "audio/mpeg", "mp3" }, { "audio/mp3", "mp3" }, { "audio/mp4", "m4a" },
            { "audio/x-ms-wma", "wma" }, { "audio/wav", "wav" }, { "audio/x-wav", "wav" }, { "audio/flac", "flac" },
            { "audio/ogg", "ogg" }, { "video/mp4", "mp4" }, { "video/mpeg", "mpg" }, { "video/mpeg", "mpeg" },
            { "video/x-msvideo", "avi" }, { "video/avi", "avi" }, { "video/x-ms-wmv", "wmv" }, { "video/x-matroska", "mkv" },
            { "video/quicktime", "mov" }, { "video/webm", "webm" }, { "text/plain", "txt" } };

    static {
        for (String[] pair : TABLE) {
            EXTENSIONS.putIfAbsent(pair[0], pair[1]);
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

    /** 파일 이름의 확장자에 맞는, 표에서 처음 나오는 MIME type; 모르는 확장자면 null. */
    public static String a(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        for (String[] pair : TABLE) {
            if (pair[1].equals(ext)) {
                return pair[0];
            }
        }
        return null;
    }
}
