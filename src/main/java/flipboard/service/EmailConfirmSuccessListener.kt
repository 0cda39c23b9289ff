/*
 * After a successful email update, shows a prompt that names the address and offers to open the
 * mail app. EmailConfirmPromptDialog handles its buttons, and an enter event is logged for the
 * prompt.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.core.R
import flipboard.gui.dialog.DialogBuilder
import flipboard.toolbox.usage.UsageEvent

internal class EmailConfirmSuccessListener(private val parent: EmailConfirm) : Action1<Any?> {
    /**
     * The result value is not read; any emission counts as success.
     */
    override fun call(result: Any?) {
        val confirmBuilder = DialogBuilder()
        confirmBuilder.setTitle(R.string.confirm_email_follow_up_prompt_alert_title)
        confirmBuilder.setMessage(parent.activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, parent.email))
        confirmBuilder.setPositiveButton(R.string.open_mail_button)
        confirmBuilder.setNegativeButton(R.string.not_now_button)
        confirmBuilder.setListener(EmailConfirmPromptDialog(confirmBuilder))
        confirmBuilder.show(parent.activity, "confirm_success_dialog")
        UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.enter, flipboard.toolbox.usage.UsageEvent.EventCategory.alert)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "confirm_email_prompt")
            .submit()
    }
}
