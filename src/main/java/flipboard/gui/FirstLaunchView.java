/*
 * Inflates the first-launch layout into a vertical LinearLayout and keeps its continue button and
 * logo view. Both are found once at construction, and the owning screen reaches them through the
 * getters.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import flipboard.app.R;

/** The tablet cover: the logo, the value line and the continue button. */
public class FirstLaunchView extends LinearLayout {
    private final IconButton continueButton;
    private final View logoView;

    public FirstLaunchView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        inflate(context, R.layout.first_launch_view, this);
        // The layout must hold these ids; without one, its getter returns null.
        continueButton = findViewById(R.id.first_launch_continue);
        logoView = findViewById(R.id.first_launch_logo);
    }

    public IconButton getContinueButton() {
        return continueButton;
    }

    public View getLogoView() {
        return logoView;
    }
}
