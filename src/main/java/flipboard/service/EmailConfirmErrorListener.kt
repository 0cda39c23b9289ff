/*
 * Shows a generic error toast on the parent's activity when the email update fails, without
 * reading the error.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.core.R
import flipboard.gui.FLToast

internal class EmailConfirmErrorListener(private val parent: EmailConfirm) : Action1<Any?> {
    override fun call(error: Any?) {
        FLToast.showError(parent.activity, parent.activity.getString(R.string.something_wrong_error_message))
    }
}
