/*
 * Records a social enter event with nav_from, then opens the system chooser with a plain-text
 * invite formatted from the user's id. A null uid is formatted as an empty string.
 */
package flipboard.util

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent

/** Find friends: invites them, through the apps that share text, to the user's profile. */
object FindFriendsHelper {
    fun open(activity: FlipboardActivity, uid: String?, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        val invite = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.find_friends_invite_format, uid ?: ""))
        activity.startActivity(Intent.createChooser(invite, activity.getString(R.string.find_friends_button)))
    }
}
