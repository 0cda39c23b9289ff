package flipboard.toolbox

import android.app.Activity
import rx.Observable

/** The app-wide stream of activity lifecycle events, posted by FlipboardActivity. */
object AppStateHelper {
    sealed class Event(@JvmField val activity: Activity) {
        /** After onCreate, before onResume. */
        class ActivityCreated(activity: Activity) : Event(activity)
        class ActivityResumed(activity: Activity) : Event(activity)
        class ActivityDestroyed(activity: Activity) : Event(activity)
    }

    private val bus = EventBus<Event>()

    @JvmStatic
    val events: Observable<Event>
        get() = bus.events()

    @JvmStatic
    fun post(event: Event) = bus.post(event)
}
