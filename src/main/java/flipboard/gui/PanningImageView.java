/*
 * Scales the image up by SCALE and slides it sideways back and forth until stopped, so the
 * enlarged edges come into view.
 */
package flipboard.gui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An enlarged image that pans slowly from side to side while started. */
public class PanningImageView extends ImageView {
    private static final float SCALE = 1.2f;
    private ObjectAnimator animator;

    public PanningImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleX(SCALE);
        setScaleY(SCALE);
    }

    public void startAnimation() {
        // Stopping first keeps only one animator running when this is called twice.
        stopAnimation();
        // The reach is half the extra width the scale adds, taken from the screen width. On a
        // 1080-pixel screen, 1080 × 0.2 / 2 = 108, so the image moves between -108 and 108 pixels.
        float reach = getResources().getDisplayMetrics().widthPixels * (SCALE - 1) / 2;
        animator = ObjectAnimator.ofFloat(this, TRANSLATION_X, -reach, reach);
        animator.setDuration(20000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }
}
