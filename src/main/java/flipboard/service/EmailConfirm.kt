/*
 * Resends the email confirmation when the user taps the resend button. It asks the server to
 * update the email, then shows a follow-up prompt on success or an error toast on failure, and it
 * logs the tap.
 */
package flipboard.service

import rx.Observable
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.toolbox.Rx
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent

internal class EmailConfirm(
    val email: String,
    val activity: FlipboardActivity,
    val section: Section,
    val navFrom: String
) : () -> Unit {
    /**
     * Results are delivered on the main thread because both listeners touch the UI. The click
     * event is submitted straight after subscribing, so it is logged whatever the outcome.
     */
    override fun invoke() {
        val request: Observable<FlapObjectResult<String>> = FlipboardManager.getInstance().flapClient.updateEmail(email)
        val observable = Rx.toObservable(request)
        Rx.observeOnMain(observable).doOnNext(EmailConfirmSuccessListener(this)).doOnError(EmailConfirmErrorListener(this)).subscribe(SubscriberAdapter())
        UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.click, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.method, "tap_send")
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "confirm_email")
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }
}
