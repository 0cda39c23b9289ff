package flipboard.util

import flipboard.service.FlipboardManager

/** Typed access to the app's one preference store. */
object AppPrefs {
    private const val ONBOARDING_STATE = "flipboard.app.PREF_KEY_ONBOARDING_STATE"

    /** 0 until first launch sets it; 2 while board-creation onboarding runs; 3 once it is done. */
    @JvmStatic
    fun onboardingState(): Int = FlipboardManager.getSharedPrefs().getInt(ONBOARDING_STATE, 0)

    @JvmStatic
    fun putInt(key: String, value: Int) = FlipboardManager.getSharedPrefs().edit().putInt(key, value).apply()
}
