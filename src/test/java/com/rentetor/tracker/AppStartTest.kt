/*
 * Starts SkiApp and MainActivity under Robolectric with native graphics, so drawing produces real
 * pixels. It then draws the window's decor view into a bitmap, writes it as a PNG and asserts that
 * the file is not empty.
 */
package com.rentetor.tracker

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: SkiApp and MainActivity come up; the first screen is saved to target/first-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val server = startTestServer()
    @After fun stop() = server.stop()

    @Test
    fun appStartsAndShowsItsFirstScreen() {
        // Waiting for idle lets the first screen compose and lay out. Bitmap.createBitmap throws
        // when the width or height is 0.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The relative path resolves against the test's working directory; the target folder must
        // already exist for the stream to open.
        val out = File("target/first-screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
    }
}
