/*
 * Second half of the link-preview crossfade in updateLinkPreview: when the fade-out ends, it
 * writes the new link into the preview and fades it back in over 700 ms. The link is captured when
 * the fade-out starts.
 */
package flipboard.activities;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import flipboard.gui.FLTextView;

final class LinkFadeListener implements Animation.AnimationListener {
    final ComposeFragment fragment;
    final FLTextView linkView;
    final String link;

    LinkFadeListener(ComposeFragment composeFragment, FLTextView linkView, String link) {
        this.fragment = composeFragment;
        this.linkView = linkView;
        this.link = link;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(700L);
        alphaAnimation.setFillAfter(true);
        // fillAfter on the fade-out keeps the view transparent until this fade-in replaces it.
        this.linkView.setText(this.link);
        this.linkView.startAnimation(alphaAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
