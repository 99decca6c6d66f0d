/*
 * Base class for the app's Robolectric tests. Before each test it resets the singletons that live
 * for the whole process, and after each test it stops the loopback HTTP servers the test started.
 * Its helpers drive MainActivity as a user would: start(), then scan() to feed text to the scanner
 * fragment, then idle() or idleUntil() so that work from background threads reaches the main
 * looper.
 */
package com.applovin.apps.test.playables

import android.app.Dialog
import android.os.Looper
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.room.RoomDatabase
import com.applovin.apps.test.playables.data.PlayableDatabase
import com.applovin.apps.test.playables.ui.*
import com.applovin.apps.test.playables.utils.UserSettingsManager
import com.google.zxing.*
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.fail
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Starts the app as a user does, each test in a new process, with pages served on 127.0.0.1.
 */
abstract class AppTest {

    val context get() = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<HttpServer>()

    // Robolectric keeps static fields between tests: drop the process-wide singletons as a restart would.
    @Before
    fun newProcess() {
        for (owner in listOf(UserSettingsManager::class.java, PlayableDatabase::class.java)) {
            // Reads the private static field named instance by reflection; each listed class must
            // keep a field of that name or every test fails in setup.
            val instance = owner.getDeclaredField("instance").apply { isAccessible = true }
            (instance.get(null) as? RoomDatabase)?.close()
            // Clearing the field makes the next getInstance build again from the files on disk, so
            // saved data survives as it would across a real restart.
            instance.set(null, null)
        }
    }

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun idleUntil(condition: () -> Boolean) {
        // Runs up to 500 rounds with a 10 ms real sleep in each, which gives background threads
        // such as the download at least five seconds of wall time.
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun serve(status: Int, html: String): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = html.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}/playable.html"
    }

    fun MainActivity.scanner() = supportFragmentManager.fragments.filterIsInstance<QrCodeScannerFragment>().firstOrNull()

    fun MainActivity.openScanner(): QrCodeScannerFragment {
        findViewById<Button>(R.id.scanButton).performClick()
        idle()
        return scanner()!!
    }

    /** Scans a code with the text and waits for what the app then shows: the playable or an alert. */
    fun MainActivity.scan(text: String?): Dialog {
        val shown = ShadowDialog.getShownDialogs().size
        // A null text passes a null Result, which the tests expect to end in a load-failure alert
        // that names null.
        openScanner().handleResult(text?.let { Result(it, null, null, BarcodeFormat.QR_CODE) })
        // Waits for a dialog beyond the count taken before the scan, because earlier scans in the
        // same test leave their dialogs in the shown list.
        idleUntil { ShadowDialog.getShownDialogs().size > shown }
        return ShadowDialog.getLatestDialog()
    }

    val Dialog.webView get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    fun MainActivity.history(): List<String> {
        val list = findViewById<RecyclerView>(R.id.playableHistoryRecyclerView)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.urlTextView).text.toString() }
    }
}
