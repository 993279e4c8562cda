package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The plan's closing tip under the step list. */
@Composable
internal fun RoadbookFooter(plan: RbPlan) {
    if (plan.narrative.isNotBlank()) {
        Text(plan.narrative, Modifier.fillMaxWidth().padding(vertical = 14.dp), color = Color(0xFF8A9BB0), fontSize = 12.sp)
    }
}
