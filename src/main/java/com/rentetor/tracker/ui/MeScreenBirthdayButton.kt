/*
 * Confirms the picked date by turning the picker's selected milliseconds into an ISO date string
 * and passing it to meScreenSave under "birthday"; disabled until a date is picked.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.rentetor.tracker.util.L
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MeScreenBirthdayButton(
    state: DatePickerState,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    msg: MutableState<String?>,
    edit: MutableState<String?>,
) {
    // The millis are read at UTC so the picked day does not shift: 0 ms gives "1970-01-01", which
    // a zone west of UTC would read as the day before. The !! relies on enabled below.
    TextButton(
        onClick = {
            val iso = Instant.ofEpochMilli(state.selectedDateMillis!!)
                .atZone(ZoneId.of("UTC"))
                .toLocalDate()
                .toString()
            meScreenSave(scope, busy, msg, context, edit, "birthday", iso)
        },
        enabled = state.selectedDateMillis != null,
    ) { Text(L("确定", "OK")) }
}
