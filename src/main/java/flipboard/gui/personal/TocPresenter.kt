/*
 * Lists the user's sections as buttons, one per section, read once at construction. A tap
 * dismisses the bottom sheet and starts MainActivity single-top with the section's remote id as
 * the internal nav_from extra, so a MainActivity already on top receives it as a new intent
 * instead of a second copy.
 */
package flipboard.gui.personal

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import flipboard.activities.FlipboardActivity
import flipboard.activities.MainActivity
import flipboard.app.R

/** The table of contents: the user's sections; one tapped shows in the carousel. */
@Suppress("UNUSED_PARAMETER")
class TocPresenter(activity: FlipboardActivity, inSheet: Boolean) {
    val view = ScrollView(activity).also { it.setBackgroundResource(R.color.background_light) }

    init {
        val list = LinearLayout(activity).also { it.orientation = LinearLayout.VERTICAL; view.addView(it) }
        // Sections added later appear only once a new presenter is built.
        for (section in activity.flipboardManager.user.sections()) {
            list.addView(Button(activity).also {
                it.text = section.title
                it.setOnClickListener {
                    activity.bottomSheetLayout.dismissSheet()
                    activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra(MainActivity.EXTRA_NAV_FROM, "section").putExtra(MainActivity.EXTRA_NAV_FROM_INTERNAL, section.tocSection.remoteid))
                }
            })
        }
    }
}
