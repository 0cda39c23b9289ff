/*
 * Holds a query field and a results text in a vertical layout that contentView returns. start
 * hooks the keyboard action so each submit trims the query, drops any search still running and
 * shows the found titles one per line; stop removes the hook and drops the pending search.
 */
package flipboard.gui.discovery

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Subscription

/** The search sheet: topics and sources whose title holds the text, asked of the server between start and stop. */
@Suppress("UNUSED_PARAMETER")
class DiscoverySearchPresenter(activity: FlipboardActivity, parent: ViewGroup) {
    private val view = LinearLayout(activity).also { it.orientation = LinearLayout.VERTICAL }
    private val query = EditText(activity).also { it.setHint(R.string.search_hint); it.setSingleLine(); view.addView(it) }
    private val results = TextView(activity).also { view.addView(it) }
    private var search: Subscription? = null

    fun contentView(): View = view

    fun start() = query.setOnEditorActionListener { _, _, _ ->
        search?.unsubscribe()
        // Only the latest request may write results: the previous subscription is dropped first,
        // and a failed search leaves the earlier text as it was.
        search = FlipboardManager.instance.flapClient.search(query.text.toString().trim()).subscribeOnIo().observeOnMain()
                .subscribe({ found -> results.text = found.joinToString("\n") { it.title } }, { })
        true
    }

    fun stop() {
        query.setOnEditorActionListener(null)
        search?.unsubscribe()
    }
}
