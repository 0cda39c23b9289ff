/*
 * Handles the buttons of the follow-up prompt shown after a confirmation email is sent. Each
 * button logs an exit event with method open_mail or not_now.
 */
package flipboard.service

import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.toolbox.usage.UsageEvent

internal class EmailConfirmPromptDialog(private val dialogBuilder: DialogBuilder) : DialogListenerAdapter() {
    override fun onPositiveButton(dialog: DialogFragment) {
        UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "confirm_email_prompt")
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.method, "open_mail")
            .submit()
        // A selector intent opens the device's default email app. It is started from the dialog
        // fragment, so the fragment must still be attached.
        val intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
        dialogBuilder.startActivity(intent)
    }

    override fun onNegativeButton(dialog: DialogFragment) {
        UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "confirm_email_prompt")
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.method, "not_now")
            .submit()
    }
}
