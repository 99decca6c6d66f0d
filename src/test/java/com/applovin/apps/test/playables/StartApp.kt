/*
 * Builds MainActivity and runs the pending main-looper work. It then prints the visible view tree
 * with the text of any TextView, followed by the toolbar's menu titles. Finally it draws the
 * window's decor view into a bitmap and saves it as a PNG.
 */
package com.applovin.apps.test.playables

import android.graphics.*
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.applovin.apps.test.playables.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: starts MainActivity in Robolectric, prints what the screen shows and
 * saves it to target/screenshot.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        printView(activity.findViewById(R.id.rootView), "")
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        println("Menu: " + (0 until menu.size()).joinToString { menu.getItem(it).title })
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist there; the quality of 100 has no effect on PNG, which is lossless.
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
    }

    private fun printView(view: View, indent: String) {
        // A view that is hidden or gone is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        println(indent + view.javaClass.simpleName + ((view as? TextView)?.text?.let { " \"$it\"" } ?: ""))
        // Each level of depth adds two spaces of indent.
        if (view is ViewGroup) (0 until view.childCount).forEach { printView(view.getChildAt(it), "$indent  ") }
    }
}
