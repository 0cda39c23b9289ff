package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/** The home carousel's pager: swiping can be switched off while the code still moves the pages. */
class HomeCarouselViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = scrollEnabled && super.onInterceptTouchEvent(ev)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent) = scrollEnabled && super.onTouchEvent(ev)

    /** Scrolls to the page (a negative one stays put) and runs onComplete once the duration is over. */
    fun smoothScrollToPage(page: Int, durationMillis: Long = 300L, onComplete: (() -> Unit)? = null) {
        if (page >= 0) {
            setCurrentItem(page, durationMillis > 0)
        }
        if (durationMillis > 0) postDelayed({ onComplete?.invoke() }, durationMillis) else onComplete?.invoke()
    }
}
