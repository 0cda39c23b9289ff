package flipboard.gui

import android.content.DialogInterface
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import flipboard.activities.FlipboardActivity

/**
 * An alert dialog whose buttons run an action, then close it. Buttons that don't fit side by side
 * stack on their own, so stackButtons asks nothing more of it.
 */
class SimpleDialog private constructor(val activity: FlipboardActivity, title: CharSequence, message: CharSequence) {
    val alertDialog: AlertDialog = AlertDialog.Builder(activity).setTitle(title).setMessage(message).create()

    fun setPositiveButton(@StringRes text: Int, action: (() -> Unit)? = null) = setButton(DialogInterface.BUTTON_POSITIVE, text, action)

    fun setNegativeButton(@StringRes text: Int, action: (() -> Unit)? = null) = setButton(DialogInterface.BUTTON_NEGATIVE, text, action)

    private fun setButton(which: Int, @StringRes text: Int, action: (() -> Unit)?) {
        alertDialog.setButton(which, activity.getString(text)) { _, _ -> action?.invoke() }
    }

    fun show() = alertDialog.show()

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun create(activity: FlipboardActivity, title: String, message: String, stackButtons: Boolean = false) =
                SimpleDialog(activity, title, message)

        fun create(activity: FlipboardActivity, @StringRes title: Int, @StringRes message: Int, stackButtons: Boolean = false) =
                create(activity, activity.getString(title), activity.getString(message), stackButtons)
    }
}
