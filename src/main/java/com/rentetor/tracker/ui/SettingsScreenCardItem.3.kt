package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.tracking.RideAnnouncer
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.L

@Composable
internal fun LazyItemScope.SettingsScreenCardItem(
    ctx: Context,
    announceState: MutableState<Boolean>,
    briefState: MutableState<Boolean>,
) {
    CfgSetCard {
        val s = L("自动播报", "Auto announce")
        val z = announceState.value
        CfgSetRow(s, null, z) { value ->
            announceState.value = value
            // Update both the screen state and RideAnnouncer so the switch matches playback.
            RideAnnouncer.setEnabled(ctx, value)
        }
        CfgHair()
        val s1 = L("简略播报", "Brief mode")
        val z1 = briefState.value
        val z2 = announceState.value
        // The fourth argument is the auto-announce flag, tying this row to that switch.
        CfgSetRow(s1, null, z1, z2) { value ->
            briefState.value = value
            RideAnnouncer.setBrief(ctx, value)
        }
        CfgHair()
        val modifier = Modifier.fillMaxWidth()
        // Taps preview with the application context and the live stats read at tap time.
        val z3 = announceState.value
        // The preview row only reacts to taps while auto announce is on
        val modifier1 = modifier
            .clickable(enabled = z3, onClick = {
                RideAnnouncer.preview(
                    ctx.applicationContext,
                    TrackingState.live.value.stats,
                )
            })
            .padding(16.dp)
        // Text uses SetAccent only while auto announce is on, the same flag that gates taps.
        Box(modifier1, contentAlignment = Alignment.TopStart) {
            Text(
                text = L("试听播报", "Preview the voice"),
                color = if (announceState.value) SetAccent else Color(1308622847),
                fontSize = 14.sp,
            )
        }
    }
}
