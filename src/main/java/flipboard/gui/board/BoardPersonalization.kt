/*
 * Logs entering the section with the given method, nav_from and the section's remote id, then
 * shows a one-button dialog whose title and message both carry the section's title.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.SimpleDialog
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Opens the personalization of a new board; onDone runs when it closes. */
object BoardPersonalization {
    fun open(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDone: () -> Unit) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section).set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid).submit()
        val dialog = SimpleDialog.create(activity, section.title, activity.getString(R.string.personalize_board_format, section.title))
        dialog.setPositiveButton(R.string.ok_button)
        // The callback hangs on dismissal rather than on the button, so onDone runs on any close,
        // not only the OK tap.
        dialog.alertDialog.setOnDismissListener { onDone() }
        dialog.show()
    }
}
