/*
 * Tests the path from a scanned text to a shown playable: the download from a local server, the
 * loading snackbar, the full-screen WebView and its settings, the failure alerts, recording in the
 * history on close, and the show-video setting. Failure checks expect the progress bar gone and
 * the scan button enabled again, plus an alert whose message starts with the load-failed text and
 * contains the details.
 */
package com.applovin.apps.test.playables

import android.content.Context
import android.view.View
import android.widget.*
import com.applovin.apps.test.playables.ui.MainActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlayableTest : AppTest() {

    private val html = "<html><body>playable</body></html>"

    private fun MainActivity.assertScanEnabledAgain() {
        assertEquals(View.GONE, findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertTrue(findViewById<Button>(R.id.scanButton).isEnabled)
    }

    private fun MainActivity.assertLoadFailedAlert(details: String) {
        assertScanEnabledAgain()
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The message is the assertion's text, so a failed check prints what the alert actually
        // said.
        assertTrue(message, message.startsWith(getString(R.string.main_activity_alert_playable_load_failed)) && message.contains(details))
    }

    @Test
    fun aScannedUrlIsDownloadedAndShownFullScreen() {
        val activity = start()
        val url = serve(200, html)
        val webView = activity.scan(url).webView
        assertEquals("Loading ad...", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text)
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals(url, loaded.baseUrl)
        assertEquals(html, loaded.data)
        assertTrue(webView.settings.javaScriptEnabled)
        // In a fresh process show video is off, so media waits for a user gesture.
        assertTrue(webView.settings.mediaPlaybackRequiresUserGesture)
    }

    @Test
    fun aFailedDownloadShowsAnAlertAndEnablesScanning() {
        val activity = start()
        activity.scan(serve(404, "missing"))
        activity.assertLoadFailedAlert("404")
        activity.scan(null)
        activity.assertLoadFailedAlert("null")
    }

    @Test
    fun aLoadThatEndsAfterRotationLeavesTheNewScreenScanning() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().openScanner().handleResult(null)
        // Recreates without idling, so the first scan's result is handled after the rotation. The
        // following scan on the new activity must still end in the failure alert.
        controller.recreate()
        controller.get().scan(null)
        controller.get().assertLoadFailedAlert("null")
    }

    @Test
    fun closingThePlayableRecordsItFirstInTheHistory() {
        val activity = start()
        activity.scan(serve(200, html)).onBackPressed()
        idle()
        activity.assertScanEnabledAgain()
        val url = serve(200, html)
        activity.scan(url).onBackPressed()
        idle()
        // The playable closed last comes first, because the view model inserts at index 0.
        assertEquals(url, activity.history().first())
        assertEquals(2, activity.history().size)
    }

    @Test
    fun aPageThatFailsToShowIsAlertedAndNotRecorded() {
        val activity = start()
        val url = serve(200, html)
        val webView = activity.scan(url).webView
        // Calls the deprecated main-frame error overload directly; the app's client stores the
        // description and dismisses the dialog.
        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -6, "net::ERR_CONNECTION_REFUSED", url)
        idle()
        activity.assertLoadFailedAlert("net::ERR_CONNECTION_REFUSED")
        assertEquals(emptyList<String>(), activity.history())
    }

    @Test
    fun showVideoIsSavedRestoredAndHonoured() {
        // Clicking the switch turns show video on, and the new value must already be in the
        // preferences file.
        start().findViewById<Switch>(R.id.showVideoSwitch).performClick()
        val preferences = context.getSharedPreferences(context.getString(R.string.preferences_file_key), Context.MODE_PRIVATE)
        assertTrue(preferences.getBoolean(context.getString(R.string.preference_key_show_video), false))
        newProcess()
        val activity = start()
        assertTrue(activity.findViewById<Switch>(R.id.showVideoSwitch).isChecked)
        // With show video on, media may play without a user gesture.
        assertFalse(activity.scan(serve(200, html)).webView.settings.mediaPlaybackRequiresUserGesture)
    }
}
