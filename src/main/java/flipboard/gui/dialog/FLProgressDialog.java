/*
 * Makes a progress dialog with no fixed progress, its message read from the given string resource
 * when constructed.
 */
package flipboard.gui.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/** A spinner dialog with a message. */
public class FLProgressDialog extends ProgressDialog {
    public FLProgressDialog(Context context, int messageRes) {
        super(context);
        setIndeterminate(true);
        setMessage(context.getString(messageRes));
    }
}
