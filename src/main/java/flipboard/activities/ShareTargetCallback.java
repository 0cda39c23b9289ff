/*
 * Receives the share-target list for one account and service, and posts ShareTargetsLoadedTask or
 * ShareTargetsFailedTask. The account is stored so those tasks can ignore answers once the
 * fragment has switched to another account.
 */
package flipboard.activities;

import flipboard.model.ConfigService;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

final class ShareTargetCallback implements Flap.ShareTargetsObserver {
    final ComposeFragment fragment;
    final Account account;
    final ConfigService service;

    ShareTargetCallback(ComposeFragment composeFragment, Account account, ConfigService configService) {
        this.fragment = composeFragment;
        this.account = account;
        this.service = configService;
    }

    @Override
    public final void onResult(Object result) {
        // The result is cast to SectionListResult.
        FlipboardManager.getInstance().post(new ShareTargetsLoadedTask(this, (SectionListResult) result));
    }

    @Override
    public final void onFailure(String message) {
        ComposeFragment.log.warning("failed to fetch share targets for %s: %s", this.service.getName(), message);
        FlipboardManager.getInstance().post(new ShareTargetsFailedTask(this));
    }
}
