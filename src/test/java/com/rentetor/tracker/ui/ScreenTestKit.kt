package com.rentetor.tracker.ui

import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.rentetor.tracker.MainActivity
import org.junit.rules.ExternalResource

/** Starts MainActivity with a screen in place of AppNav, and closes it after the test. */
class ScreenRule : ExternalResource() {
    private val open = mutableListOf<ActivityScenario<MainActivity>>()

    /** MainActivity, started with [intent] if given, showing [content]. */
    fun show(intent: Intent? = null, content: @Composable (NavHostController) -> Unit): ActivityScenario<MainActivity> =
        (if (intent != null) ActivityScenario.launch<MainActivity>(intent) else ActivityScenario.launch(MainActivity::class.java))
            .also { open += it }.onActivity { it.setContent { content(rememberNavController()) } }

    override fun after() = open.forEach { it.close() }
}
