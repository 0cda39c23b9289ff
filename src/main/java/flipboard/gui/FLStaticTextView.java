package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text label that the user does not edit or select. */
public class FLStaticTextView extends TextView {
    public FLStaticTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
