package com.rentetor.tracker.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.util.L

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
            // The handler is remembered with context as its key, so recomposition reuses the same
            // lambda until the context changes.
            CfgSetRow(
                labelCn = L("同频道共享位置", "Share location in channel"),
                checked = shareLoc.value,
                onChange =
                    remember(
                        context,
                    ) {
                        { enabled: Boolean ->
                            shareLoc.value = enabled
                            // The state is set first so the switch shows the new value on the next
                            // recomposition. The value is then handed to GroupPrefs.
                            GroupPrefs.setShareLocation(context, enabled)
                        }
                    },
            )
            CfgHair()
            CfgSetRow(
                labelCn = L("后台继续共享位置", "Keep sharing in background"),
                checked = shareBg.value,
                onChange =
                    remember(
                        context,
                    ) {
                        { enabled: Boolean ->
                            shareBg.value = enabled
                            // Same order as the location row, but this one goes to the
                            // background-sharing setting.
                            GroupPrefs.setShareInBackground(context, enabled)
                        }
                    },
            )
        }
    }
}
