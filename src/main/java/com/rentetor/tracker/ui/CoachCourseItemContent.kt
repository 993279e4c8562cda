/*
 * Renders one course row of a lazy list. It reads the record at the given index, then derives a
 * host flag and a subtitle. It passes both, with the navigator, context and shared course state,
 * into the body of a tinted sheet card.
 */
package com.rentetor.tracker.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import com.rentetor.tracker.account.CourseRecord
import androidx.compose.ui.graphics.Color

internal class CoachCourseItemContent(
    private val items: List<CourseRecord>,
    private val nav: NavController,
    private val ctx: Context,
    private val courseCards: MutableState<List<CourseRecord>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        val host = c.role == "coach"
        // Blank parts are dropped before joining, so an empty resort name leaves only the
        // start-time text, with no separator.
        val subtitle = listOf(c.resortName, courseClock(c.start))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        SheetCard(
            background = Color(0x1FE9DCC0),
            borderColor = Color(0x33E9DCC0),
        ) {
            CoachCourseContent(host, nav, c, ctx, courseCards, subtitle)
        }
    }
}
