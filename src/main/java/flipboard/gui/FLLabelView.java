/*
 * A TextView set to a single line after its attributes apply, so layout attributes cannot make it
 * wrap.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line label. */
public class FLLabelView extends TextView {
    public FLLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
    }
}
