package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.rengwuxian.materialedittext.MaterialEditText;

/** The app's text field: a MaterialEditText, with its validators and error line. */
public class FLEditText extends MaterialEditText {
    public FLEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
