/*
 * Both public calls build one general-category event with type and method taken from the
 * arguments. They differ only in action: display when a prompt is shown, click when it is
 * accepted.
 */
package flipboard.usage

import flipboard.toolbox.usage.UsageEvent

/** Usage of prompts: shown, and accepted. */
object PromptUsage {
    fun logShown(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) = log(UsageEvent.EventAction.display, type, method)

    fun logAccepted(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) = log(UsageEvent.EventAction.click, type, method)

    /**
     * Enum arguments land in the data as their constant names.
     */
    private fun log(action: UsageEvent.EventAction, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData) =
            UsageEvent.create(action, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, type)
                    .set(UsageEvent.CommonEventData.method, method).submit()
}
