package com.applovin.apps.test.playables.core

/**
 * The app's log, written to Android's log.
 */
object Log {

    fun error(tag: String, message: String) {
        android.util.Log.e(tag, message)
    }
}
