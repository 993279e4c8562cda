/*
 * Emits the lazy-list item with the OpenStreetMap attribution for resort data: one small, centred,
 * faint Text. It takes a LazyItemScope but does not read it. It uses the same skip check and trace
 * wrapping as the other list items.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.util.L

internal object ComposableSingletonsHelpScreenKt6 : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        var c = changed
        // Changed 16 passes the mask 17 test, so a skipping composer keeps the previous
        // attribution. Changed 17 or 1 has bit 0 set and always draws.
        if (c and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventStart(-1370505273, c, -1, "com.rentetor.tracker.ui.ComposableSingletons${'$'}HelpScreenKt.lambda-14.<anonymous> (HelpScreen.kt:107)")
            }
            Text(
                text = L("雪场数据 © OpenStreetMap contributors", "Resort data © OpenStreetMap contributors"),
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 24.dp),
                color = Color(0x33ffffff),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                composer = composer,
                changed = 3504,
            )
            if (androidx.compose.runtime.isTraceInProgress()) {
                androidx.compose.runtime.traceEventEnd()
            }
        }
    }
}
