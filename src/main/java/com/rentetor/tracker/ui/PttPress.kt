package com.rentetor.tracker.ui

import androidx.compose.foundation.gestures.PressGestureScope
import com.rentetor.tracker.group.GroupService

internal suspend fun PressGestureScope.awaitPttPress() {
    GroupService.instance?.talkDown()   // held until the press is released or cancelled
    // talkUp runs after both a release and a cancel.
    try {
        tryAwaitRelease()
    } finally {
        GroupService.instance?.talkUp()
    }
}
