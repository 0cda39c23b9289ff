/*
 * Starts the notifications request as soon as it is constructed, showing a loading text until it
 * answers. A non-empty result is written one entry per line; an empty result or an error shows the
 * no-notifications text. stop unsubscribes, so a late answer no longer touches the view.
 */
package flipboard.gui.notifications

import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo

/** The notifications sheet: the user's notifications from the server, fetched from the start until stop. */
@Suppress("UNUSED_PARAMETER")
class NotificationsPresenter(activity: FlipboardActivity, inSheet: Boolean) {
    private val notificationsText = TextView(activity).also { it.setText(R.string.loading) }
    private val fetch = FlipboardManager.instance.flapClient.notifications().subscribeOnIo().observeOnMain()
            .subscribe({ found -> if (found.isEmpty()) notificationsText.setText(R.string.no_notifications) else notificationsText.text = found.joinToString("\n") },
                    { notificationsText.setText(R.string.no_notifications) })

    fun contentView(): View = notificationsText

    fun stop() = fetch.unsubscribe()
}
