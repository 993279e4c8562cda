package com.rentetor.tracker.ui

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.rentetor.tracker.MainActivity

/** Starts MainActivity (with [intent], if any) and puts [content] in place of AppNav. */
fun showScreen(intent: Intent? = null, content: @Composable (NavHostController) -> Unit): ActivityScenario<MainActivity> =
    (if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java))
        .onActivity { it.setContent { content(rememberNavController()) } }

/** Waits (up to 10 s, the stub server answering on other threads) until [text] is shown. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
