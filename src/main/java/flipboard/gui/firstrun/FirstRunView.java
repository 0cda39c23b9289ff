/*
 * A ViewPager whose adapter serves views straight from an internal list, starting with the
 * inflated cover page; addPage appends a view and refreshes the adapter. Index 0 counts as the
 * cover and every other index as the category selector. The done button's enabled state combines
 * setNextEnabled's flag with whether lastPage is set; both fields are public, and assigning
 * doneButton or lastPage updates nothing until refreshDoneButton runs again.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;

/** First launch's pages, swiped through: its own cover page with a login control, then the added pages. */
public class FirstRunView extends ViewPager {
    public enum PageType { cover, category_selector }

    /** The done button, on the last page. */
    public Button doneButton;
    public View lastPage;
    private final List<View> pages = new ArrayList<>();
    private boolean nextEnabled;

    public FirstRunView(Context context) {
        super(context);
        pages.add(inflate(context, R.layout.first_run_cover, null));
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void addPage(View page) {
        pages.add(page);
        // The adapter's default getItemPosition keeps existing pages where they are, which holds
        // because pages are only appended, never removed or reordered.
        getAdapter().notifyDataSetChanged();
    }

    public void setCurrentViewIndex(int index) {
        setCurrentItem(index, false);
    }

    public int getCurrentViewIndex() {
        return getCurrentItem();
    }

    public PageType getCurrentPageType() {
        return getCurrentItem() == 0 ? PageType.cover : PageType.category_selector;
    }

    /** Whether the done button (on the last page) may be tapped. */
    public void setNextEnabled(boolean enabled) {
        nextEnabled = enabled;
        refreshDoneButton();
    }

    public void refreshDoneButton() {
        if (doneButton != null) {
            doneButton.setEnabled(nextEnabled && lastPage != null);
        }
    }

    public void setLoginClickListener(OnClickListener listener) {
        // Page 0 is always the cover, since the list only grows at its end.
        pages.get(0).findViewById(R.id.first_run_login).setOnClickListener(listener);
    }
}
