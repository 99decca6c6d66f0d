package com.applovin.apps.test.playables.core

import android.app.Activity
import android.app.Dialog
import android.webkit.WebView
import android.webkit.WebViewClient
import com.applovin.apps.test.playables.data.PlayableAd
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * Downloads playable pages and shows them full screen.
 */
object PlayableAdManager {

    /**
     * Calls the listener on a background thread: with the page and an empty message on a 2xx status,
     * otherwise with null and what failed.
     */
    fun loadPlayableHtml(url: String, listener: (PlayableHtml?, String) -> Unit) {
        thread {
            val (playableHtml, errorMessage) = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode / 100 == 2) {
                        PlayableHtml(url, connection.inputStream.bufferedReader().use { it.readText() }) to ""
                    } else {
                        null to "HTTP ${connection.responseCode} ${connection.responseMessage}"
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                null to (e.message ?: e.toString())
            }
            listener(playableHtml, errorMessage)
        }
    }

    /**
     * Calls the listener once the dialog closes: with null when the user closed it, with the error's
     * description when the page's main frame failed to load.
     */
    fun show(playableAd: PlayableAd, activity: Activity, listener: (String?) -> Unit) {
        var errorMessage: String? = null
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = !playableAd.showVideo
        webView.webViewClient = object : WebViewClient() {
            // This overload is called for the page's main frame only.
            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                errorMessage = description
                dialog.dismiss()
            }
        }
        dialog.setContentView(webView)
        dialog.setOnDismissListener { listener(errorMessage) }
        dialog.show()
        webView.loadDataWithBaseURL(playableAd.url, playableAd.html, "text/html", "UTF-8", null)
    }
}
