/*
 * Maps a file extension to its MIME type string through one static map that is filled once, when
 * the class is first loaded. A lookup must use the extension in lower case and without the dot; an
 * extension missing from the map yields null from get. Several extensions share one type, such as
 * htm and html, or jpg and jpeg.
 */
package storage.saf;

import java.util.HashMap;
import java.util.Map;

/**
 * MIME types by lower-case extension without the dot, for the file types the explorer has icons for.
 */
public final class MimeTypes {
    public static final Map<String, String> mimeTypesByExtension = new HashMap<String, String>();

    static {
        // Keys are lower case and have no dot, so callers must strip the dot and lower-case the
        // extension before a lookup; "TXT" or ".txt" would not be found.
        mimeTypesByExtension.put("txt", "text/plain");
        mimeTypesByExtension.put("csv", "text/csv");
        mimeTypesByExtension.put("htm", "text/html");
        mimeTypesByExtension.put("html", "text/html");
        mimeTypesByExtension.put("java", "text/x-java");
        mimeTypesByExtension.put("log", "text/plain");
        mimeTypesByExtension.put("xml", "text/xml");
        mimeTypesByExtension.put("mp3", "audio/mpeg");
        mimeTypesByExtension.put("wav", "audio/x-wav");
        mimeTypesByExtension.put("ogg", "audio/ogg");
        mimeTypesByExtension.put("mid", "audio/midi");
        mimeTypesByExtension.put("m4a", "audio/mp4");
        mimeTypesByExtension.put("wma", "audio/x-ms-wma");
        mimeTypesByExtension.put("mp4", "video/mp4");
        mimeTypesByExtension.put("m4v", "video/x-m4v");
        mimeTypesByExtension.put("mpg", "video/mpeg");
        mimeTypesByExtension.put("mpeg", "video/mpeg");
        mimeTypesByExtension.put("divx", "video/divx");
        mimeTypesByExtension.put("wmv", "video/x-ms-wmv");
        mimeTypesByExtension.put("png", "image/png");
        mimeTypesByExtension.put("jpg", "image/jpeg");
        mimeTypesByExtension.put("jpeg", "image/jpeg");
        mimeTypesByExtension.put("gif", "image/gif");
        mimeTypesByExtension.put("bmp", "image/bmp");
        mimeTypesByExtension.put("jar", "application/java-archive");
        mimeTypesByExtension.put("zip", "application/zip");
        mimeTypesByExtension.put("rar", "application/x-rar-compressed");
        mimeTypesByExtension.put("tar", "application/x-tar");
        mimeTypesByExtension.put("gz", "application/gzip");
        mimeTypesByExtension.put("apk", "application/vnd.android.package-archive");
    }
}
