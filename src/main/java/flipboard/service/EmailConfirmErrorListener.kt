package flipboard.service

import d.c.b_2
import flipboard.core.R

/**
 * Any failure shows the same generic error, and the error is not inspected.
 */
internal class EmailConfirmErrorListener(private val parent: EmailConfirm) : b_2<Any?> {
    override fun call(o: Any?) {
        parent.activity.getToastHelper().showError(parent.activity.getString(R.string.something_wrong_error_message))
    }
}
