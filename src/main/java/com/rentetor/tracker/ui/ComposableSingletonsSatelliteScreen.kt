/*
 * Keeps fixed pieces of the satellite screen as singleton values, each built once and reused on
 * every composition. Two entries wrap bodies held elsewhere as Composer functions. The others are
 * plain composable lambdas for a refresh icon, a list header and a tips card. The header and the
 * card take a LazyItemScope receiver, so they serve as lazy-list items.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.util.L

/**
 * Because this is an object, each value below is created once on first access and then shared.
 */
@Suppress("unused")
object `ComposableSingletons$SatelliteScreenKt` {
    // Bodies of lambdas 1 and 2 live in their own classes; they are only wrapped here.
    @Suppress("UNCHECKED_CAST")
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(2136946102, false,
        `ComposableSingletons$SatelliteScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Same wrapping as lambda-1 but with its own key. The cast lets callers invoke either value
     * directly with a Composer and an Int.
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(193465655, false,
        `ComposableSingletons$SatelliteScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * The content description gives accessibility services a spoken label, since the icon shows no
     * visible text.
     */
    internal val `lambda-3`: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, contentDescription = L("重新搜星", "Re-search")) }

    /**
     * This only shows the label; no sorting happens here.
     */
    internal val `lambda-4`: @Composable LazyItemScope.() -> Unit = { Text(L("卫星明细（信号越强越靠上）", "Satellites (stronger first)"),
            color = Color(0xFFB9C9DC), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp)) }

    /**
     * Clip runs before background so the CardBg fill follows the 14 dp rounded corners. The final
     * padding insets the content inside that fill.
     */
    internal val `lambda-5`: @Composable LazyItemScope.() -> Unit = { Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(CardBg).padding(16.dp)) {
                    Text(L("小贴士", "Tips"), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    // Each entry becomes its own bulleted Text line, so adding a tip only means
                    // adding an entry to this list.
                    listOf(
                        L("开始记录后到室外开阔处等 10~60 秒，看到顶部变成绿色 GPS 再出发",
                            "Start recording, wait outdoors 10–60 s until the top indicator turns green"),
                        L("锁屏后还要记录，需要把定位权限设成「始终允许」，并关闭电池优化",
                            "For screen-off recording, set location to “Always allow” and disable battery optimisation"),
                        L("在地下、缆车轿厢、峡谷阴影里定不上位是正常的，走到开阔处就好",
                            "No fix in garages, lift cabins or deep shade is normal"),
                    ).forEach { Text("· $it", color = Dim, fontSize = 11.5.sp, lineHeight = 16.sp) }
                } }
}
