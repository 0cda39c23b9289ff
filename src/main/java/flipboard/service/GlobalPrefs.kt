/*
 * One shared preferences instance, created by GlobalPrefsInitializer on first access.
 */
@file:JvmName("GlobalPrefs")

package flipboard.service

import android.content.SharedPreferences

val globalSharedPrefs: SharedPreferences by lazy(GlobalPrefsInitializer)
