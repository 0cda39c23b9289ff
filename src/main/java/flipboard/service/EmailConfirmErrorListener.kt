package flipboard.service

import rx.functions.Action1
import flipboard.core.R

/**
 * Any failure shows the same generic error, and the error is not inspected.
 */
internal class EmailConfirmErrorListener(private val parent: EmailConfirm) : Action1<Any?> {
    override fun call(o: Any?) {
        flipboard.gui.FLToast.showError(parent.activity, parent.activity.getString(R.string.something_wrong_error_message))
    }
}
