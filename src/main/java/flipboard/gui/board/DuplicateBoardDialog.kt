package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.DialogBuilder

/** Tells that the user already has a board of that title. */
object DuplicateBoardDialog {
    fun show(activity: FlipboardActivity, title: String) {
        val dialog = DialogBuilder()
        dialog.setTitle(R.string.board_exists_title)
        dialog.setMessage(activity.getString(R.string.board_exists_format, title))
        dialog.setPositiveButton(R.string.ok_button)
        dialog.show(activity, "duplicate_board")
    }
}
