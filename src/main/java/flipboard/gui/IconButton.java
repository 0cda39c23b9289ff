package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** The app's button with a label (and an optional compound icon). */
public class IconButton extends Button {
    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
