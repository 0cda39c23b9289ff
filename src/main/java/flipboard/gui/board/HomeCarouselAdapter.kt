package flipboard.gui.board

import android.content.Context
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.service.SectionUpdater

/** The cover section's page. */
fun coverPageIndex() = 0

/**
 * The carousel's pages: one per section, the cover first, and last the find-your-passion page where
 * boards are made. As the pager scrolls it slides the title and reports how much of that last page
 * is in view, with the section next to it.
 */
class HomeCarouselAdapter(private val activity: FlipboardActivity, private val viewPager: HomeCarouselViewPager,
                          header: HomeCarouselHeaderView, private val titleSlider: SlidingTitleLayout,
                          onTopicSelected: (TopicInfo) -> Unit, private val onPageScrolled: (Section, Float) -> Unit) : PagerAdapter() {
    /** A page and the state to give back to it when it is made. */
    var savedState: Pair<Int, Bundle>? = null
    var loadedSections: List<Section>? = null
        private set
    /** Run once the sections have loaded. */
    var pendingActions: List<() -> Unit> = emptyList()
    val isReady get() = loadedSections != null
    val createBoardPage = BoardsRecyclerView(activity, onTopicSelected)
    val currentPosition get() = viewPager.currentItem
    private val sections get() = loadedSections.orEmpty()
    private val pages = SparseArray<SectionPagePresenter>()

    init {
        header.refreshAccount(activity)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(scrolledPosition: Int, scrolledOffset: Float, offsetPixels: Int) {
                // A jump can stop a pixel short of its page (the page margin's rounding): that page is on screen.
                val shortOfNext = offsetPixels > 0 && offsetPixels >= viewPager.width + viewPager.pageMargin - 1
                val position = if (shortOfNext) scrolledPosition + 1 else scrolledPosition
                val offset = if (shortOfNext) 0f else scrolledOffset
                titleSlider.setTitle(sectionAt(position)?.title ?: activity.getString(R.string.find_your_passion), offset)
                val section = sectionAt(minOf(position, sections.size - 1)) ?: return
                onPageScrolled(section, if (position >= sections.size) 1f else if (position == sections.size - 1) offset else 0f)
            }
        })
    }

    fun sectionAt(position: Int): Section? = sections.getOrNull(position)

    fun isFindYourPassion(position: Int) = position == count - 1

    fun presenterAt(position: Int): SectionPagePresenter? = pages[position]

    /** The page of the section; POSITION_NONE (-2) when there is none, or -1 when asPagerPosition is false. */
    fun positionOf(remoteId: String, asPagerPosition: Boolean = true): Int {
        val index = sections.indexOfFirst { it.tocSection.remoteid == remoteId }
        return if (index < 0 && asPagerPosition) POSITION_NONE else index
    }

    fun updateSections(sections: List<Section>) {
        loadedSections = sections
        notifyDataSetChanged()
        val actions = pendingActions
        pendingActions = emptyList()
        // After the presenter has moved the pager to the page it shows.
        viewPager.post { actions.forEach { it() } }
    }

    /** What the page at the position would want back after the activity is made again. */
    fun pageState(position: Int): Bundle? = pages[position]?.state()

    /** Until the sections load, a blank page stands for the cover that every list starts with. */
    override fun getCount() = maxOf(sections.size, 1) + 1

    override fun getItemPosition(page: Any) = POSITION_NONE

    override fun isViewFromObject(view: View, page: Any) = view === ((page as? SectionPagePresenter)?.view ?: page)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val section = sectionAt(position)
        if (section == null) {
            val page = if (isFindYourPassion(position)) createBoardPage else View(activity)
            container.addView(page)
            return page
        }
        val page = SectionPagePresenter(activity, section)
        pages.put(position, page)
        container.addView(page.view)
        savedState?.takeIf { it.first == position }?.let {
            page.restore(it.second)
            savedState = null
        }
        if (position == viewPager.currentItem) {
            page.setActive(activity.isActive(), false)
        }
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView((page as? SectionPagePresenter)?.view ?: page as View)
        if (pages[position] === page) {
            pages.remove(position)
        }
    }
}

/** A section's page: its title, items and sources to follow, filled while it is the active page. */
class SectionPagePresenter(context: Context, private val section: Section) {
    val view = ScrollView(context)
    private val text = TextView(context).also { view.addView(it) }
    var isActive = false
        private set

    @Suppress("UNUSED_PARAMETER")
    fun setActive(active: Boolean, byUser: Boolean) {
        val wasActive = isActive
        isActive = active
        if (active) {
            bind()
            // A page made active as it is made is made active again when selected: fetch once.
            if (!wasActive && section.lastFetchTime == 0L) {
                SectionUpdater.updateSections(listOf(section), false) { if (isActive) bind() }
            }
        }
    }

    private fun bind() {
        val lines = listOf(section.title) + section.items.map { it.title }
        val follow = section.followDiscoveryItems.map { it.topic.title }
        if (follow.isNotEmpty()) {
            section.meta().lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        text.text = (if (follow.isEmpty()) lines else lines + view.context.getString(R.string.follow_discovery_format, follow.joinToString())).joinToString("\n")
    }

    fun state() = Bundle().apply { putInt("scroll_y", view.scrollY) }

    fun restore(state: Bundle) = view.post { view.scrollTo(0, state.getInt("scroll_y")) }
}
