/*
 * Click handler for a course card that works as a plain no-argument lambda: with coachSide set it
 * opens the course summary, otherwise it calls markSummarySeen, removes the card from the shared
 * list and opens the course.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.rentetor.tracker.account.CourseRecord

class CourseCardClick(
    private val coachSide: Boolean,
    private val nav: NavController,
    private val record: CourseRecord,
    private val context: Context,
    private val courseCardsState: MutableState<List<CourseRecord>>,
) : Function0<Unit> {
    override fun invoke() {
        if (coachSide) {
            nav.navigate("courseSummary/${record.id}")
        } else {
            markSummarySeen(context, record.id)
            // Drop the card once its summary has been seen
            courseCardsState.value = courseCardsState.value.filter { it.id != record.id }
            nav.navigate("course/${record.id}")
        }
    }
}
