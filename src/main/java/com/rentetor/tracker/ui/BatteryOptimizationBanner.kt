/*
 * Shows a one-line warning that tracks may break while the phone is locked. It offers a button
 * that opens the system battery optimization settings and a close control. The banner never reads
 * batteryDismissed. Tapping close only writes true into the caller's state, so the caller decides
 * whether the banner keeps being shown.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.util.L

/**
 * ctx is used only to launch the settings screen, and batteryDismissed is written but never read
 * here.
 */
@Composable
internal fun BatteryOptimizationBanner(
    ctx: Context,
    batteryDismissed: MutableState<Boolean>,
) {
    // Modifier order matters here: the first padding is an outer margin outside the rounded
    // background and border, while the last padding insets the content inside them, with a smaller
    // end inset.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x1FFF9800))
            .border(1.dp, Color(0x33FF9800), RoundedCornerShape(14.dp))
            .padding(start = 12.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description leaves this icon without an accessibility label, so it acts
        // as decoration next to the text.
        Icon(
            Icons.Filled.BatteryAlert,
            null,
            Modifier.size(16.dp),
            tint = Color(0xFFFFB86B),
        )
        // weight(1f) gives the message whatever width the button and close control leave, and
        // maxLines = 1 keeps longer wording on a single line.
        Text(
            L(
                "锁屏后轨迹可能断，建议关闭电池优化",
                "Tracks may stop when locked — turn off battery optimization",
            ),
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = Color(0xD9FFFFFF),
            fontSize = 11.5.sp,
            maxLines = 1,
        )
        TextButton(
            onClick = {
                runCatching {
                    ctx.startActivity(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    )
                }
            },
        ) { Text(L("设置", "Settings"), fontSize = 11.sp) }
        // The close control is a 24dp circular tap target. Setting batteryDismissed to true is the
        // only way the surrounding screen learns of the dismissal.
        Box(
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .clickable { batteryDismissed.value = true },
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = Color(0x66FFFFFF), fontSize = 11.sp)
        }
    }
}
