package flipboard.util

import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/** A short message over the top of a view that goes by itself after a few seconds, or on a tap. */
object Banners {
    fun show(parent: View, activity: FlipboardActivity, @StringRes text: Int, onTap: (() -> Unit)?) {
        val root = parent as? ViewGroup ?: return
        val banner = TextView(activity)
        banner.setText(text)
        banner.setBackgroundResource(R.color.banner_background)
        banner.setTextColor(ContextCompat.getColor(activity, R.color.white))
        banner.setPadding(24, 24, 24, 24)
        banner.setOnClickListener { onTap?.invoke(); root.removeView(banner) }
        root.addView(banner, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        banner.postDelayed({ root.removeView(banner) }, 3000)
    }
}
