/*
 * Clears the composer after the user confirms: it empties the post text, resets the prefill flag,
 * drops the reference link and link URL, and refreshes the link preview so it fades out.
 */
package flipboard.activities;

import android.widget.TextView;

final class ClearComposeTask implements Runnable {
    final ComposeFragment fragment;
    final TextView view;

    ClearComposeTask(ComposeFragment composeFragment, TextView textView) {
        this.fragment = composeFragment;
        this.view = textView;
    }

    @Override
    public final void run() {
        this.view.setText("");
        // This must come after setText, because the text watcher marks the text as prefilled when
        // it changes; resetting the flag here keeps the cleared state from counting as user input.
        this.fragment.prefilled = false;
        this.fragment.referenceLink = null;
        this.fragment.linkUrl = null;
        this.fragment.updateLinkPreview(this.fragment.getView());
    }
}
