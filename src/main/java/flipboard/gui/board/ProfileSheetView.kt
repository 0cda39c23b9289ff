/*
 * Builds vertical text lines from the current account once, at construction: a not-signed-in line
 * when there is none, else name, @-prefixed screen name and description, with null lines dropped
 * (a null description shows nothing).
 */
package flipboard.gui.board

import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/** The profile sheet: the signed-in account's name, username and description. */
class ProfileSheetView(activity: FlipboardActivity) : LinearLayout(activity) {
    init {
        orientation = VERTICAL
        val account = activity.flipboardManager.user.currentAccount
        val lines = if (account == null) listOf(activity.getString(R.string.not_signed_in))
                    else listOf(account.name, "@" + account.info.screenname, account.info.description)
        lines.filterNotNull().forEach { line -> addView(TextView(activity).also { it.text = line }) }
    }
}
