/*
 * Decides and shows the app-level dialogs: update and rate-me prompts at startup, limited-access
 * notices for subscription services, the session-expired relogin prompt, and the public-profile
 * and email-verification prompts. The startup checks read the launch count, remote config settings
 * and shared preferences. They write back the last alert time and alert counts so that later
 * launches throttle themselves. Versions are compared as numbers after
 * FlipboardManager.parseVersionCode. Each dialog's listener does the follow-up work, such as
 * opening a store or login screen, finishing the activity or submitting a UsageEvent, while the
 * relogin flow keeps the isReloggingIn flag on FlipboardManager so only one relogin dialog is
 * pending.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.core.R
import flipboard.gui.SimpleDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log
import flipboard.util.RateMe
import flipboard.util.Support
import java.util.concurrent.TimeUnit

object AlertHelper {
    /**
     * True when the configured minimum version is newer than currentVersion; with no minimum
     * configured an update is never forced.
     */
    @JvmStatic
    fun isUpdateForced(currentVersion: Long): Boolean {
        return isBelowMinimumVersion(currentVersion)
    }

    /**
     * Runs the update check first and then the rate-me check. Both read lastAlertTime before
     * either writes it, so an update alert shown in this call does not change this call's rate-me
     * decision. Because both share RateMe.LAST_ALERT_TIME, it still pushes back the rate-me timer
     * on later launches.
     */
    @JvmStatic
    fun showStartupAlerts(activity: Activity) {
        val startCount: Int = FlipboardManager.getInstance().getLaunchCount()
        val configSetting = ConfigProvider.getSettings()
        val currentTime = System.currentTimeMillis()
        val sharedPrefs: SharedPreferences =
            FlipboardManager.getSharedPrefs()
        val lastAlertTime = sharedPrefs.getLong(RateMe.LAST_ALERT_TIME, 0)
        var alertCount = sharedPrefs.getInt(UPDATE_ALERT_COUNT, 0)
        // A MaxUpdateAlerts of zero or less means no cap. With a cap of 3, once alertCount reaches
        // 3 no further update alert is shown.
        val isAutoUpdatePaused = configSetting.MaxUpdateAlerts > 0 && alertCount >= configSetting.MaxUpdateAlerts
        val currentVersion = getCurrentVersionCode()

        // An update alert needs all of these: no pause, more than a day since the last alert of
        // either kind, and strictly more launches than MinLaunchesToDisplayUpdate.
        if (!isAutoUpdatePaused && lastAlertTime < currentTime - TimeUnit.DAYS.toMillis(1) && startCount > configSetting.MinLaunchesToDisplayUpdate) {
            val latestVersionString = ConfigProvider.getSettings().AppLatestVersion
            // A missing AppLatestVersion counts as no newer version, which leaves only the
            // minimum-version check able to trigger the dialog.
            val isNewerVersionAvailable = latestVersionString != null && FlipboardManager.getInstance().parseVersionCode(latestVersionString) > currentVersion
            if (isNewerVersionAvailable || isBelowMinimumVersion(currentVersion)) {
                // Stamps the alert time and bumps the count before showing, so the throttle holds
                // even if the dialog is dismissed at once.
                sharedPrefs.edit().putLong(RateMe.LAST_ALERT_TIME, currentTime).putInt(UPDATE_ALERT_COUNT, ++alertCount).apply()
                showUpdateDialog(activity)
            }
        }

        val rateMeConstraintsMet = RateMe.isRateMeEligible()
        // The first matching rule in this chain wins; without an AppRatingURL, rate-me is never
        // shown.
        var rateMe = if (configSetting.AppRatingURL != null) {
            val answerToRateMe = sharedPrefs.getString(RateMe.RATE_ME_ANSWER_KEY, null)
            val rateMeAppLaunch = sharedPrefs.getInt(RateMe.RATE_ME_LAUNCH_KEY, 0)

            // A yes or no answer blocks rate-me for good, while a later answer only lengthens the
            // wait below.
            val isNeverShowRateMeAgain = answerToRateMe != null && (answerToRateMe == RateMe.RATE_ME_YES || answerToRateMe == RateMe.RATE_ME_NO)
            val isRateMeExplicitlyDismissed = answerToRateMe != null && answerToRateMe == RateMe.RATE_ME_LATER
            val isUserLoggedIn = FlipboardManager.getInstance().user.getCurrentAccount() != null
            // This method only reads the shown count; it never increments it.
            val isMaxRateMeCountReached = sharedPrefs.getInt("rate_me_shown_count", 0) >= ConfigProvider.getSettings().MaxTimesToDisplayRateMe
            if (isNeverShowRateMeAgain || isUserLoggedIn || isMaxRateMeCountReached) {
                false
            } else if (lastAlertTime == 0L) {
                // No alert shown yet: remember this launch as the starting point
                sharedPrefs.edit().putInt(RateMe.RATE_ME_LAUNCH_KEY, startCount).putLong(RateMe.LAST_ALERT_TIME, currentTime).apply()
                false
            } else if (isRateMeExplicitlyDismissed && currentTime < lastAlertTime + configSetting.MinTimeToDisplayRateMeAfterRateLater * 1000f) {
                false
            } else if (currentTime < lastAlertTime + configSetting.MinTimeToDisplayRateMe * 1000f) {
                false
            } else if (startCount < rateMeAppLaunch + configSetting.MinLaunchesToDisplayRateMe) {
                false
            } else {
                // Every throttle has passed, so the result comes from RateMe.isRateMeEligible,
                // which was queried before the chain.
                rateMeConstraintsMet
            }
        } else {
            false
        }

        if (rateMe) {
            RateMe.showRateMe()
        }
    }

    /**
     * Parses the running app's version string with the same parser used for the config versions,
     * so comparisons are like for like.
     */
    private fun getCurrentVersionCode(): Long {
        return FlipboardManager.getInstance().parseVersionCode(FlipboardManager.getInstance().getAppVersion())
    }

    /**
     * Returns false when AppMinimumVersion is absent; a version equal to the minimum is not below
     * it.
     */
    private fun isBelowMinimumVersion(versionCode: Long): Boolean {
        val minimumVersionString = ConfigProvider.getSettings().AppMinimumVersion
        if (minimumVersionString != null) {
            if (FlipboardManager.getInstance().parseVersionCode(minimumVersionString) > versionCode) {
                return true
            }
        }

        return false
    }

    /**
     * Creates one UsageEvent per dialog with success 0. The update button flips it to 1 and
     * dismissal submits it, so a tap followed by dismissal reports success. A forced update gets
     * no cancel button and is tagged forced; the cancel handler still rechecks isUpdateForced and
     * finishes the activity when it holds. The activity must be a FlipboardActivity for the cast
     * when showing.
     */
    @JvmStatic
    fun showUpdateDialog(activity: Activity) {
        val dialogFragment = DialogBuilder()
        val currentVersion = getCurrentVersionCode()
        val event = UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.exit, flipboard.toolbox.usage.UsageEvent.EventCategory.alert).set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "update_app")
            .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.success, 0)
        dialogFragment.setListener(object : DialogListenerAdapter() {
            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)
                event.submit()
            }

            override fun onNegativeButton(dialog: DialogFragment) {
                super.onNegativeButton(dialog)
                if (isUpdateForced(currentVersion)) {
                    activity.finish()
                }
            }

            override fun onPositiveButton(dialog: DialogFragment) {
                super.onPositiveButton(dialog)
                var appDownloadUrl = ConfigProvider.getSettings().AppDownloadURL
                // Without a configured download URL the button only sets the success flag.
                if (appDownloadUrl != null) {
                    // When the isNook flag is set, a store-details intent carrying the fixed
                    // product code is sent instead of opening the URL.
                    if (FlipboardManager.isNook) {
                        val intent = Intent()
                        intent.action = BN_SHOP_DETAILS_ACTION
                        intent.putExtra("product_details_ean", BN_SHOP_EAN)
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadUrl)))
                    }
                }
                event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.success, 1)
            }
        })

        dialogFragment.setPositiveButton(R.string.update_button)
        if (isUpdateForced(currentVersion)) {
            event.set(flipboard.toolbox.usage.UsageEvent.CommonEventData.display_style, "forced")
        } else {
            dialogFragment.setNegativeButton(R.string.cancel_button)
        }
        dialogFragment.setMessage(R.string.cn_upgrade_hidden_version_alert_message)
        dialogFragment.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    /**
     * Product code and intent action for the store-details intent used when isNook is set.
     */
    private const val BN_SHOP_EAN = "2940043906816"
    private const val BN_SHOP_DETAILS_ACTION = "com.bn.sdk.shop.details"
    /**
     * Preference key for the number of update alerts shown, compared against MaxUpdateAlerts.
     */
    const val UPDATE_ALERT_COUNT = "update_alert_count"

    /**
     * Returns true only when a dialog was shown. The service must come from the server config and
     * be a subscription service, or else title and message stay 0 and nothing shows. A missing or
     * logged-out account gets the service's subscribe or upgrade text. A logged-in non-subscriber,
     * or any call with isSubscribedUser set, gets the upgrade text. For example, service ID ft
     * with a logged-in non-subscriber and isSubscribedUser false yields the standard-user title
     * and message.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity, service: String, isSubscribedUser: Boolean, response: DialogListener): Boolean {
        var showingDialog = false
        Log.main.info("FlipboardManager:tryShowLimitedAccessAlertForService")
        val configService = FlipboardManager.getInstance().getService(service)
        var title = 0
        var message = 0

        if (configService != null && configService.fromServer && configService.isSubscriptionService) {
            val account = FlipboardManager.getInstance().user.getAccount(service)
            if (account == null) {
                title = getLimitedAccessTitle(service)
                message = getLimitedAccessMessage(service)
            } else if (!account.isLoggedIn()) {
                title = getLimitedAccessTitle(service)
                message = getLimitedAccessMessage(service)
            } else if (!account.isSubscriber() || isSubscribedUser) {
                title = if (service == "nytimes") {
                    R.string.upgrade_alert_title
                } else if (service == "ft") {
                    if (isSubscribedUser) R.string.upgrade_alert_title else R.string.ft_login_standard_user_limited_access_alert_title
                } else {
                    0
                }

                if (service == "nytimes") {
                    message = R.string.nyt_limited_access_alert_message
                } else if (service == "ft") {
                    message = R.string.ft_login_standard_user_limited_access_alert_message
                }
            }
        }

        // A 0 means no string resource. An inactive activity also skips the dialog, and in that
        // case the response listener is never called.
        if (title > 0 && message > 0 && activity.isActive()) {
            val dialog = FlipboardActivity.createDialog(title, message)
            dialog.setListener(response)
            dialog.show(activity.supportFragmentManager, "limited_access")
            showingDialog = true
        }

        return showingDialog
    }

    /**
     * Returns the limited access message for the given service ID.
     */
    private fun getLimitedAccessMessage(serviceId: String?): Int {
        return if (serviceId == "nytimes") {
            R.string.nyt_limited_access_alert_message
        } else if (serviceId == "ft") {
            R.string.ft_login_free_user_limited_access_alert_message
        } else {
            // Unsupported service ID.
            0
        }
    }

    /**
     * Returns the limited access title for the given service ID.
     */
    private fun getLimitedAccessTitle(serviceId: String?): Int {
        return if (serviceId == "nytimes") {
            R.string.subscription_required_alert_title
        } else if (serviceId == "ft") {
            R.string.upgrade_alert_title
        } else {
            // Unsupported service ID.
            0
        }
    }

    /**
     * The isReloggingIn flag, set only when the dialog is shown, stops a second relogin dialog from
     * opening while one is pending. Cancel, neutral and the login result each clear it.
     */
    @JvmStatic
    fun showReloginDialog(serviceId: String?) {
        val flipboardManager = FlipboardManager.getInstance()
        flipboardManager.log.debug("relogin %s, isReloggingIn=%s", serviceId, flipboardManager.isReloggingIn)
        // A null ID or a pending relogin returns at once, and an unknown service returns too, all
        // without touching the flag.
        if (serviceId == null || flipboardManager.isReloggingIn) {
            return
        }

        val service = flipboardManager.getService(serviceId) ?: return
        val activity = flipboardManager.currentActivity as FlipboardActivity?
        if (activity != null && activity.isActive()) {
            // The flag is set only here, once the dialog will actually show, so a missing or
            // inactive activity leaves later relogin attempts free.
            flipboardManager.isReloggingIn = true
            val dialog = DialogBuilder()
            dialog.setTitle(StringUtil.format(flipboardManager.getAppContext().getString(R.string.session_expired_title_format), service.getName()))
            dialog.setMessage(StringUtil.format(flipboardManager.getAppContext().getString(R.string.session_expired_message_format), service.getName()))
            dialog.setNegativeButton(R.string.cancel_button)
            dialog.setPositiveButton(R.string.ok_button)
            dialog.setListener(object : DialogListenerAdapter() {
                override fun onNeutralButton(dialog: DialogFragment) {
                    super.onNeutralButton(dialog)
                    flipboardManager.isReloggingIn = false
                }

                override fun onNegativeButton(dialog: DialogFragment) {
                    super.onNegativeButton(dialog)
                    flipboardManager.isReloggingIn = false
                }

                override fun onPositiveButton(dialog: DialogFragment) {
                    super.onPositiveButton(dialog)
                    val user = flipboardManager.user
                    val intent = Intent(activity, ServiceLoginActivity::class.java)
                    intent.putExtra("service", serviceId)
                    intent.putExtra("viewSectionAfterSuccess", true)
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                    // Captured before login starts so the result handler can compare the old
                    // account with the one the login produced.
                    val account = user.getAccount(serviceId)
                    // The result callback clears the flag whatever the outcome, ending the pending
                    // state.
                    activity.startActivityForResult(intent, 200, object : FlipboardActivity.ActivityResultCallback() {
                        override fun onActivityResult(resultCode: Int, intent: Intent?) {
                            flipboardManager.isReloggingIn = false
                            if (resultCode == Activity.RESULT_OK) {
                                val newAccount = user.getAccount(serviceId)
                                flipboardManager.log.info("relogin succeeded: old=%s, new=%s", account, newAccount)
                                // A different user ID means another user signed in and is handled
                                // as an account change. The same user, or a missing old or new
                                // account, just saves the new account.
                                if (account != null && newAccount != null && account.getUserId() != newAccount.getUserId()) {
                                    user.onAccountChanged(serviceId)
                                } else {
                                    user.saveAccount(newAccount)
                                }
                                // After success, each open SectionActivity is handed a
                                // ReloginSectionCallback.
                                FlipboardActivity.forEachActivity(SectionActivity::class.java, ReloginSectionCallback())
                            } else {
                                flipboardManager.log.info("relogin failed: %s", serviceId)
                            }
                        }
                    })
                }
            })
            dialog.show(activity.supportFragmentManager, "relogin")
        }
    }

    /**
     * The title depends on whether forReason is comment, but both reasons share the comment
     * message. The make-public button opens UpdateAccountActivity through the builder's own
     * context, so it needs the dialog fragment still attached.
     */
    @JvmStatic
    fun showPublicProfileDialog(fragmentManager: FragmentManager, forReason: String) {
        val builder = DialogBuilder()
        builder.setTitle(if ("comment" == forReason) R.string.public_profile_to_comment_title else R.string.public_profile_to_post_title)
        builder.setMessage(R.string.public_profile_to_comment_message)
        builder.setPositiveButton(R.string.public_profile_to_comment_make_public)
        builder.setNegativeButton(R.string.not_now_button)
        builder.setListener(object : DialogListenerAdapter() {
            override fun onPositiveButton(dialog: DialogFragment) {
                val intent = Intent(builder.requireContext(), UpdateAccountActivity::class.java)
                builder.startActivity(intent)
                dialog.dismiss()
            }

            override fun onNeutralButton(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })

        builder.show(fragmentManager, "make_profile_public")
    }

    /**
     * A null or empty email offers to contact support, since there is nothing to verify. Otherwise
     * the dialog offers to resend the confirmation through EmailConfirm. Both paths submit a
     * display event, tagged with the section's remote ID and navFrom, right after showing.
     */
    @JvmStatic
    fun showEmailVerificationDialog(activity: FlipboardActivity, fragmentManager: FragmentManager, section: Section, email: String?, forReason: String, navFrom: String) {
        if (email == null || email.isEmpty()) {
            val confirmBuilder = DialogBuilder()
            confirmBuilder.setMessage(if ("comment" == forReason) R.string.require_email_address_to_comment else R.string.require_email_address_to_post)
            confirmBuilder.setPositiveButton(R.string.settings_contact_support)
            confirmBuilder.setNegativeButton(R.string.not_now_button)
            confirmBuilder.setListener(object : DialogListenerAdapter() {
                override fun onPositiveButton(dialog: DialogFragment) {
                    Support.contactSupport(activity, "detail")
                    dialog.dismiss()
                }

                override fun onNeutralButton(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
            confirmBuilder.show(fragmentManager, "require_email")
            UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.display, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "require_email")
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        } else {
            // Email address already set up: it needs verification instead
            val header = activity.getString(R.string.confirm_email_header_title)
            val body = activity.getString(
                if ("comment" == forReason) R.string.confirm_email_to_comment_message else R.string.confirm_email_to_post_message,
                email, section.getTitle()
            )
            val dialog = SimpleDialog.create(activity, header, body, false)
            // EmailConfirm is itself a function object, so it serves directly as the click
            // handler.
            dialog.setPositiveButton(R.string.verify_email_resend_email_button, EmailConfirm(email, activity, section, navFrom))
            dialog.setNegativeButton(R.string.not_now_button) {
                UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.click, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
                    .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.method, "tap_not_now")
                    .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "confirm_email")
                    .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                    .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }

            dialog.show()

            UsageEvent.create(flipboard.toolbox.usage.UsageEvent.EventAction.display, flipboard.toolbox.usage.UsageEvent.EventCategory.general)
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.type, "confirm_email")
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                .set(flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        }
    }
}
