/*
 * Builds three cards of settings rows for a lazy list: location sharing, channel talk and ride
 * announcements. Each toggle follows the same path: write the new value into a Compose state
 * object handed in by the caller so the row redraws, then persist it through a preferences helper.
 * Some toggles also push the value to a running group service instance. None of these composables
 * create their own state, so the caller must keep the state objects alive across recompositions
 * and seed them from stored preferences.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.group.AutoJoin
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.Loud
import com.rentetor.tracker.tracking.RideAnnouncer
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.L
import java.util.Locale

/**
 * Holds the context and the two sharing states for the life of the instance, so the handlers built
 * in invoke always act on the same objects.
 */
internal class SettingsScreenCardItem(
    private val context: android.content.Context,
    private val shareLoc: MutableState<Boolean>,
    private val shareBg: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        CfgSetCard {
            // remember keyed on context keeps the same handler lambda across recompositions until
            // the context changes; the states it captures are fixed constructor values, so reusing
            // the lambda stays correct.
            CfgSetRow(
                label = L("同频道共享位置", "Share location in channel"),
                checked = shareLoc.value,
                onChange =
                    remember(
                        context,
                    ) {
                        { enabled: Boolean ->
                            shareLoc.value = enabled
                            // The state is set before the preference is written, so the switch
                            // reflects the tap at once even while the write is still pending.
                            GroupPrefs.setShareLocation(context, enabled)
                        }
                    },
            )
            CfgHair()
            CfgSetRow(
                label = L("后台继续共享位置", "Keep sharing in background"),
                checked = shareBg.value,
                onChange =
                    remember(
                        context,
                    ) {
                        { enabled: Boolean ->
                            shareBg.value = enabled
                            GroupPrefs.setShareInBackground(context, enabled)
                        }
                    },
            )
        }
    }
}

/** Settings card with the talk toggles, handedness and the talk volume boost slider. */
@Composable
internal fun LazyItemScope.SettingsScreenTalkCard(
    ctx: Context,
    handPrefs: SharedPreferences,
    autoJoinState: MutableState<Boolean>,
    volKeyState: MutableState<Boolean>,
    headsetState: MutableState<Boolean>,
    rightHandState: MutableState<Boolean>,
    boostState: MutableFloatState,
) {
    // These are property delegates, so each assignment below writes straight into the caller's
    // state object rather than a local copy.
    var autoJoin by autoJoinState
    var volKey by volKeyState
    var headset by headsetState
    var rightHand by rightHandState
    var boost by boostState

    CfgSetCard {
        CfgSetRow(L("自动加入频道对讲", "Auto-join channel talk"), checked = autoJoin) {
            autoJoin = it
            AutoJoin.setEnabled(ctx, it)
        }
        CfgHair()
        CfgSetRow(L("音量键对讲", "Talk with volume key"), checked = volKey) {
            volKey = it
            // After the preference is saved, the group service is told to apply the key mode; the
            // ?. call skips that when no service instance exists.
            GroupPrefs.save(ctx, pttVolume = it)
            GroupService.instance?.applyVolumeKeyMode()
        }
        CfgHair()
        CfgSetRow(L("耳机按键对讲", "Talk with earphone button"), checked = headset) {
            headset = it
            GroupPrefs.save(ctx, pttHeadset = it)
        }
        CfgHair()
        CfgSetRow(L("右手拿手机", "Right-handed"), checked = rightHand) {
            rightHand = it
            // apply() writes asynchronously, so a read right after the tap may still see the old
            // value in storage, though the UI state is already updated.
            handPrefs.edit().putBoolean("rightHand", it).apply()
        }
        CfgHair()
        Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    L("对讲音量增强", "Talk volume boost"),
                    color = Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f)
                )
                // Locale.US keeps a dot as the decimal separator; a boost of 2.5 shows as "2.5×"
                // rather than "2,5×" under locales that use a comma.
                Text(
                    String.format(Locale.US, "%.1f×", boost),
                    color = SetAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // With no steps set, the slider gives continuous values from 1.0 to 4.0. Each drag
            // event stores the boost and forwards it to any running service, so the change is
            // heard while dragging.
            Slider(
                value = boost,
                onValueChange = { boost = it; Loud.setBoost(ctx, it); GroupService.instance?.setBoost(it) },
                valueRange = 1f..4f,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = SetBlue,
                    inactiveTrackColor = Color(0x33FFFFFF)
                )
            )
        }
    }
}

@Composable
internal fun LazyItemScope.SettingsScreenAnnounceCard(
    ctx: Context,
    announceState: MutableState<Boolean>,
    briefState: MutableState<Boolean>,
) {
    CfgSetCard {
        CfgSetRow(L("自动播报", "Auto announce"), null, announceState.value) { value ->
            announceState.value = value
            // Enabling or disabling announcements is persisted immediately through RideAnnouncer
            // on each toggle.
            RideAnnouncer.setEnabled(ctx, value)
        }
        CfgHair()
        CfgSetRow(L("简略播报", "Brief mode"), null, briefState.value, announceState.value) { value ->
            briefState.value = value
            RideAnnouncer.setBrief(ctx, value)
        }
        CfgHair()
        // Taps preview with the application context and the live stats read at tap time.
        // The preview row only reacts to taps while auto announce is on
        val modifier = Modifier.fillMaxWidth()
            .clickable(enabled = announceState.value, onClick = {
                RideAnnouncer.preview(
                    ctx.applicationContext,
                    TrackingState.live.value.stats,
                )
            })
            .padding(16.dp)
        // The greyed text colour below mirrors the disabled click state, so the row looks inactive
        // whenever it ignores taps.
        Box(modifier, contentAlignment = Alignment.TopStart) {
            Text(
                text = L("试听播报", "Preview the voice"),
                color = if (announceState.value) SetAccent else Color(0x4DFFFFFF),
                fontSize = 14.sp,
            )
        }
    }
}
