/*
 * Builds the recording diagnostics report for one seeded day with fine location granted, then
 * copies it and reads it back from the system clipboard. The test waits for the permission line to
 * appear, clicks copy, and checks that the clipboard text holds the permission line, today's
 * session and track point counts, and the server reachability line. These report lines are matched
 * in Chinese whatever the language setting.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RecordDiagScreenTest {
    // Effects on the main thread, as in the app.
    @get:Rule val compose = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.Dispatchers.Main)

    @Test fun buildsTheReportAndCopiesIt() {
        // Started inside the test and stopped at its end, not in an @After hook.
        val server = startTestServer()
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runBlocking { seedDay("Diag Resort") }
        compose.show { RecordDiagScreen(rememberNavController()) }
        // Waits for the report to include the permission state, which shows the report has been
        // built before the copy.
        compose.waitForText("定位权限: 精确（好）", substring = true)
        compose.onNodeWithText(L("复制诊断信息", "Copy report")).performClick()
        compose.waitForText(L("已复制", "Copied"))
        // Reads the first clip item from the real ClipboardManager, which Robolectric backs, so
        // the assertion checks what the copy button stored.
        val clip = compose.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("定位权限: 精确（好）") && clip.contains("今天会话: 1 个") && clip.contains("今天轨迹点: 122 个") && clip.contains("服务器连通"))
        server.stop()
    }
}
