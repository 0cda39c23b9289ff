package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/** Builds the app's one preference store from the application context (see globalSharedPrefs). */
object GlobalPrefsInitializer : () -> SharedPreferences {
    override fun invoke(): SharedPreferences =
        FlipboardManager.getInstance().getAppContext().getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}
