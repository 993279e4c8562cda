/*
 * Draws the satellite-signal UI in Compose: a compact chip, a card, and the full screen that both
 * of them open through the "satellite" route. All three read the same two state flows,
 * TrackingState.live and GnssMonitor.state, through collectAsState, so they recompose whenever
 * either flow emits. Each one picks a bar count and a colour from the same order of checks: a fix
 * first, then satellite counts. It then hands both to the shared signalBars drawing helper. The
 * full screen also calls GnssMonitor.start when it enters composition and runs a one-second ticker
 * that refreshes the elapsed-time text and the permission check.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.tracking.GnssSat
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.L

/**
 * Palette shared by the chip, the card, the screen and StatBox; the internal values are visible to
 * other files in this module, while Ink is used only here as the screen background.
 */
private val Ink = Color(0xFF0B1018)
internal val CardBg = Color(0xFF131C29)
internal val Good = Color(0xFF37C978)
internal val Warn = Color(0xFFF5A524)
internal val Dim = Color(0xFF8FA3B8)

/** 4 格渐增的信号柱图标。 */
private fun DrawScope.signalBars(step: Int, color: Color) {
    // Each bar gets a quarter of the width but is drawn only 0.66 of that wide, which leaves a gap
    // before the next bar.
    val bw = size.width / 4f
    for (i in 0..3) {
        // Heights grow by 0.22 of the canvas per bar, giving 0.32, 0.54, 0.76 and 0.98; every bar
        // sits on the bottom edge because its top is at height minus h.
        val h = size.height * (0.32f + i * 0.22f)
        // Bars with an index below step get the full colour and the rest get alpha 0.18, so step 0
        // shows four faint bars and any step of 4 or more lights all of them.
        drawRoundRect(
            color = if (i < step) color else color.copy(alpha = 0.18f),
            topLeft = Offset(i * bw, size.height - h),
            size = Size(bw * 0.66f, h),
            cornerRadius = CornerRadius(bw * 0.2f),
        )
    }
}

/** 卫星状态小标签：信号格 + 状态文字，点击进入卫星页。 */
@Composable
fun SatelliteChip(nav: NavController? = null, modifier: Modifier = Modifier) {
    val live by TrackingState.live.collectAsState()
    val gnss by GnssMonitor.state.collectAsState()
    // Bar count is 4 with a fix, otherwise fixCount capped at 3 (7 used gives 3), otherwise 1 if
    // any satellite is known, else 0; without a fix the chip never reaches 4 bars.
    val steps = when {
        live.hasFix -> 4
        gnss.fixCount > 0 -> gnss.fixCount.coerceAtMost(3)
        gnss.total > 0 -> 1
        else -> 0
    }
    // The colour follows the same priority as the bars: a fix first, then any satellite at all.
    val color = when {
        live.hasFix -> Good
        gnss.total > 0 -> Warn
        else -> Dim
    }
    val text = when {
        // toInt truncates, so an accuracy of 4.8 shows ±4m; an accuracy of 0 or less falls back to
        // the text without a number.
        live.hasFix -> if (live.accuracy > 0) "GPS ±${live.accuracy.toInt()}m" else "GPS 已定位"
        // When inView(5) is 0, the total satellite count is shown instead.
        gnss.total > 0 -> if (gnss.inView(5) > 0) "北斗 ${gnss.inView(5)} 搜星…" else "搜星中 ${gnss.total} 颗…"
        // Reached only with no fix and no satellites; the final branch covers the case where
        // supported is false.
        gnss.supported -> "无 GPS"
        else -> "无定位权限"
    }
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xCC0E1622))
            .clickable(enabled = nav != null) { nav?.navigate("satellite") }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // signalBars scales to the canvas size, so the same helper draws the 14 by 11 dp chip icon
        // and the larger card and screen icons.
        Canvas(Modifier.size(14.dp, 11.dp)) { signalBars(steps, color) }
        Spacer(Modifier.width(5.dp))
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** 卫星状态卡片：信号格 + 状态说明 + 卫星摘要，点击进入卫星页。 */
@Composable
fun SatelliteCard(nav: NavController) {
    val live by TrackingState.live.collectAsState()
    val gnss by GnssMonitor.state.collectAsState()
    // Unlike the chip, no fix with zero used satellites gives 0 bars here even when satellites are
    // visible; coerceIn keeps the count within 0..3.
    val steps = if (live.hasFix) 4 else gnss.fixCount.coerceIn(0, 3)
    val color = when { live.hasFix -> Good; gnss.total > 0 -> Warn; else -> Dim }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF14202E))
            .clickable { nav.navigate("satellite") }
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Canvas(Modifier.size(22.dp, 16.dp)) { signalBars(steps, color) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    L("卫星状态", "Satellites"), color = Color.White, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    when {
                        live.hasFix -> L("已锁定 · 精度 ±${live.accuracy.toInt()} m", "Locked · ±${live.accuracy.toInt()} m")
                        gnss.total > 0 -> L("正在搜星 · ${GnssMonitor.summary(gnss)}", "Searching · ${GnssMonitor.summary(gnss)}")
                        // Only reached when no satellites are listed and supported is false;
                        // otherwise the last branch asks the user to wait outdoors.
                        !gnss.supported -> L("没有定位权限，点这里看怎么开", "No location permission")
                        else -> L("搜索卫星中…到室外开阔处等 10~60 秒", "Searching… wait 10–60 s outdoors")
                    },
                    color = color, fontSize = 12.sp,
                )
            }
            Text(L("查看", "View"), color = Color(0xFF7FB2FF), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        // The second line repeats the summary while satellites exist and otherwise shows a fixed
        // note.
        Text(
            if (gnss.total > 0) GnssMonitor.summary(gnss)
            else L(
                "GPS / 北斗 / 伽利略 由手机芯片自动一起使用",
                "GPS / BeiDou / Galileo are combined automatically",
            ),
            color = Dim, fontSize = 11.sp,
        )
    }
}

/**
 * 卫星状态页：信号条 + 锁定状态卡 + 搜星提示 + 卫星清单。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SatelliteScreen(nav: NavController) {
    val ctx = LocalContext.current
    val live by TrackingState.live.collectAsState()
    val gnss by GnssMonitor.state.collectAsState()

    // 进入即开始监测，离开时不停止；tick 每秒加一
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so start runs once each time the screen enters composition; leaving cancels
    // the coroutine at its delay, which ends the ticker but not the monitoring.
    LaunchedEffect(Unit) {
        GnssMonitor.start(ctx)
        while (true) { kotlinx.coroutines.delay(1000); tick++ }
    }
    // Reading the clock only when tick changes makes now advance once per second, which refreshes
    // lockAgo even while live itself stays unchanged.
    val now = remember(tick) { System.currentTimeMillis() }
    // Whole seconds since the last fix, e.g. 12,500 ms gives 12; clamped to 0 if lastFixTime is
    // ahead of now, and -1 when no fix time is recorded (0 or less).
    val lockAgo = if (live.lastFixTime > 0) ((now - live.lastFixTime) / 1000).coerceAtLeast(0) else -1L

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("卫星信号", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Icon(Icons.Default.ArrowBack, null) } },
                actions = {
                    // tick 每秒变化，借此重新检查权限
                    key(tick) {
                        // The button shows only while hasPermission returns false, and it
                        // disappears on the next tick after permission is granted.
                        if (!GnssMonitor.hasPermission(ctx)) {
                            TextButton(onClick = { GnssMonitor.openAppSettings(ctx) }) { Text("开权限", color = Color(0xFF7FD9FF)) }
                        }
                    }
                },
            )
        },
        containerColor = Ink,
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // —— 概览卡：信号条 + 锁定状态 + 关键数字 ——
            item {
                // Same bar rule as SatelliteCard, but coerceAtMost sets no lower bound on
                // fixCount.
                val steps = if (live.hasFix) 4 else gnss.fixCount.coerceAtMost(3)
                val color = when { live.hasFix -> Good; gnss.total > 0 -> Warn; else -> Dim }
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CardBg).padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Canvas(Modifier.size(26.dp, 20.dp)) { signalBars(steps, color) }
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                when {
                                    // %.1f rounds to one decimal, so an accuracy of 3.46 shows
                                    // ±3.5 m.
                                    live.hasFix -> L("已锁定 · 精度 ${"±%.1f".format(live.accuracy)} m", "Locked · ±${"%.1f".format(live.accuracy)} m")
                                    gnss.total > 0 -> L("搜索卫星中…", "Searching…")
                                    else -> L("暂无卫星", "No satellites")
                                },
                                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                            )
                            // A lockAgo of -1 skips the elapsed-time line even when there is a
                            // fix, and falls through to the permission or summary text.
                            Text(
                                if (live.hasFix && lockAgo >= 0) L("首次定位 ${lockAgo} 秒", "First fix ${lockAgo}s ago")
                                else if (!gnss.supported) L("无定位权限", "No location permission")
                                else L(GnssMonitor.summary(gnss), GnssMonitor.summary(gnss)),
                                color = Dim, fontSize = 12.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Four equal-width boxes via weight(1f); each value is a count read from gnss,
                    // and inView uses the id passed at that call.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        StatBox(L("在用 / 可视", "Used/const"), "${gnss.fixCount}/${gnss.constellationCount}", Modifier.weight(1f))
                        StatBox(L("北斗", "BeiDou"), "${gnss.inView(5)} 颗", Modifier.weight(1f))
                        StatBox(L("伽利略", "Galileo"), "${gnss.inView(6)} 颗", Modifier.weight(1f))
                        StatBox(L("GPS", "GPS"), "${gnss.inView(1)} 颗", Modifier.weight(1f))
                    }
                }
            }

            // —— 搜星进度（无星时才出现） ——
            item {
                // The item is always added but stays empty once gnss.total is above zero, so the
                // hint vanishes as soon as any satellite is listed.
                if (gnss.total == 0) {
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CardBg).padding(14.dp)) {
                        Text(
                            if (gnss.supported) L("正在搜索附近卫星，预计还要多久", "ESTIMATED WAIT")
                            else L("没有定位权限，点右上角「开权限」找到位置权限打开", "NO LOCATION PERMISSION"),
                            color = Warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            if (gnss.supported)
                                L("① 确认已积雪、开阔场地，伞下或林下容易搜不到\n② 首次开机搜星较慢，早一点开机 App\n③ 绝大多数情况下 1~2 分钟内出现首颗星",
                                  "① Keep an open sky\n② First fix on cold start may be slower\n③ A fix usually appears within 1\u20132 min")
                            else
                                L("① 到系统设置开启 App 的位置权限\n② 回来滑回来，查看左上显示不显示\n③ 或者从侧滑面板「位置服务」切「仅使用时」",
                                  "Open Settings → Permissions → Location"),
                            color = Dim, fontSize = 11.sp, lineHeight = 16.sp,
                        )
                    }
                }
            }

            // —— 卫星清单 ——
            item {
                Row(Modifier.fillMaxWidth()) {
                    Text("卫星列表（用于定位 / 可视）", color = Dim, fontSize = 11.sp, modifier = Modifier.weight(1f))
                    Text("信号", color = Dim, fontSize = 11.sp, modifier = Modifier.width(58.dp))
                }
            }
            // Satellites become separate LazyColumn items rather than one item, so only the rows
            // on screen are composed.
            if (gnss.sats.isEmpty()) {
                item {
                    Text("暂无卫星。到室外开阔处静止等 10~60 秒，\n或确认定位开关是否打开。", color = Dim, fontSize = 12.sp, modifier = Modifier.padding(vertical = 12.dp))
                }
            } else {
                // 用于定位的在前，其次按信号强弱
                val sorted = gnss.sats.sortedWith(
                    compareByDescending<GnssSat> { it.used }.thenByDescending { it.cn0 }
                )
                // sortedWith returns a new list on each recomposition; descending on a Boolean
                // puts true first, so a used satellite at cn0 20 comes before an unused one at cn0
                // 40.
                items(sorted) { s ->
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text("${s.label}  #${s.svid}", color = if (s.used) Color.White else Dim, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            // The status checks used first, then presentInView, and shows the
                            // below-horizon text otherwise.
                            Text(
                                (if (s.used) L("✓ 用于定位", "✓ Used") else if (s.presentInView) L("可视但未用于定位", "In view, not used") else L("地平线以下", "Below horizon")),
                                color = if (s.used) Good else Dim, fontSize = 10.sp,
                            )
                        }
                        // 仰角 / 方位，固定宽度右对齐
                        Column(Modifier.width(60.dp), horizontalAlignment = Alignment.End) {
                            // A negative elevation shows the placeholder; %2d pads to two
                            // characters, so 7 becomes " 7" and the column keeps its width.
                            Text(
                                if (s.elevationDeg >= 0) "↑${"%2d".format(s.elevationDeg.toInt())}°" else "↑--°",
                                color = Dim, fontSize = 10.sp,
                            )
                            // %3d pads the azimuth to three characters, so 45 becomes " 45".
                            Text(
                                if (s.azimuthDeg >= 0) "↻${"%3d".format(s.azimuthDeg.toInt())}°" else "↻---°",
                                color = Dim, fontSize = 10.sp,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Box(Modifier.width(54.dp).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(0xFF1E2B46))) {
                            // The fill fraction is cn0 over 45, clamped: cn0 27 fills 0.6 of the
                            // 54 dp track, 45 or more fills all of it, and 0 or less leaves it
                            // empty.
                            val f = (s.cn0 / 45f).coerceIn(0f, 1f)
                            Box(Modifier.fillMaxHeight().fillMaxWidth(f).background(if (s.used) Good else Color(0xFF7FD9FF)))
                        }
                        Spacer(Modifier.width(7.dp))
                        // A cn0 of 0 or less shows "--"; any other value is truncated to an
                        // integer, and the fixed 26 dp width keeps the rows aligned.
                        Text("${if (s.cn0 > 0) s.cn0.toInt() else "--"}", color = Dim, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(26.dp))
                    }
                    // The divider is inside the items lambda, so every satellite row is followed
                    // by one, including the last.
                    HorizontalDivider(color = Color(0xFF1E2B46))
                }
            }

            // This notes item always closes the list, after the satellite rows or the empty-list
            // text.
            item {
                Spacer(Modifier.height(8.dp))
                Text(
                    L(
                        "说明\n• 定位使用所有开启的星座 (GPS/GLONASS/Galileo/BeiDou 等) 一起过滤。\n• 用于定位 = 本次融合进定位方案的卫星，这个数≥4 定位才稳定。\n• 可视数多不一定好，找到精度差异来自遮挡、多路径等，关键是用于定位数够。\n• 没定位权限点右上角「开权限」→ 打开定位权限。",
                        "Notes\n• All GNSS constellations (GPS/GLONASS/Galileo/BeiDou…) are filtered together.\n• In fix = satellites actually contributing to the solution.\n• More in view doesn't always mean better accuracy blockage & multipath matter.\n• Open Settings → Permissions → Location."
                    ), color = Dim, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }
    }
}

/**
 * Shows the value above the label, centred; the caller's modifier is applied first, so a weight
 * set by the parent Row decides the box width before the clip and background.
 */
@Composable
internal fun StatBox(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xFF0B1320)).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Dim, fontSize = 10.sp)
    }
}
