/*
 * Push-to-talk press handler: talkDown on press, and talkUp in finally, so both release and
 * cancellation close the mic.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import com.rentetor.tracker.group.GroupService

/** 按住说话：按下开麦，松手（或手势取消）后关麦。 */
internal val talkOnPress: suspend PressGestureScope.(Offset) -> Unit = {
    GroupService.instance?.talkDown()
    try {
        tryAwaitRelease()
    } finally {
        GroupService.instance?.talkUp()
    }
}
