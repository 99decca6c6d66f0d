/*
 * Holds the app's user settings in one private SharedPreferences file, reached through a lazily
 * created process-wide singleton. Each UserSetting pairs a preference key with a default value,
 * and the runtime type of that default chooses the typed getter. The stored type is limited to
 * Int, Float, String or Boolean. Both settings shown are Boolean and default to false.
 */
package com.applovin.apps.test.playables.utils

import android.content.Context
import android.content.SharedPreferences
import com.applovin.apps.test.playables.R
import com.applovin.apps.test.playables.core.Log

class UserSettingsManager private constructor(context: Context) {

    companion object {
        @Volatile
        private var instance: UserSettingsManager? = null

        /**
         * The volatile read skips the lock once an instance exists. The second check inside
         * synchronized stops two threads from both building one, and applicationContext keeps the
         * singleton from holding on to an Activity.
         */
        fun getInstance(context: Context) =
                instance ?: synchronized(this) {
                    instance
                            ?: UserSettingsManager(context.applicationContext).also {
                                instance = it
                            }
                }
    }

    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(context.getString(R.string.preferences_file_key), Context.MODE_PRIVATE)

    val showVideo = UserSetting(context.getString(R.string.preference_key_show_video), false, sharedPreferences)
    val showScanOnLaunch = UserSetting(context.getString(R.string.preference_key_show_scan_on_launch), false, sharedPreferences)

    data class UserSetting<T>(val key: String, val defaultValue: T, val sharedPreferences: SharedPreferences) {

        @Suppress("UNCHECKED_CAST")
        inline fun <reified T> get(): T {
            // The branch is chosen from defaultValue, not from the method's own T, which shadows
            // the class parameter. Reading a key that was stored with a different type throws
            // ClassCastException.
            return when (defaultValue) {
                is Int -> sharedPreferences.getInt(key, defaultValue)
                is Float -> sharedPreferences.getFloat(key, defaultValue)
                is String -> sharedPreferences.getString(key, defaultValue)
                is Boolean -> sharedPreferences.getBoolean(key, defaultValue)
                else -> throw IllegalArgumentException("UserSettingsManager - Invalid Default Type for Setting: $defaultValue")
            } as T
        }

        fun put(value: T?) {
            sharedPreferences.edit().apply {
                // A null or unsupported value only logs an error, so the stored value stays as it
                // was.
                when (value) {
                    is Int -> putInt(key, value)
                    is Float -> putFloat(key, value)
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    else -> Log.error("UserSettingsManager", "Invalid Value Type for Setting: $value")
                }
                // commit writes synchronously and blocks the calling thread until the file is
                // written.
                commit()
            }
        }
    }
}
