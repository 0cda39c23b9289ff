package flipboard.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** File paths behind URIs. */
public class FileUtil {
    /** The path of a file: or plain URI, or the file a content: URI stands for; null when there is none. */
    public static String getPath(Uri uri, Context context) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }
}
