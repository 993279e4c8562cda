/*
 * Turns one press into repeated steps: one step on touch, then another each time the hold outlasts
 * the wait.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// 按下立即触发一次；按住时前两次间隔 300ms，之后每 110ms 重复触发，直到抬起或取消
suspend fun AwaitPointerEventScope.repeatTapStep(onStep: () -> Unit) {
    awaitFirstDown(requireUnconsumed = false)
    onStep()
    var held = 0
    while (true) {
        // Null means the wait timed out with the pointer still down; held 0 and 1 wait 300ms,
        // later waits 110ms.
        val up = withTimeoutOrNull(if (held < 2) 300L else 110L) { waitForUpOrCancellation(); true }
        if (up != null) return
        held++
        onStep()
    }
}
