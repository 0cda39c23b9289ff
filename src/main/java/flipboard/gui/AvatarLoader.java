package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import flipboard.activities.FlipboardActivity;
import flipboard.service.Account;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows the user's avatar: avatarUrl starts as the "flipboard" account's image, which is fetched
 * into the view (the placeholder stays when there is none); onLoaded runs once it shows.
 */
public class AvatarLoader {
    public String avatarUrl;

    public AvatarLoader(FlipboardActivity activity, ImageView view, Function0<Unit> onLoaded) {
        Account account = activity.flipboardManager.getUser().getAccount("flipboard");
        avatarUrl = account == null ? null : account.info.getProfileImageUrl();
        if (avatarUrl == null) {
            return;
        }
        Observable.fromCallable(() -> {
            try (InputStream in = new URL(avatarUrl).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Bitmap bitmap) -> {
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        onLoaded.invoke();
                    }
                }, e -> { });
    }
}
