/*
 * A loader is made with with, configured by chained calls and finished by into. into shows the
 * placeholder at once, then reads the URL on the io pool. The view's tag holds the URL it last
 * asked for, so a decoded bitmap is shown only if the view still wants it. A failed read or
 * undecodable data leaves the placeholder showing.
 */
package flipboard.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Loads an image from a URL into an ImageView off the main thread, showing a placeholder meanwhile. */
public class ImageLoader {
    private final Context context;
    private boolean circle;
    private String url;
    private int placeholder;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader asCircle() {
        circle = true;
        return this;
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public ImageLoader placeholder(int drawableRes) {
        this.placeholder = drawableRes;
        return this;
    }

    public void into(ImageView view) {
        view.setImageResource(placeholder);
        // Tagging even a null URL cancels the effect of an earlier request, whose result will no
        // longer match the tag.
        view.setTag(url);
        if (url == null) {
            return;
        }
        // Copying the URL means the background work uses this call's URL even if the loader is
        // reconfigured afterwards.
        String wanted = url;
        Observable.fromCallable(() -> {
            try (InputStream in = new URL(wanted).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(bitmap -> {
            if (bitmap != null && wanted.equals(view.getTag())) {
                show(view, bitmap);
            }
        }, e -> { });
    }

    private void show(ImageView view, Bitmap bitmap) {
        if (circle) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            drawable.setCircular(true);
            view.setImageDrawable(drawable);
        } else {
            view.setImageBitmap(bitmap);
        }
    }
}
