package flipboard.gui;

import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.util.ImageLoader;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Shows the user's avatar: avatarUrl starts as the "flipboard" account's image, which is loaded
 * into the view over the placeholder. The screen passes no work for onLoaded.
 */
public class AvatarLoader {
    public String avatarUrl;

    public AvatarLoader(FlipboardActivity activity, ImageView view, Function0<Unit> onLoaded) {
        Account account = activity.flipboardManager.getUser().getAccount("flipboard");
        avatarUrl = account == null ? null : account.info.getProfileImageUrl();
        ImageLoader.with(activity).load(avatarUrl).placeholder(R.drawable.avatar_placeholder).into(view);
    }
}
