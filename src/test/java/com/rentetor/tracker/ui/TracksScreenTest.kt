/*
 * Checks under Robolectric that the tracks screen lists a seeded ski day under its resort name. It
 * also checks that swiping the row left and pressing the delete button removes the day both from
 * the screen and from the database.
 */
package com.rentetor.tracker.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rentetor.tracker.MainActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.navigation.compose.rememberNavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.util.L
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TracksScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun listsDaysByResortAndDeletesOne() {
        // Only the second value of the seeded pair is kept: the id looked up in the database at
        // the end.
        val (_, sid) = runBlocking { seedDay("Testberg") }
        compose.show { TracksScreen(rememberNavController()) }
        // Plain waitUntil polls for up to 10 s, without advancing the main looper as waitTill
        // does.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Testberg").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Testberg").performTouchInput { swipeLeft() }
        // Requiring a click action picks the revealed delete button rather than another node with
        // the same text.
        compose.onNode(hasText(L("删除", "Delete")) and hasClickAction()).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Testberg").fetchSemanticsNodes().isEmpty() }
        // A null row proves the delete reached the database, not only the list.
        assertNull(runBlocking { SkiApp.db.sessions().get(sid) })
    }
}
