package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/** The title of the page in view, sliding along as the pager scrolls. */
class SlidingTitleLayout(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun setTitle(title: CharSequence?, offset: Float) {
        text = title
        translationX = -offset * width
    }
}
