/*
 * Builds the home screen's section pager and connects its header buttons to settings,
 * find-friends, search and the profile, contents and notifications bottom sheets. Construction
 * restores a recent page from saved state and then posts navigateTo, which picks a target section
 * and calls reloadSections to fill the adapter and choose the current page. Store change events,
 * activity resume events and board creation from a topic all lead back to reloadSections or to
 * section refreshes; work that arrives before the adapter is ready is appended to its
 * pendingActions. During onboarding, scrollLocked (changed only through lockScrolling) steers the
 * user to the last page and then prompts for another board before unlocking.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener

import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import rx.Observable

import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsActivity
import flipboard.app.R
import flipboard.gui.board.BoardHelper
import flipboard.gui.board.BoardPersonalization
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CreateBoardUsage
import flipboard.gui.board.DuplicateBoardDialog
import flipboard.gui.board.HomeCarouselAdapter
import flipboard.gui.board.HomeCarouselHeaderView
import flipboard.gui.board.ProfileSheetView
import flipboard.gui.board.SheetViewTransformer
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.board.coverPageIndex
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.ProgressDialogFragment
import flipboard.gui.discovery.DiscoverySearchPresenter
import flipboard.gui.notifications.NotificationsPresenter
import flipboard.gui.personal.TocPresenter
import flipboard.io.SectionStore
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.service.ConfigProvider
import flipboard.service.BoardExistsException
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdater
import flipboard.service.User
import flipboard.toolbox.AppStateHelper
import flipboard.toolbox.StringUtil
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.FlattenList
import flipboard.toolbox.rx.LifecycleTransformer
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.PromptUsage
import flipboard.util.AppPrefs
import flipboard.util.Banners
import flipboard.util.FindFriendsHelper
import flipboard.usage.UsageHelper

import java.util.concurrent.TimeUnit

/**
 * Hosts the home carousel: a pager with the user's sections, its header and the bottom sheets
 * opened from the header.
 */
class HomeCarouselPresenter(val activity: FlipboardActivity, savedState: Bundle?, navFrom: String?, navFromInternal: String?) {

    companion object {
        /**
         * 15 minutes, i.e. 900000 ms. It gates both the whole-store refresh in init and the
         * per-section staleness filter run on resume.
         */
        val refreshIntervalMillis = TimeUnit.MINUTES.toMillis(15)
        /**
         * Lives in the companion, so it is shared by every presenter in the process. It starts at
         * 0, so the first presenter refreshes unless the device has been up for less than 15
         * minutes: with elapsedRealtime at 600000, 600000 - 0 is not above 900000 and the refresh
         * is skipped.
         */
        private var lastRefreshMillis: Long = 0
    }

    /**
     * The layout is inflated without a parent, so layout params on its root are not applied until
     * the caller attaches contentView; the annotation silences the lint warning about this.
     */
    @SuppressLint("InflateParams")
    val contentView: View = LayoutInflater.from(activity).inflate(R.layout.home_carousel, null)

    val viewPager = contentView.findViewById<HomeCarouselViewPager>(R.id.home_carousel_viewpager) as HomeCarouselViewPager

    private val headerWrapper = contentView.findViewById<View>(R.id.home_carousel_header_wrapper) as View
    private val header = contentView.findViewById<HomeCarouselHeaderView>(R.id.home_carousel_header) as HomeCarouselHeaderView
    private val titleSlider = contentView.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider) as SlidingTitleLayout

    /**
     * Changed only by lockScrolling, which also disables the header and pager swiping, so these
     * three stay in step.
     */
    var scrollLocked: Boolean = false
        private set

    /**
     * onTopicSelected sets this to repeat the same selection before launching login and resets it
     * to null when login does not return RESULT_OK. This class never invokes it.
     */
    var pendingAction: (() -> Unit)? = null

    val boardsAdapter: HomeCarouselAdapter

    /**
     * Null whenever the adapter has no section for the current page index.
     */
    val currentSection: Section?
        get() = boardsAdapter.sectionAt(viewPager.currentItem)

    /**
     * Set by onTopicSelected once SectionStore.addSection emits, and read and cleared by
     * showNewlyAddedSection after a SectionsChanged reload, so a new board is scrolled to at most
     * once.
     */
    private var pendingNewSection: NewlyAddedSection? = null

    /**
     * Keeps the onboarding scroll in reloadSections to a single run per presenter, even though
     * every reload completes.
     */
    private var onboardingShown: Boolean = false

    init {
        var initialSectionId: String? = null
        var initialState: Pair<Int, Bundle>? = null
        // Restore the previously shown section if the saved state is recent enough.
        if (savedState != null) {
            // A missing timestamp reads as 0, so sinceSave becomes the whole uptime and the
            // restore is normally skipped. With MaxStateRestoreAgeSeconds at 300, a save made 200
            // s ago (200000 < 300000 ms) is restored.
            val sinceSave = SystemClock.elapsedRealtime() - savedState.getLong("saved_section_id_timestamp")
            if (sinceSave < ConfigProvider.getSettings().MaxStateRestoreAgeSeconds * 1000L) {
                initialSectionId = savedState.getString("saved_section_id")

                val adapterState = savedState.getBundle("section_presenter")
                if (adapterState != null) {
                    // The page index is kept only together with a non-null adapter bundle; a page
                    // number on its own is ignored.
                    initialState = Pair(savedState.getInt("section_presenter_page"), adapterState)
                }
            }
        }

        // Starts true to match the initial stacking. The scroll callback below compares against it
        // so bringToFront runs only when the offset crosses to or from exactly 1f, not on every
        // scroll callback.
        var isFindYourPassionShown = true
        // The first lambda handles topic taps. The second receives the section and scroll offset:
        // at offset 1f the header wrapper is raised above the pager, and at any other offset the
        // pager is raised.
        boardsAdapter = HomeCarouselAdapter(activity, viewPager, header, titleSlider, { selectedTopic -> onTopicSelected(selectedTopic) }, { section, positionOffset ->
            if (positionOffset == 1f && !isFindYourPassionShown) {
                headerWrapper.bringToFront()
                isFindYourPassionShown = true
            } else if (positionOffset != 1f && isFindYourPassionShown) {
                viewPager.bringToFront()
                isFindYourPassionShown = false
                // The content guide is fetched only for sections whose root topic is whitelisted
                // and whose last follow-discovery display is older than the minimum interval,
                // given in seconds. With an interval of 3600, a section last shown at time T is
                // fetched again only after T + 3600000 ms.
                if (ConfigProvider.getSettings().FollowDiscoveryTopicWhiteList.contains(section.meta().rootTopic)
                        && System.currentTimeMillis() > (section.meta().lastShownFollowDiscoveryTimeMillis + TimeUnit.SECONDS.toMillis(ConfigProvider.getSettings().FollowDiscoveryInjectionMinimumRefreshInterval))) {
                    FlipboardManager.instance.flapClient
                            .getContentGuide(section.tocSection.remoteid).subscribeOnIo().doOnNext(Action1<ContentGuideResponse> { contentGuideResponse ->
                        val publishersGroup = contentGuideResponse.groups!!.firstOrNull { "publishers" == it.groupid }
                        // Uses the first group with groupid "publishers". If none exists, or it
                        // has no sections, the section gets an empty list instead of keeping an
                        // older one.
                        section.followDiscoveryItems = publishersGroup?.sections?.map { Section.DiscoveryItem(it) }?.toMutableList() ?: listOf()
                    }).subscribe(SubscriberAdapter())
                }
            }
        })
        // Assigned before the adapter is attached to the pager below.
        boardsAdapter.savedState = initialState

        viewPager.adapter = boardsAdapter
        viewPager.pageMargin = activity.resources.getDimensionPixelOffset(R.dimen.item_space)
        // Only the margin between pages is painted, using R.color.white.
        viewPager.setPageMarginDrawable(R.color.white)

        header.setSettingsClickListener {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
        header.setFindFriendsClickListener {
            FindFriendsHelper.open(activity, FlipboardManager.instance.user.uid, "profile")
        }
        header.setNotificationsClickListener { showNotificationsSheet() }
        // The search sheet wraps the discovery view in a full-size frame with a light background.
        // The peek translation is set to the sheet layout's full height before showing.
        header.setSearchClickListener {
            val parent = FrameLayout(activity)
            parent.setBackgroundResource(R.color.background_light)
            parent.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val discovery = DiscoverySearchPresenter(activity, parent)
            parent.addView(discovery.contentView())
            activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
            activity.bottomSheetLayout.showWithSheetView(parent, SheetViewTransformer())
            // start is called only after the sheet is shown, and stop is paired with dismissal
            // below.
            discovery.start()
            activity.bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                    // The listener removes itself on the first dismissal, so a later sheet opened
                    // on the same layout does not stop this discovery presenter again.
                    bottomSheetLayout.removeOnSheetDismissedListener(this)
                    discovery.stop()
                }
            })
        }
        header.setTocClickListener { showTocSheet() }
        header.setProfileClickListener { showProfileSheet() }

        header.setLogoClickListener {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_logo, UsageEvent.EventCategory.general)
            // The usage event records whether the tap came from the find-your-passion page or
            // another carousel page, before the pager jumps to the cover page.
            val from = if (boardsAdapter.isFindYourPassion(viewPager.currentItem)) "find_your_passion" else "home_carousel"
            event.set(UsageEvent.CommonEventData.nav_from, from)
            event.submit()
            viewPager.currentItem = coverPageIndex()
        }

        // Defer the initial navigation; an explicitly requested section takes precedence over the
        // restored one.
        contentView.post { navigateTo(navFrom, navFromInternal, initialSectionId) }

        // Show feedback for item events posted by the user.
        val user = FlipboardManager.instance.user
        // The subscription is bound to the activity's lifecycle by LifecycleTransformer. Events
        // without a case below are ignored.
        user.eventBus.events().compose(LifecycleTransformer.forActivity(activity)).subscribe(Action1<User.Event> { event ->
            when (event.type) {
                User.EventType.DISINTEREST,
                User.EventType.OFF_TOPIC -> {
                    Banners.show(contentView, activity, R.string.thank_you_feedback, null)
                }

                User.EventType.FLAGGED_ITEM -> {
                    Banners.show(contentView, activity, R.string.hidden_item_text_marked_inappropriate, null)
                }

                User.EventType.MUTED_ITEM -> {
                    // Both texts insert the muted item's source domain into format strings.
                    val title = StringUtil.format(activity.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                    val subtitle = StringUtil.format(activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                    val mutedDialog = SimpleDialog.create(activity, title, subtitle, stackButtons = true)
                    mutedDialog.setPositiveButton(R.string.hint_flip_directions_dismiss)
                    mutedDialog.setNegativeButton(R.string.undo_button) {
                        // Undo reverses the mute and posts UNMUTED_SOURCE with the same item, so
                        // other subscribers to the user's bus learn about the reversal.
                        user.unmuteSources(listOf(event.item.sourceDomain))
                        user.eventBus.post(User.Event(User.EventType.UNMUTED_SOURCE, event.item))
                    }
                    mutedDialog.show()
                }

                else -> {}
            }
        })

        // Reload the sections when the section store reports a change, then show a newly added one.
        SectionStore.eventBus.events().compose(LifecycleTransformer.forActivity(activity)).subscribe(Action1<SectionStore.Event> { event ->
            when (event) {
                is SectionStore.Event.SectionsChanged -> {
                    if (!boardsAdapter.isReady) {
                        // Held until the start's own navigation has loaded, as queued refreshes are.
                        boardsAdapter.pendingActions = boardsAdapter.pendingActions + { reloadSections(onLoaded = { showNewlyAddedSection() }) }
                        return@Action1
                    }
                    // No remoteId is passed, so reloadSections keeps the last page or the
                    // previously shown section, and only afterwards does showNewlyAddedSection
                    // move to a pending new board.
                    reloadSections(onLoaded = { showNewlyAddedSection() })
                }
            }
        })

        // Lock scrolling while onboarding is in this state.
        if (AppPrefs.onboardingState() == 2) {
            lockScrolling(true)
        }

        // Refresh the sections if they haven't been refreshed for a while.
        val now = SystemClock.elapsedRealtime()
        // With lastRefreshMillis at 1000000 and now at 1950000, the 950000 ms gap exceeds 900000,
        // so the store refreshes and the timestamp moves to 1950000.
        if ((now - lastRefreshMillis) > refreshIntervalMillis) {
            SectionStore.refresh()
            lastRefreshMillis = now
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0, so selecting page 0 before any other page is treated as no change.
            var lastPosition = 0

            override fun onPageSelected(index: Int) {
                // Deactivate the previously selected page and activate the new one.
                if (lastPosition != index) {
                    boardsAdapter.presenterAt(lastPosition)?.setActive(false, false)
                    // The newly selected page becomes active only while the activity itself is
                    // active; the old page is always deactivated.
                    boardsAdapter.presenterAt(index)?.setActive(activity.isActive(), false)
                    lastPosition = index

                    if (index == coverPageIndex()) {
                        // Reaching the cover page moves onboarding state 1 to 3; other states are
                        // left alone.
                        if (AppPrefs.onboardingState() == 1) {
                            AppPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
                        }
                    } else if (index == boardsAdapter.count - 1) {
                        // This return leaves onPageSelected only. lastPosition is already updated,
                        // so the usage log is simply skipped when there is no create-board page.
                        if (boardsAdapter.createBoardPage == null) return
                        CreateBoardUsage.logViewed()
                    }
                }
            }

            override fun onPageScrollStateChanged(index: Int) {}
            override fun onPageScrolled(index: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // Only resume events for this presenter's activity pass the filter.
        AppStateHelper.events.filter(Func1<AppStateHelper.Event, Boolean> {
            it is AppStateHelper.Event.ActivityResumed
                    && it.activity === activity
        }).doOnNext(Action1<AppStateHelper.Event> {
            // Runs when called, not when defined, so the current section is read at that moment.
            // Store sections, or the user's sections if the store stream is empty, are kept only
            // if last fetched more than 15 minutes ago and not the current one. The survivors go
            // to SectionUpdater in one batch, which may be an empty list.
            val refreshStaleSections: () -> Unit = {
                val current = if (boardsAdapter.loadedSections != null) boardsAdapter.sectionAt(viewPager.currentItem) else null
                SectionStore.loadSections().subscribeOnIo().flatMap(FlattenList())
                        .switchIfEmpty(Observable.from(FlipboardManager.instance.user.sections()))
                        .filter(Func1<Section, Boolean> { SystemClock.elapsedRealtime() - it.lastFetchTime > refreshIntervalMillis })
                        .filter(Func1<Section, Boolean> { current == null || !it.isSameAs(current) })
                        .toList()
                        .doOnNext(Action1<List<Section>> { sectionsToUpdate -> SectionUpdater.updateSections(sectionsToUpdate, true) })
                        .subscribe(SubscriberAdapter())
            }
            // Run now if the adapter is ready, otherwise queue until it is.
            if (boardsAdapter.isReady) {
                refreshStaleSections()
            } else {
                boardsAdapter.pendingActions = boardsAdapter.pendingActions + refreshStaleSections
            }
        }).compose(LifecycleTransformer.forActivity(activity)).subscribe()
    }

    /**
     * Sheet and create_board requests pick no target section. "section" uses navFromInternal even
     * when it is null, and only unrecognised or null navFrom values fall back to the saved id and
     * then Section.DEFAULT_ID. Every branch ends in reloadSections.
     */
    fun navigateTo(navFrom: String?, navFromInternal: String?, savedSectionId: String? = null) {
        val targetSectionId = when (navFrom) {
            "profile" -> {
                showProfileSheet()
                null
            }
            "toc" -> {
                showTocSheet()
                null
            }
            "notifications" -> {
                showNotificationsSheet()
                null
            }
            "create_board" -> {
                // Selecting the last page before reloading makes reloadSections see wasOnLastPage
                // and keep the pager on the last page once the new section count is known.
                viewPager.setCurrentItem(boardsAdapter.count - 1, false)
                null
            }
            "section" -> navFromInternal
            else -> savedSectionId ?: Section.DEFAULT_ID
        }
        reloadSections(targetSectionId)
    }

    /**
     * After new sections arrive, the page is chosen in this order: an explicit remoteId, then the
     * last page if it was showing, then the previously shown section's new position. For example,
     * if the previous section moved from index 4 to 2, the pager jumps to 2 without animation.
     */
    private fun reloadSections(remoteId: String? = null, onLoaded: (() -> Unit)? = null) {
        val sectionsStream = SectionStore.loadSections().subscribeOnIo().observeOnMain()
                .doOnNext(Action1<List<Section>> { sections ->
                    val wasOnLastPage = boardsAdapter.currentPosition == boardsAdapter.count - 1
                    val previousSection = boardsAdapter.sectionAt(boardsAdapter.currentPosition)
                    boardsAdapter.updateSections(sections)
                    if (remoteId != null) {
                        val position = boardsAdapter.positionOf(remoteId)
                        // POSITION_NONE leaves the current page unchanged.
                        if (position != PagerAdapter.POSITION_NONE) {
                            viewPager.setCurrentItem(position, false)
                        }
                    } else if (wasOnLastPage) {
                        viewPager.setCurrentItem(boardsAdapter.count - 1, false)
                    } else if (previousSection != null) {
                        // Accepted only if it lies within the section list's index range;
                        // otherwise the pager keeps whatever page the update left it on.
                        val position = boardsAdapter.positionOf(previousSection.tocSection.remoteid, false)
                        if (position >= 0 && position < sections.size) {
                            viewPager.setCurrentItem(position, false)
                        }
                    }
                    // Runs after every emitted section list, after the page has been chosen.
                    onLoaded?.invoke()
                })
                .doOnError(Action1<Throwable> { it.printStackTrace() })
                .doOnCompleted(Action0 {
                    // Runs once per presenter while scrolling is locked: it jumps to the cover
                    // page, then smooth-scrolls to the last page over 1000 ms.
                    if (scrollLocked && !onboardingShown) {
                        onboardingShown = true
                        viewPager.setCurrentItem(coverPageIndex(), false)
                        viewPager.smoothScrollToPage(boardsAdapter.count - 1, 1000L)
                    }
                })
        sectionsStream.subscribe(SubscriberAdapter())
    }

    /**
     * Jumps to the last page first and then smooth-scrolls to the new board's position. The
     * pending value is cleared before scrolling, so a second reload cannot repeat this.
     */
    private fun showNewlyAddedSection() {
        val newSection = pendingNewSection
        if (newSection != null) {
            pendingNewSection = null
            viewPager.setCurrentItem(boardsAdapter.count - 1, false)
            viewPager.smoothScrollToPage(boardsAdapter.positionOf(newSection.remoteId), onComplete = {
                val section = boardsAdapter.sectionAt(viewPager.currentItem)
                if (newSection.canPersonalize && section != null) {
                    // Personalization is offered only for sections created from topics with a
                    // customization type other than "none". Its completion callback continues to
                    // the add-another prompt.
                    section.justCreated = true
                    BoardPersonalization.open(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                        promptAddAnotherBoard()
                    }
                } else {
                    // Without personalization, the section is synced in the background when it
                    // needs it, and the prompt follows either way.
                    if (section != null && section.needsSync()) {
                        FlipboardManager.instance.flapClient.syncSection(section).subscribeOnIo().subscribe(SubscriberAdapter())
                    }
                    promptAddAnotherBoard()
                }
            })
        }
    }

    /**
     * Does nothing unless onboarding has locked scrolling. All three ways out of the dialog
     * (cancel, add another, not now) unlock scrolling; "not now" also scrolls back to the cover
     * page.
     */
    private fun promptAddAnotherBoard() {
        if (scrollLocked) {
            viewPager.smoothScrollToPage(boardsAdapter.count - 1, 0L) {
                val unlockScrolling = { lockScrolling(false) }
                PromptUsage.logShown(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                val addAnotherDialog = SimpleDialog.create(activity, R.string.edu_want_to_add_another_magazine,
                        R.string.edu_how_to_add_magazines_later, false)
                addAnotherDialog.alertDialog.setOnCancelListener { unlockScrolling() }
                addAnotherDialog.setPositiveButton(R.string.add_another) {
                    PromptUsage.logAccepted(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                    unlockScrolling()
                }
                addAnotherDialog.setNegativeButton(R.string.not_now_button) {
                    unlockScrolling()
                    viewPager.smoothScrollToPage(coverPageIndex())
                }
                addAnotherDialog.show()
            }
        }
    }

    /**
     * lockScrolling(true) disables both the header and pager swiping; false enables both.
     */
    private fun lockScrolling(locked: Boolean) {
        scrollLocked = locked
        header.isEnabled = !locked
        viewPager.setScrollEnabled(!locked)
    }

    /**
     * Same full-height peek as the search sheet, but without a dismiss listener, since nothing
     * here needs stopping.
     */
    private fun showProfileSheet() {
        val profileContent = FrameLayout(activity)
        profileContent.setBackgroundResource(R.color.background_light)
        profileContent.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        profileContent.addView(ProfileSheetView(activity))
        activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
        activity.bottomSheetLayout.showWithSheetView(profileContent, SheetViewTransformer())
    }

    private fun showTocSheet() {
        val tocContent = TocPresenter(activity, true)
        activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
        activity.bottomSheetLayout.showWithSheetView(tocContent.view, SheetViewTransformer())
        // The contents entry is logged with type "all" each time the sheet opens.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.toc).set(UsageEvent.CommonEventData.type, "all").submit()
    }

    private fun showNotificationsSheet() {
        val parent = FrameLayout(activity)
        parent.setBackgroundResource(R.color.background_light)
        parent.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val notifications = NotificationsPresenter(activity, true)
        parent.addView(notifications.contentView())
        activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.height.toFloat())
        activity.bottomSheetLayout.showWithSheetView(parent, SheetViewTransformer())

        activity.bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                bottomSheetLayout.removeOnSheetDismissedListener(this)
                // Stops the notifications presenter on first dismissal; the listener then removes
                // itself as in the search sheet.
                notifications.stop()
            }
        })
    }

    /**
     * Anonymous users are prompted to create an account first. Custom board entries open the
     * creation flow. All other topics build a board and add it to the store behind a loading
     * dialog.
     */
    private fun onTopicSelected(topicInfo: TopicInfo) {
        if (FlipboardManager.instance.user.isAnonymous()) {
            PromptUsage.logShown(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
            val prompt = SimpleDialog.create(activity, R.string.create_account_prompt_title,
                    R.string.create_account_prompt_smart_magazines)
            prompt.setPositiveButton(R.string.continue_button) {
                PromptUsage.logAccepted(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                // Set before login launches, so a successful login can repeat this same selection.
                pendingAction = { onTopicSelected(topicInfo) }
                AccountLoginActivity.launch(activity, false, false, "boards", 1337, false) { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        // On success only the header's account display is refreshed; pendingAction
                        // is left for its owner to run.
                        header.refreshAccount(prompt.activity)
                    } else {
                        pendingAction = null
                    }
                }
            }
            prompt.setNegativeButton(R.string.not_now_button)
            prompt.show()
        } else if (topicInfo is BoardsRecyclerView.CustomBoardInfo) {
            BoardHelper.openCustomBoardCreation(activity, true, "home_carousel")
        } else {
            val loading = ProgressDialogFragment()
            loading.setMessage(R.string.loading)
            loading.show(activity, "creating_board")
            // Topics create a board on the server, which posts SectionAdded and logs creation, or
            // logs a failure on error. Other entries become a local board section with no server
            // call.
            val createStream: Observable<Section> = if (topicInfo.isTopic()) {
                FlipboardManager.instance.flapClient.createBoard(topicInfo.title, topicInfo.remoteid, listOf(topicInfo.remoteid))
                        .map(Func1<BoardsResponse, Section> { response -> Section(response.results.first()) })
                        .doOnNext(Action1<Section> { section ->
                            SectionStore.eventBus.post(SectionStore.Event.SectionAdded(section.tocSection.remoteid))
                            BoardHelper.logBoardCreated("topical_board", 1, "home_carousel", section.tocSection)
                        })
                        .doOnError(Action1<Throwable> { BoardHelper.logBoardCreationFailed("topical_board", "home_carousel") })
            } else {
                Observable.just(Section(topicInfo.remoteid, Section.TYPE_BOARD, topicInfo.title, topicInfo.service, null, false))
            }
            createStream.subscribeOnIo()
                    .flatMap(Func1<Section, Observable<*>> { section ->
                        UsageHelper.boardEvent(UsageEvent.EventAction.exit)
                                .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        // pendingNewSection is set only after addSection emits. canPersonalize is
                        // true only for topics whose customizationType is not "none".
                        SectionStore.addSection(section, "board_creation").doOnNext(Action1<Any?> {
                            // During locked onboarding, the first added board logs activation and
                            // sets onboarding state 3.
                            if (scrollLocked) {
                                UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch).submit()
                                AppPrefs.putInt("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
                                FlipboardManager.instance.analytics.logEvent("activated", Bundle())
                            }
                            pendingNewSection = NewlyAddedSection(section.tocSection.remoteid,
                                    topicInfo.isTopic() && topicInfo.customizationType != "none")
                        })
                    })
                    .observeOnMain()
                    .doOnTerminate(Action0 { loading.dismissSafely() })
                    .doOnError(Action1<Throwable> { e ->
                        if (e is BoardExistsException) {
                            DuplicateBoardDialog.show(activity, topicInfo.title)
                        } else {
                            val errorDialog = DialogBuilder()
                            errorDialog.setTitle(R.string.compose_upload_failed_title)
                            errorDialog.setMessage(R.string.please_try_again_later)
                            errorDialog.show(activity, "error_creating_board")
                            e.printStackTrace()
                        }
                    })
                    .subscribe(SubscriberAdapter())
        }
    }

    /**
     * Holds what showNewlyAddedSection needs after the store reload: which board to scroll to, and
     * whether to open personalization for it.
     */
    data class NewlyAddedSection(
            val remoteId: String,
            val canPersonalize: Boolean
    )
}
