package flipboard.io

import com.google.gson.Gson
import flipboard.app.R
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.EventBus
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/**
 * The user's sections, the cover first: kept in the one preference store, refreshed from the
 * server; each change goes out on eventBus.
 */
object SectionStore {
    abstract class Event {
        object SectionsChanged : Event()
        class SectionAdded(val remoteId: String) : Event()
    }

    const val KEY = "sections"
    private val gson = Gson()
    val eventBus = EventBus<Event>()

    private fun cover() = TocSection().apply {
        remoteid = Section.DEFAULT_ID
        title = FlipboardManager.instance.appContext.getString(R.string.cover_stories)
        service = "flipboard"
    }

    private fun stored(): List<TocSection> = FlipboardManager.getSharedPrefs().getString(KEY, null)
            ?.let { gson.fromJson(it, Array<TocSection>::class.java).toList() } ?: listOf(cover())

    /** Stores the list and makes the user's sections() match it. */
    private fun store(tocs: List<TocSection>, added: Section? = null): List<Section> {
        FlipboardManager.getSharedPrefs().edit().putString(KEY, gson.toJson(tocs)).apply()
        return toSections(tocs, added)
    }

    /** Makes the user's sections() match the list, keeping each section's object. */
    private fun toSections(tocs: List<TocSection>, added: Section? = null): List<Section> {
        val user = FlipboardManager.instance.user
        val sections = tocs.map { toc -> added?.takeIf { it.tocSection.remoteid == toc.remoteid } ?: user.getSectionById(toc.remoteid) ?: Section(toc) }
        user.sections().clear()
        user.sections().addAll(sections)
        return sections
    }

    fun loadSections(): Observable<List<Section>> = Observable.fromCallable { synchronized(this) { toSections(stored()) } }

    /** Takes in the server's list; sections only on the device stay after it. */
    fun refresh() {
        FlipboardManager.instance.flapClient.sections().subscribeOnIo().observeOnMain().subscribe({ server ->
            synchronized(this) { store((listOf(cover()) + server + stored()).distinctBy { it.remoteid }) }
            eventBus.post(Event.SectionsChanged)
        }, { })
    }

    /** Adds the section last; SectionsChanged goes out once the caller has had it. */
    @Suppress("UNUSED_PARAMETER")
    fun addSection(section: Section, navFrom: String): Observable<List<Section>> =
            Observable.fromCallable { synchronized(this) { store((stored() + section.tocSection).distinctBy { it.remoteid }, section) } }
                    .doOnCompleted { eventBus.post(Event.SectionsChanged) }
}
