/*
 * Launches the app through Robolectric with native graphics, so views really draw. For run.seconds
 * seconds (default 5) the loop advances the main looper's clock 100 ms per pass and sleeps 50 ms
 * of real time, so work from background threads can arrive. printTexts then walks each root
 * recursively, and each root is drawn into a bitmap and written as PNG.
 */
package com.solvono.yourtv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Starts the app as a user would (YourTVApplication, then MainActivity) on a TV-sized screen, prints what its
 * first screen shows and saves it as target/screen.png (an open dialog as target/screen-dialog.png). Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppRun {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A run.seconds value that is not a whole number throws NumberFormatException.
        val end = System.currentTimeMillis() + (System.getProperty("run.seconds") ?: "5").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(50)
        }
        val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.window?.decorView)
        roots.forEach { printTexts(it) }
        roots.forEachIndexed { i, root ->
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Index 0 is always the activity window, since it is listed first.
            val file = File(if (i == 0) "target/screen.png" else "target/screen-dialog.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved to $file")
        }
    }

    private fun printTexts(v: View) {
        // An invisible or gone view hides its whole subtree, so its children are not printed.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("screen: ${v.text}")
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
