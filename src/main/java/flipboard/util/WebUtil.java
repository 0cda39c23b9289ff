package flipboard.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import flipboard.service.Section;

/** Opens web pages in the device's browser. */
public class WebUtil {
    /** section: the section the link belongs to, if any; navFrom: where it was opened from. */
    public static void openUrl(Activity activity, Section section, String url, String navFrom) {
        Log.main.info("open %s from %s", url, navFrom);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
