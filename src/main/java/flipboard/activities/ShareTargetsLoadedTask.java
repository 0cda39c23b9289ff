/*
 * Turns a fetched share-target list into the selected targets for the current account and rebinds
 * the fragment with them. Results for an account that is no longer current are dropped.
 */
package flipboard.activities;

import android.support.v4.util.ArrayMap;
import android.view.View;

import flipboard.model.SectionListItem;
import flipboard.model.SectionListResult;
import flipboard.toolbox.JavaUtil;

import java.util.Map;

final class ShareTargetsLoadedTask implements Runnable {
    final SectionListResult result;
    final ShareTargetCallback callback;

    ShareTargetsLoadedTask(ShareTargetCallback shareTargetCallback, SectionListResult sectionListResult) {
        this.callback = shareTargetCallback;
        this.result = sectionListResult;
    }

    @Override
    public final void run() {
        View view;
        // Ignore results that arrive after the account was changed
        if (this.callback.account == this.callback.fragment.account) {
            this.callback.fragment.pendingRequest = null;
            Map<String, Object> targets = new ArrayMap<>();
            // Defaults are taken only when the list is non-empty and canUseShareTargets still
            // holds for the service.
            if (this.result.results != null && this.result.results.size() > 0 && this.callback.fragment.canUseShareTargets(this.callback.service)) {
                // Items flagged as default are stored as remote id mapped to name; services that
                // allow only one selected target stop at the first default.
                for (SectionListItem sectionListItem : this.result.results) {
                    if (sectionListItem._default) {
                        targets.put(JavaUtil.asString(sectionListItem.remoteid), sectionListItem.getName());
                        if (!this.callback.service.supportsMultipleSelectedShareTargets) {
                            break;
                        }
                    }
                }
                // When no item is flagged as default, the first item is used, but only if it has a
                // name.
                if (targets.size() == 0) {
                    SectionListItem firstItem = this.result.results.get(0);
                    if (firstItem.getName() != null) {
                        targets.put(JavaUtil.asString(firstItem.remoteid), firstItem.getName());
                    }
                }
            }
            // An empty map sets the failure flag, so the rebind below does not start another
            // fetch.
            if (targets.isEmpty()) {
                ComposeFragment.log.warning("unable to fetch share targets for %s: %s", this.callback.service.getName(), this.result);
                this.callback.fragment.shareTargetsFailed = true;
            }
            view = this.callback.fragment.getView();
            if (view != null) {
                this.callback.fragment.bindAccount(view, this.callback.fragment.account, targets);
            }
        }
    }
}
