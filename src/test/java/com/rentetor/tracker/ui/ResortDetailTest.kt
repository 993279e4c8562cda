package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.startTestServer
import com.rentetor.tracker.util.L
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResortDetailTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val server = startTestServer()
    @After fun stop() = server.stop()

    private fun waitText(t: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun resortDetailDownloadsItsOfflinePack() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The demo seeder copies the bundled wanlong pack at start: let it finish, then clear it.
        compose.waitUntil(20_000) { ctx.getSharedPreferences("demo", Context.MODE_PRIVATE).getBoolean("demo_track_v1", false) }
        PackStore.clear(ctx, "wanlong")
        ResortFocus.center.value = CoverCard("cover:wanlong", "Wanlong", "China", null, 40.96245, 115.38998,
            null, null, null, null, countryCode = "CN")
        compose.show { ResortDetailScreen(rememberNavController()) }
        val label = L("下载离线雪道图", "Download offline map")
        waitText(label)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label, substring = true))
        compose.onNodeWithText(label, substring = true).performClick()
        waitText(L("已下载离线雪道图", "Offline map downloaded"))
        assertTrue(PackStore.has(ctx, "wanlong"))
    }
}
