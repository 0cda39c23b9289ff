/*
 * Runs after a successful post: it remembers the posting account, submits one usage event and
 * closes the composer. It reaches the fragment through its ShareCallback.
 */
package flipboard.activities;

import android.support.v4.app.DialogFragment;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;

final class PostSuccessTask implements Runnable {

    final ShareCallback callback;

    PostSuccessTask(ShareCallback shareCallback) {
        this.callback = shareCallback;
    }

    @Override
    public final void run() {
        // Saves the account's service id; onCreate looks it up with getAccount to preselect the
        // same account next time.
        FlipboardManager.getSharedPrefs().edit()
                .putString("pref_compose_account_id", this.callback.fragment.account.getService()).apply();
        FeedItem feedItem;
        UsageEvent event;
        // Chooses the event type: an item share when the reference is found in the section, else a
        // section share when the reference type is "section" and a section exists, else a social
        // compose event. Each event carries navFrom.
        if (this.callback.fragment.section != null) {
            feedItem = this.callback.fragment.section.findItemById(this.callback.fragment.reference);
        } else {
            feedItem = null;
        }
        if (feedItem != null) {
            event = UsageHelper.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, this.callback.fragment.section, feedItem, this.callback.fragment.service);
            event.set(UsageEvent.CommonEventData.nav_from, this.callback.fragment.navFrom);
            event.submit();
        } else if ("section".equals(this.callback.fragment.referenceType) && this.callback.fragment.section != null) {
            event = UsageHelper.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.share, this.callback.fragment.section, this.callback.fragment.linkUrl, this.callback.fragment.service);
            event.set(UsageEvent.CommonEventData.nav_from, this.callback.fragment.navFrom);
            event.submit();
        } else {
            event = UsageHelper.create(UsageEvent.EventCategory.social, UsageEvent.EventAction.compose, this.callback.fragment.section, this.callback.fragment.linkUrl, this.callback.fragment.service);
            event.set(UsageEvent.CommonEventData.nav_from, this.callback.fragment.navFrom);
            event.submit();
        }
        FlipboardActivity activity = this.callback.fragment.getFlipboardActivity();
        if (activity != null) {
            // The "uploading" progress dialog is dismissed only while the activity is active; the
            // success toast and finish happen whenever an activity is attached.
            if (activity.isActive) {
                DialogFragment progressDialog = (DialogFragment) this.callback.fragment.getFragmentManager().findFragmentByTag("uploading");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            FLToast.showSuccess(activity, activity.getString(R.string.fl_account_progress_stop_success));
            activity.finish();
        }
    }
}
