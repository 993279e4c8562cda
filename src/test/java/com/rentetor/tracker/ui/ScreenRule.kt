package com.rentetor.tracker.ui

import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.rentetor.tracker.MainActivity

/** Puts one screen in MainActivity in place of AppNav (the test activity is not declared). */
fun AndroidComposeTestRule<*, MainActivity>.show(content: @Composable () -> Unit) {
    runOnUiThread { activity.setContent(content = content) }
    waitForIdle()
}

/** Waits (up to 20 s) until some node shows this text. */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onRoot().printToString()); throw e
}

/** The stub server with a copy of its config where applying as a coach needs no invites. */
fun startCoachServer(): stubs.StubServer {
    val dir = java.nio.file.Files.createTempDirectory("stub").toFile()
    dir.resolve("config.json").writeText(java.io.File("stubs/data/config.json").readText().replace(Regex("\"referralNeed\": *\\d+"), "\"referralNeed\": 0"))
    return stubs.StubServer(0, dir).also {
        it.start()
        androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>().getSharedPreferences("group", 0)
            .edit().putString("server", "http://127.0.0.1:${it.port}").commit()
    }
}
