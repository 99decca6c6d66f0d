/*
 * Tests the history list on the main screen, the toolbar menu and the acknowledgements screen,
 * using native graphics so that drawn pixels can be checked. Most tests fill the history by
 * serving two pages, scanning each one and closing the shown playable with back. They then compare
 * the visible rows with the rows stored in the database.
 */
package com.applovin.apps.test.playables

import android.graphics.*
import android.view.*
import android.widget.*
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.applovin.apps.test.playables.data.PlayableDatabase
import com.applovin.apps.test.playables.ui.*
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryTest : AppTest() {

    /** Shows two playables and closes each, as a user does; returns their URLs in the order shown. */
    private fun MainActivity.showTwoPlayables() = List(2) {
        // Each URL comes from its own server on its own port, so the two rows differ and their
        // order can be checked.
        serve(200, "<p>playable</p>").also { url -> scan(url).onBackPressed(); idle() }
    }

    /**
     * Reads the database directly, to check that a change reached storage and not only the list.
     */
    private fun savedUrls() = PlayableDatabase.getInstance(context).playableAdDao().getAll().map { it.url }

    private fun MainActivity.menu() = findViewById<Toolbar>(R.id.toolbar).menu

    @Test
    fun startShowsTheMainScreenAndRecreationKeepsOneMainFragment() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(context.getString(R.string.app_name), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(listOf("Clear", "Acknowledgements"), (0 until activity.menu().size()).map { activity.menu().getItem(it).title })
        assertTrue(activity.findViewById<Button>(R.id.scanButton).isShown)
        assertTrue(activity.findViewById<Switch>(R.id.showVideoSwitch).isShown)
        assertEquals(emptyList<String>(), activity.history())
        controller.recreate()
        // Recreation must not add a second MainFragment on top of the restored one.
        assertEquals(1, controller.get().supportFragmentManager.fragments.filterIsInstance<MainFragment>().size)
    }

    @Test
    fun theHistoryIsListedNewestFirstAfterARestart() {
        val shownUrls = start().showTwoPlayables()
        // Dropping the singletons makes the second start reload the list from the database, as
        // after a restart.
        newProcess()
        assertEquals(shownUrls.reversed(), start().history())
    }

    @Test
    fun swipingARowLeftPastHalfItsWidthDeletesIt() {
        val activity = start()
        val shownUrls = activity.showTwoPlayables()
        val list = activity.findViewById<RecyclerView>(R.id.playableHistoryRecyclerView)
        // Child 0 is the top row, which holds the newest playable, so shownUrls[0] is the row
        // expected to remain.
        val row = list.getChildAt(0)
        val y = row.top + row.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        // Step n is placed at x = width - 1 - n * width / 10 and 20 ms after the down event. For a
        // width of 1000, step 6 is at 399, a move of 600 pixels to the left, which is past half
        // the width.
        fun touch(action: Int, step: Int) =
                list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20L, action, list.width - 1f - step * list.width / 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        (1..6).forEach { touch(MotionEvent.ACTION_MOVE, it) }

        val bitmap = Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)
        list.draw(Canvas(bitmap))
        // While the row is dragged, red must be drawn near the top-right of the row's area.
        assertEquals(Color.RED, bitmap.getPixel(list.width - 2, row.top + 2))
        // Expects white on the row's middle line at row.right - ((height - 24) / 2 + 12); for a
        // 100-pixel row that is 38 + 12 = 50 pixels in from the right edge.
        assertEquals(Color.WHITE, bitmap.getPixel(row.right - (row.height - 24) / 2 - 12, y.toInt()))

        touch(MotionEvent.ACTION_UP, 6)
        idle()
        assertEquals(listOf(shownUrls[0]), activity.history())
        assertEquals(listOf(shownUrls[0]), savedUrls())
    }

    @Test
    fun clearEmptiesTheHistory() {
        val activity = start()
        activity.showTwoPlayables()
        activity.menu().performIdentifierAction(R.id.action_clear, 0)
        idle()
        assertEquals(emptyList<String>(), activity.history())
        assertEquals(emptyList<String>(), savedUrls())
    }

    @Test
    fun acknowledgementsListsTheLibrariesThatThePomNames() {
        val activity = start()
        activity.menu().performIdentifierAction(R.id.action_acknowledgements, 0)
        val intent = shadowOf(activity).nextStartedActivity
        val list = Robolectric.buildActivity(OssLicensesMenuActivity::class.java, intent).setup().get()
                .findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        val shown = (0 until list.adapter.count).joinToString("\n") { list.adapter.getItem(it).toString() }
        // Takes only the text after the dependencyManagement block, then collects each dependency
        // with a version, optionally typed aar, as group:artifact.
        val pom = File("pom.xml").readText().substringAfter("</dependencyManagement>")
        val libraries = Regex("<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>[^<]+</version>(<type>aar</type>)?</dependency>")
                .findAll(pom).map { "${it.groupValues[1]}:${it.groupValues[2]}" }.toList()
        // Guards against a pattern that matches nothing, which would let the loop below pass
        // without checking anything.
        assertFalse(libraries.isEmpty())
        libraries.forEach { assertTrue(it, it in shown) }
    }
}
