package flipboard.toolbox;

import java.io.File;
import java.net.URLConnection;

/** MIME types from file names. */
public class MimeTypeUtil {
    /** By the file's extension; null when it is not known. */
    public static String getMimeType(File file) {
        return URLConnection.guessContentTypeFromName(file.getName());
    }
}
