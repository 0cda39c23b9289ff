/*
 * Makes a user-named board. A dialog takes the title, the server creates the board, and its first
 * result becomes a Section that is added to the user's store. Usage events record success or
 * failure with the type and nav-from. The server and store work runs on the io scheduler, and
 * errors reach the main thread as a duplicate-board dialog or a try-later toast.
 */
package flipboard.gui.board

import android.support.v7.app.AlertDialog
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.io.SectionStore
import flipboard.model.TocSection
import flipboard.service.BoardExistsException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent

/** Boards beside the find-your-passion topics: one the user names, and the usage of board making. */
object BoardHelper {
    /** Asks for a title, makes a board of it on the server and adds it to the user's sections. */
    @Suppress("UNUSED_PARAMETER")
    fun openCustomBoardCreation(activity: FlipboardActivity, fromCarousel: Boolean, navFrom: String) {
        val titleField = EditText(activity)
        AlertDialog.Builder(activity).setTitle(R.string.create_your_own_board).setView(titleField)
                .setNegativeButton(R.string.cancel_button, null)
                .setPositiveButton(R.string.ok_button) { _, _ ->
                    val title = titleField.text.toString().trim()
                    // The title is trimmed, and a blank one closes the dialog without a request.
                    if (title.isNotEmpty()) createCustomBoard(activity, title, navFrom)
                }.show()
    }

    private fun createCustomBoard(activity: FlipboardActivity, title: String, navFrom: String) {
        FlipboardManager.instance.flapClient.createBoard(title, null, emptyList())
                .map { Section(it.results.first()) }
                .flatMap { section ->
                    logBoardCreated("custom_board", 0, navFrom, section.tocSection)
                    // The success event goes out once the server has made the board, before the
                    // store add. A failing add then logs a failure event after that success.
                    SectionStore.addSection(section, navFrom)
                }
                .subscribeOnIo().observeOnMain()
                .doOnError { e ->
                    logBoardCreationFailed("custom_board", navFrom)
                    // A BoardExistsException shows the duplicate dialog naming the title; any
                    // other error shows a try-later toast.
                    if (e is BoardExistsException) DuplicateBoardDialog.show(activity, title)
                    else FLToast.showError(activity, activity.getString(R.string.please_try_again_later))
                }.subscribe(SubscriberAdapter())
    }

    /**
     * success is 1 here and 0 in the failure event. Only a success carries an item count and the
     * section's remote id.
     */
    fun logBoardCreated(type: String, count: Int, navFrom: String, tocSection: TocSection) = event(type, navFrom, 1)
            .set(UsageEvent.CommonEventData.number_items, count).set(UsageEvent.CommonEventData.section_id, tocSection.remoteid).submit()

    fun logBoardCreationFailed(type: String, navFrom: String) = event(type, navFrom, 0).submit()

    private fun event(type: String, navFrom: String, success: Int) = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.section)
            .set(UsageEvent.CommonEventData.type, type).set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.success, success)
}
