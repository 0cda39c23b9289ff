/*
 * Builds the header's controls in code, adding each to itself, and gives the owner one setter per
 * button to attach its click callback. The account line is filled only by refreshAccount, and
 * setEnabled passes the state down to every child.
 */
package flipboard.gui.board

import android.content.Context
import android.support.annotation.StringRes
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R

/** The carousel's header: the logo, the signed-in account and the buttons to the other screens and sheets. */
class HomeCarouselHeaderView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Creates a labelled button and appends it as the next child, so the property order below
     * fixes the child order: logo, account text, settings, find friends, notifications, search,
     * toc, profile.
     */
    private fun button(@StringRes label: Int) = Button(context).also { it.setText(label); addView(it) }

    private val logo = button(R.string.app_name)
    private val account = TextView(context).also { addView(it) }
    private val settings = button(R.string.settings_button)
    private val findFriends = button(R.string.find_friends_button)
    private val notifications = button(R.string.notifications_button)
    private val search = button(R.string.search_button)
    private val toc = button(R.string.toc_button)
    private val profile = button(R.string.profile_button)

    fun setLogoClickListener(listener: () -> Unit) = logo.setOnClickListener { listener() }
    fun setSettingsClickListener(listener: () -> Unit) = settings.setOnClickListener { listener() }
    fun setFindFriendsClickListener(listener: () -> Unit) = findFriends.setOnClickListener { listener() }
    fun setNotificationsClickListener(listener: () -> Unit) = notifications.setOnClickListener { listener() }
    fun setSearchClickListener(listener: () -> Unit) = search.setOnClickListener { listener() }
    fun setTocClickListener(listener: () -> Unit) = toc.setOnClickListener { listener() }
    fun setProfileClickListener(listener: () -> Unit) = profile.setOnClickListener { listener() }

    /**
     * Shows the current account's name, or blank text when no account is signed in; nothing here
     * calls it again when the account changes.
     */
    fun refreshAccount(activity: FlipboardActivity) {
        account.text = activity.flipboardManager.user.currentAccount?.name ?: ""
    }

    /** Disabling the header disables each of its buttons. */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Covers every child, the account text included, so re-enabling the header re-enables all
        // buttons whatever their earlier states.
        for (i in 0 until childCount) {
            getChildAt(i).isEnabled = enabled
        }
    }
}
