/*
 * Applies a reserved image URL: its "result" entry becomes the fragment's linkUrl and, together
 * with the prepared image path, the pending imageUpload that the send handler uploads before
 * posting.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.toolbox.JavaUtil;
import flipboard.util.ImageUploadRequest;

import java.util.Map;

final class UrlReservedTask implements Runnable {
    final UrlReserveCallback callback;
    final Map result;

    UrlReservedTask(UrlReserveCallback urlReserveCallback, Map result) {
        this.callback = urlReserveCallback;
        this.result = result;
    }

    @Override
    public final void run() {
        this.callback.fragment.linkUrl = JavaUtil.getString(this.result, "result");
        this.callback.fragment.imageUpload = new ImageUploadRequest(this.callback.fragment.linkUrl, this.callback.imagePath);
        View view = this.callback.fragment.getView();
        if (view != null) {
            // The preview shows the new link except for "twitter", where it is hidden and the URL
            // is appended to the text after a space instead.
            this.callback.fragment.updateLinkPreview(view);
            view.findViewById(R.id.compose_link_busy).setVisibility(8);
            TextView textView = (TextView) view.findViewById(R.id.compose_post);
            if ("twitter".equals(this.callback.fragment.service)) {
                textView.append(" " + this.callback.fragment.linkUrl);
            }
        }
    }
}
