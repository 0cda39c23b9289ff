/*
 * Fetches each section's feed on the io pool, then on the main thread replaces its items, stamps
 * lastFetchTime and calls onUpdated. flatMap merges the per-section results as they come.
 */
package flipboard.service

import android.os.SystemClock
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/** Fetches the latest items of sections from the server. */
object SectionUpdater {
    @Suppress("UNUSED_PARAMETER")
    fun updateSections(sections: List<Section>, background: Boolean, onUpdated: ((Section) -> Unit)? = null) {
        // A failed fetch becomes an empty stream, so that section keeps its old items and the
        // other sections still update.
        Observable.from(sections).flatMap { section ->
            FlipboardManager.instance.flapClient.sectionFeed(section.tocSection.remoteid)
                    .map { section to it }.onErrorResumeNext(Observable.empty())
        }.subscribeOnIo().observeOnMain().doOnNext { (section, items) ->
            section.items.clear()
            section.items.addAll(items)
            section.lastFetchTime = SystemClock.elapsedRealtime()
            onUpdated?.invoke(section)
        }.subscribe(SubscriberAdapter())
    }
}
