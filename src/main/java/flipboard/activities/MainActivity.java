/*
 * Hosts the home carousel inside a BottomSheetLayout and forwards the lifecycle to its presenter.
 * The nav-from extras pick the page at creation and on each new intent, and the current page is
 * marked active while resumed. The section and page state are saved for restore, and back closes
 * an open sheet before it leaves the screen.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.gui.HomeCarouselPresenter;
import flipboard.gui.board.SectionPagePresenter;
import flipboard.service.AlertHelper;
import flipboard.service.Section;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The main screen: the home carousel in a bottom-sheet layout, opened at the page its nav-from
 * extras name ("section" with the section's id in the internal one, "toc", "create_board", ...).
 */
public class MainActivity extends FlipboardActivity {
    public static final String EXTRA_NAV_FROM = "flipboard_nav_from";
    public static final String EXTRA_NAV_FROM_INTERNAL = "flipboard_nav_from_internal";
    /** The carousel's sign-in request (HomeCarouselPresenter). */
    private static final int REQUEST_LOGIN = 1337;

    public HomeCarouselPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomSheetLayout = new BottomSheetLayout(this);
        setContentView(bottomSheetLayout);
        Intent intent = getIntent();
        presenter = new HomeCarouselPresenter(this, savedInstanceState,
                intent.getStringExtra(EXTRA_NAV_FROM), intent.getStringExtra(EXTRA_NAV_FROM_INTERNAL));
        bottomSheetLayout.setContentView(presenter.getContentView());
        AlertHelper.showStartupAlerts(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() on the newest extras after this re-delivery.
        setIntent(intent);
        presenter.navigateTo(intent.getStringExtra(EXTRA_NAV_FROM), intent.getStringExtra(EXTRA_NAV_FROM_INTERNAL), null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            // The sign-in is only stored: take it in.
            flipboardManager.reloadUser();
        }
        // The base class runs after the reload, so a callback registered for this request sees the
        // reloaded user.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPageActive(true);
        // A pending action is cleared before it runs, so it runs once; an action it sets while
        // running is kept for the next resume.
        Function0<Unit> pendingAction = presenter.getPendingAction();
        if (pendingAction != null) {
            presenter.setPendingAction(null);
            pendingAction.invoke();
        }
    }

    @Override
    protected void onPause() {
        setPageActive(false);
        super.onPause();
    }

    private void setPageActive(boolean active) {
        // Only the page at the pager's current item is switched. presenterAt may give null, and
        // that page is skipped.
        SectionPagePresenter page = presenter.getBoardsAdapter().presenterAt(presenter.getViewPager().getCurrentItem());
        if (page != null) {
            page.setActive(active, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int page = presenter.getViewPager().getCurrentItem();
        Section section = presenter.getCurrentSection();
        outState.putString("saved_section_id", section != null ? section.tocSection.remoteid : null);
        // The id is stored with an elapsedRealtime stamp, which counts from boot and ignores
        // wall-clock changes. The id is null when no section is current.
        outState.putLong("saved_section_id_timestamp", SystemClock.elapsedRealtime());
        Bundle pageState = presenter.getBoardsAdapter().pageState(page);
        // The page state and its page index are saved together, and only when the adapter has
        // state for that page.
        if (pageState != null) {
            outState.putBundle("section_presenter", pageState);
            outState.putInt("section_presenter_page", page);
        }
    }

    @Override
    public void onBackPressed() {
        if (bottomSheetLayout.isSheetShowing()) {
            bottomSheetLayout.dismissSheet();
        } else {
            super.onBackPressed();
        }
    }
}
