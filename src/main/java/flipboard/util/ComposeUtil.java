package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Compose helpers: share targets through an intent, and images made ready for upload. */
public class ComposeUtil {
    private static final String EXTRA_TARGET_IDS = "flipboard.extra.shareTargets.ids";
    private static final String EXTRA_TARGET_NAMES = "flipboard.extra.shareTargets.names";
    /** Longest side of an uploaded image, in pixels. */
    private static final int MAX_IMAGE_SIZE = 1280;

    public static void putShareTargets(Intent intent, Map<String, Object> targets) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Map.Entry<String, Object> target : targets.entrySet()) {
            ids.add(target.getKey());
            names.add(String.valueOf(target.getValue()));
        }
        intent.putStringArrayListExtra(EXTRA_TARGET_IDS, ids).putStringArrayListExtra(EXTRA_TARGET_NAMES, names);
    }

    /** The targets put in the intent, in their order; null when it has none. */
    public static Map<String, Object> getShareTargets(Intent intent) {
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_TARGET_IDS);
        ArrayList<String> names = intent.getStringArrayListExtra(EXTRA_TARGET_NAMES);
        if (ids == null || names == null) {
            return null;
        }
        Map<String, Object> targets = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            targets.put(ids.get(i), names.get(i));
        }
        return targets;
    }

    /** A JPEG copy of the image in the cache, scaled down to MAX_IMAGE_SIZE; null when it can't be read. */
    public static String prepareImage(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (longest / options.inSampleSize > MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        File prepared = new File(context.getCacheDir(), "compose_upload.jpg");
        try (FileOutputStream out = new FileOutputStream(prepared)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            return null;
        }
        return prepared.getPath();
    }
}
