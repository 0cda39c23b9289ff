/*
 * Submits a section display event typed create_board on every logViewed call.
 */
package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/** Usage of the create-board page. */
object CreateBoardUsage {
    fun logViewed() = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, "create_board").submit()
}
