package com.rentetor.tracker.ui

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

/** Waits (up to 20 s, the stub server answering on other threads) until some node shows this text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) {
    println(onRoot().printToString()); throw e
}

/** The stub server with a copy of its config where applying as a coach needs no invites. */
fun startCoachServer(): stubs.StubServer {
    val dir = java.nio.file.Files.createTempDirectory("stub").toFile()
    dir.resolve("config.json").writeText(java.io.File("stubs/data/config.json").readText().replace(Regex("\"referralNeed\": *\\d+"), "\"referralNeed\": 0"))
    return com.rentetor.tracker.startTestServer(dir)
}
