/*
 * Builds the home screen's three-stop bottom sheet and the small pieces styled to sit in its list.
 * HomeSheet keeps one Animatable offset, measured from the half stop, and derives the Column's
 * vertical shift from it on every frame. Leftover list scroll, direct drags, the handle, the
 * buttons, back and the expanded flag all move that single value. After a drag ends or scrolling
 * pauses, the offset snaps to the nearest stop, and the result goes back through onExpandedChange
 * and onHiddenChange so the caller's flags follow the sheet. The row, card, section and divider
 * helpers reuse the same colours and rounded shapes.
 */
package com.rentetor.tracker.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.account.AvatarCache
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * SheetTop and SheetBottom are the first and last stops of the sheet's vertical gradient; Hair is
 * reused for the border, the dividers and the small button backgrounds.
 */
private val SheetTop = Color(0xF20B101A)
private val SheetBottom = Color(0xFF06090F)
private val Hair = Color(0x14FFFFFF)

/**
 * 首页底部面板：三档（推出屏幕 / 半屏 / 全屏），由 offset 驱动的 Animatable 位移。
 *
 * 内容滚动余量（nestedScroll 的 onPostScroll）和面板拖拽（draggable）都直接改 offset，
 * 松手或滚动停下后吸附到就近档；非拖动时 offset 跟随 expanded 播动画。
 */
@Composable
fun HomeSheet(
    peekHeight: Dp,                 // 收起后露出的高度（半屏档）
    height: Dp,                     // 展开后的总高度（全屏档）
    title: String,
    subtitle: String,
    days: Int,
    verticalMeters: Double,
    onHonors: () -> Unit,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onHiddenChange: (Boolean) -> Unit = {}, // true=面板被推到屏幕底部之外
    restoreToken: Int = 0,                  // >0 时把已隐藏的面板弹回半屏档
    modifier: Modifier = Modifier,
    list: LazyListScope.() -> Unit,
) {
    // offset：0 = 半屏档，maxDPx = 全屏档，minDPx = 推出屏幕底部
    val density = LocalDensity.current
    // With height 600dp, peekHeight 200dp and density 1, maxDPx is 400 and minDPx is -200, so the
    // offset range spans 600px, the whole sheet height; if height equals peekHeight, maxDPx is 0
    // and the full stop coincides with half.
    val maxDPx = with(density) { (height - peekHeight).toPx() }   // 全屏档 offset（正）
    val minDPx = -with(density) { peekHeight.toPx() }              // 推出档 offset（负）
    // Starts at the half stop; if expanded is already true, the expanded effect animates it up on
    // first composition.
    val offset = remember { Animatable(0f) }
    // True only between drag start and drag stop (or until a restore resets it), and it blocks
    // both the expanded effect and nested-scroll movement so they don't fight the finger.
    var dragging by remember { mutableStateOf(false) }
    // Holds the clamped target of the latest drag frame before it is snapped into the offset.
    var dragY by remember { mutableStateOf(0f) }
    val scope = rememberCoroutineScope()

    // 展开状态变化时平滑跟过去（手势中不抢）
    LaunchedEffect(expanded) {
        // Skipped mid-gesture so the finger keeps control; the drag release reports its own stop.
        // A collapse is also skipped when the sheet already sits at the hidden stop.
        if (!dragging && (expanded || offset.value > minDPx)) offset.animateTo(if (expanded) maxDPx else 0f, tween(280))
    }
    // Back is intercepted only while expanded and just reports collapse; the move to the half stop
    // comes from the expanded effect.
    BackHandler(expanded) { onExpandedChange(false) }

    // Continuing the example, offset 0 gives shift 400 so 200px stay visible, offset 400 gives 0,
    // and offset -200 gives 600, pushing the whole sheet below its slot; the Column keeps its full
    // height and is only moved, so hidden content stays composed.
    val shift = maxDPx - offset.value  // 面板相对全屏档向下的像素位移（>=0）
    // 恢复：归位到半屏档 offset=0
    LaunchedEffect(restoreToken) {
        // Reruns on every token change, but a token of 0 does nothing, so the default value never
        // pulls the sheet down on first composition; clearing dragging lets later expanded changes
        // animate again.
        if (restoreToken > 0) {
            dragging = false
            offset.animateTo(0f, tween(260))
        }
    }

    // 遮罩随展开进度加深
    val progress = if (maxDPx > 0f) offset.value / maxDPx else 0f
    // Progress is negative below the half stop, so the scrim shows only above it; at offset 200 of
    // 400 progress is 0.5 and the black alpha is 0.21. Tapping it only reports collapse.
    if (progress > 0.01f) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.42f * progress))
                .clickable { onExpandedChange(false) },
        )
    }

    // 滚动停下后延时吸附到就近档（Job 防抖）
    val settleJob = remember { mutableStateOf<Job?>(null) }
    // Debounce: each call cancels the pending job and restarts the 140ms wait, so the snap runs
    // only once scroll events have paused that long.
    fun settleToNeighbor() {
        settleJob.value?.cancel()
        settleJob.value = scope.launch {
            delay(140)
            val c = offset.value
            // Picks the closest of the three stops; on a tie minByOrNull keeps the earlier one, so
            // with minDPx -200 an offset of -100 goes to -200, not 0.
            val tgt = listOf(minDPx, 0f, maxDPx).minByOrNull { abs(it - c) } ?: 0f
            offset.animateTo(tgt, tween(240))
            // Reported only after the animation completes; if a newer settle cancels this job
            // first, neither callback fires.
            onExpandedChange(tgt == maxDPx); onHiddenChange(tgt == minDPx)
        }
    }

    // 内容滚动余量推动面板位移，停下后吸附到就近档
    val connection = remember {
        // Only the post-scroll phase is handled, so the list consumes scroll first and the sheet
        // moves by what is left over, such as when the list is already at its top or end.
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset, available: Offset, source: NestedScrollSource,
            ): Offset {
                // Leftover is ignored during a direct drag, since the drag already owns the
                // offset.
                if (available.y == 0f || dragging) return Offset.Zero
                val cur = offset.value
                // With the offset at 100 and a leftover of +30, the target is 70; the clamp holds
                // the sheet between the hidden and full stops.
                val target = (cur - available.y).coerceIn(minDPx, maxDPx) // y 增=手指向下 → 下沉
                // At a limit the clamp returns the same value, and returning zero leaves the whole
                // leftover unconsumed for parents.
                if (target == cur) return Offset.Zero
                // snapTo runs in a launched coroutine, so offset.value may still hold the old
                // position until that coroutine runs.
                scope.launch { offset.snapTo(target) }
                settleToNeighbor()
                // Reports only what the sheet absorbed: from -190 with a leftover of 30 the target
                // clamps to -200 and 10 is returned as consumed.
                return Offset(0f, cur - target)
            }
        }
    }
    // 面板拖拽：逐帧跟手位移
    val dragState = rememberDraggableState { delta ->
        dragY = (offset.value - delta).coerceIn(minDPx, maxDPx) // 与 delta 同号→跟手
        scope.launch { offset.snapTo(dragY) }
    }

    // On release, a fling faster than 700 px/s picks a stop by direction, and a slow release goes
    // by position. With maxDPx 400, anything above 168 goes full; with minDPx -200, anything below
    // -90 hides. A fast downward fling hides only when the offset is already below half, so from
    // above it lands on half. Callbacks fire as the animation starts, unlike the close button.
    Column(
        modifier
            .fillMaxWidth()
            .height(height)
            .offset { IntOffset(0, shift.roundToInt()) }
            .clip(RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
            .background(
                Brush.verticalGradient(
                    0.00f to SheetTop,
                    0.32f to Color(0xF70A0E17),
                    1.00f to SheetBottom,
                ),
            )
            .border(1.dp, Hair, RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp))
            .nestedScroll(connection)
            .draggable(
                state = dragState,
                orientation = Orientation.Vertical,
                onDragStarted = { dragging = true },
                // 抛动+吸附：甩出去够力就按方向一档，慢松手看位置阈值吸隔壁
                onDragStopped = { vel ->
                    dragging = false
                    val c = offset.value
                    val towardUp = if (abs(vel) > 700f) vel < 0f else (c > maxDPx * 0.42f)
                    val towardDown = if (abs(vel) > 700f) vel > 0f && c < 0f else (c < minDPx * 0.45f)
                    val target = when { towardUp -> maxDPx; towardDown -> minDPx; else -> 0f }
                    scope.launch { offset.animateTo(target, tween(240)) }
                    onExpandedChange(target == maxDPx); onHiddenChange(target == minDPx)
                },
            ),
    ) {
        // 拖拽手柄 + 头部固定（不随列表滚动）
        Column(Modifier.fillMaxWidth()) {
        // Tapping the 22dp strip only toggles the reported state; the sheet then moves through the
        // expanded effect.
        Box(
            Modifier.fillMaxWidth().height(22.dp)
                .clickable { onExpandedChange(!expanded) },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.width(38.dp).height(4.dp).clip(RoundedCornerShape(50))
                    .background(Color(0x59FFFFFF)),
            )
        }

        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 0.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "SNOWPRINT",
                    color = Color(0xFFD9C79A), fontSize = 10.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 2.4.sp,
                    modifier = Modifier.weight(1f),
                )
                // 推出键：把面板推到屏幕底部之外
                Box(
                    Modifier.size(30.dp).clip(RoundedCornerShape(50))
                        .background(Color(0x0FFFFFFF))
                        .clickable {
                            // Callbacks run only after the offset reaches minDPx, so the collapse
                            // that follows finds the sheet at the hidden stop and the expanded
                            // effect leaves it there.
                            scope.launch {
                                offset.animateTo(minDPx, tween(260))
                                onExpandedChange(false); onHiddenChange(true)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("×", color = Color(0x99FFFFFF), fontSize = 16.sp)
                }
                Spacer(Modifier.width(6.dp))
                // 展开/收起按钮
                Box(
                    Modifier.size(34.dp).clip(RoundedCornerShape(50)).background(Hair)
                        .clickable { onExpandedChange(!expanded) },
                    contentAlignment = Alignment.Center,
                ) {
                    // Icon and description follow the expanded flag, not the live offset, so
                    // mid-drag they still show the last reported state.
                    Icon(
                        if (expanded) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                        contentDescription = if (expanded) "收起" else "展开", modifier = Modifier.size(20.dp),
                        tint = Color(0xCCFFFFFF),
                    )
                }
            }

            Text(title, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold,
                letterSpacing = (-0.5).sp, modifier = Modifier.padding(top = 3.dp))
            Text(subtitle, color = Color(0x8CFFFFFF), fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 4.dp))

            // 生涯总览（皇冠入口）
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Zero or negative day counts display as "0".
                StatPair(if (days > 0) "$days" else "0", L("天","d"), L("累计记录","Days on snow")) {
                    // 雪花
                    Canvas(Modifier.size(12.dp)) {
                        // Three lines through the centre at 0°, 60° and 120°, each spanning the
                        // full width, form a six-pointed star; the centre comes from the width
                        // alone, which matches the square 12dp canvas.
                        val c = Color(0xFF8FB0FF); val cxy = size.width / 2f
                        val sw = 1.2f
                        for (i in 0 until 3) {
                            val a = Math.PI / 3 * i
                            drawLine(c, Offset(cxy - (cxy * kotlin.math.cos(a)).toFloat(), cxy - (cxy * kotlin.math.sin(a)).toFloat()), Offset(cxy + (cxy * kotlin.math.cos(a)).toFloat(), cxy + (cxy * kotlin.math.sin(a)).toFloat()), strokeWidth = sw)
                        }
                    }
                }
                Box(Modifier.padding(horizontal = 18.dp).width(1.dp).height(34.dp).background(Hair))
                // Fmt.m 会带 " m" 后缀，生涯总落差只要纯数字
                val vdNum = Fmt.m(verticalMeters).removeSuffix(" m")
                StatPair(if (vdNum.isBlank()) "0" else vdNum, "m", L("累计落差","Total vertical")) {
                    // 下行箭头
                    Canvas(Modifier.size(12.dp)) {
                        // The shaft runs from 12% to 88% of the height, and the chevron's tip at
                        // 94% sits just below the shaft end.
                        val c = Color(0xFF9FB6FF); val w = size.width; val h = size.height
                        drawLine(c, Offset(w * 0.5f, h * 0.12f), Offset(w * 0.5f, h * 0.88f), strokeWidth = 1.5f)
                        val p = Path().apply { moveTo(w * 0.2f, h * 0.7f); lineTo(w * 0.5f, h * 0.94f); lineTo(w * 0.8f, h * 0.7f) }
                        drawPath(p, c, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.5f))
                    }
                }
                // The weighted spacer pushes the crown button to the right edge.
                Spacer(Modifier.weight(1f))
                Box(
                    Modifier.size(46.dp).clip(CircleShape)
                        .background(Hair).border(1.dp, Color(0x1FFFFFFF), CircleShape)
                        .clickable(onClick = onHonors),
                    contentAlignment = Alignment.Center,
                ) { CrownIcon(Modifier.size(26.dp)) }
            }

            // This line closes the fixed header; the LazyColumn below scrolls on its own inside
            // the remaining height.
            Box(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 2.dp).height(1.dp).background(Hair))
        }
        } // 头部 Column 结束
        // 列表区（背景/拖拽在外层）
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 0.dp, top = 14.dp, end = 0.dp, bottom = 22.dp),
            content = list,
        )
    }
}

/** 生涯统计：大号数值 + 单位，下方图标 + 说明 */
@Composable
private fun StatPair(value: String, unit: String, label: String, icon: @Composable () -> Unit) {
    Column {
        // Bottom alignment plus the 3dp bottom padding sets the smaller unit text just above the
        // number's lower edge.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = 27.sp, fontWeight = FontWeight.Bold)
            Text(" " + unit, color = Color(0xB3FFFFFF), fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 3.dp))
        }
        Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            icon()
            Text(label, color = Color(0x7AFFFFFF), fontSize = 10.5.sp,
                modifier = Modifier.padding(start = 4.dp))
        }
    }
}

/** 单日记录行：左侧封面，中间日期 / 雪场 / 迷你统计，右侧箭头。 */
@Composable
fun DayRow(d: HomeDay, onClick: () -> Unit) {
    // 封面：按雪场名称或坐标匹配 ResortCovers；没有就画程序风景
    val covers by ResortCovers.list.collectAsState()
    // Recomputed only when the cover list or this day's resort name or coordinates change.
    val cover = remember(covers, d.resort, d.lat, d.lon) { ResortCovers.find(covers, d.resort, d.lat, d.lon) }
    val coverImg = cover?.image
    // Keyed on coverImg, so a different cover image starts over from its own cached value rather
    // than keeping the previous image.
    var coverBmp by remember(coverImg) { mutableStateOf(AvatarCache.cached(coverImg)) }
    // Loads only when nothing was cached and a cover matched; writing coverBmp recomposes the
    // thumbnail to show the image.
    LaunchedEffect(coverImg) { if (coverBmp == null && cover != null) coverBmp = AvatarCache.load(cover.image) }
    // The outer padding is a margin outside the card; clip comes before background and clickable
    // so the tint and ripple stay inside the rounded corners, and the inner 10dp is spacing within
    // the card.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Color(0x0AFFFFFF))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 封面：有图片用图片(Crop 铺满)，没有就程序风景底
        Box(
            Modifier.size(54.dp).clip(RoundedCornerShape(14.dp)).background(Color(0xFF111725)),
            contentAlignment = Alignment.TopStart,
        ) {
            val bmp = coverBmp
            if (bmp != null) {
                Image(bitmap = bmp.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // With no bitmap, drawScenery paints a fallback keyed on the resort name.
                Canvas(Modifier.fillMaxSize()) { drawScenery(d.resort) }
            }
        }

        // 中：日期 + 星期 / 雪场（单行省略） / 迷你统计
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(d.date, color = Color.White, fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text("  " + d.weekday, color = Color(0x66FFFFFF), fontSize = 11.sp, maxLines = 1)
            }
            // A blank resort omits this line entirely, so the row gets shorter.
            if (d.resort.isNotBlank())
                Text(d.resort, color = Color(0x8CFFFFFF), fontSize = 11.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp))
            // 迷你统计：横排单行（趟数 / 落差 / 距离 / 极速），间隔小圆点
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 5.dp)) {
                MiniStat(L("${d.runs} 趟","${d.runs} runs")); Dot()
                MiniStat(Fmt.m(d.vertical)); Dot()
                MiniStat(Fmt.km(d.distance)); Dot()
                // Only the speed gets its unit appended here; the other values are shown as their
                // formatters return them.
                MiniStat(Fmt.kmh(d.maxSpeed) + " km/h")
            }
        }

        // 右：箭头
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
            modifier = Modifier.size(20.dp), tint = Color(0x4DFFFFFF))
    }
}

@Composable
private fun MiniStat(text: String) {
    Text(text, color = Color(0xB3FFFFFF), fontSize = 10.5.sp, maxLines = 1)
}

@Composable
private fun Dot() {
    // The horizontal padding sets the gap on both sides of each separator dot.
    Box(Modifier.padding(horizontal = 5.dp).size(2.5.dp).clip(CircleShape)
        .background(Color(0x40FFFFFF)))
}

/** 统一卡片样式：圆角 18 弱底色 + 细描边 */
@Composable
fun SheetCard(
    background: Color = Color(0x12FFFFFF),
    borderColor: Color = Color(0x18FFFFFF),
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Margin padding comes before clip, so the 14dp side gap stays outside the rounded card; the
    // border reuses the same 18dp shape.
    val m = Modifier
        .fillMaxWidth()
        .padding(horizontal = 14.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(18.dp))
        .background(background)
        .border(1.dp, borderColor, RoundedCornerShape(18.dp))
    // Clickable is added only when onClick is given, and it comes before the inner padding, so
    // taps on the padded area count too.
    if (onClick != null) {
        Box(m.clickable(onClick = onClick).padding(14.dp)) { content() }
    } else {
        Box(m.padding(14.dp)) { content() }
    }
}

/** 区块标题行：柔和粗体标题 + 右侧深灰辅助说明 */
@Composable
fun SheetSection(text: String, trailing: String? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = 22.dp, top = 4.dp, end = 22.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f))
        // A null trailing text is simply left out; the title's weight keeps any trailing text at
        // the right edge.
        if (trailing != null) Text(trailing, color = Color(0x66FFFFFF), fontSize = 11.5.sp)
    }
}

/** 横分隔细线（区块之间） */
@Composable
fun SheetDivider() {
    Box(Modifier.padding(horizontal = 22.dp, vertical = 6.dp).fillMaxWidth().height(1.dp).background(Hair))
}

@Composable
private fun CrownIcon(modifier: Modifier = Modifier) {
    // The crown's points sit at 16%, 50% and 84% of the width, and the three circles drawn below
    // are centred on those same tips.
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val g = Brush.verticalGradient(listOf(Color(0xFFFFE9A8), Color(0xFFF2C87A), Color(0xFFC8912F)))
        val p = Path().apply {
            moveTo(w * 0.10f, h * 0.74f)
            lineTo(w * 0.16f, h * 0.30f)
            lineTo(w * 0.36f, h * 0.52f)
            lineTo(w * 0.50f, h * 0.20f)
            lineTo(w * 0.64f, h * 0.52f)
            lineTo(w * 0.84f, h * 0.30f)
            lineTo(w * 0.90f, h * 0.74f)
            close()
        }
        drawPath(p, g)
        // The band starts at 78% of the height, leaving a small gap under the body's base line at
        // 74%.
        drawRoundRect(g, topLeft = Offset(w * 0.10f, h * 0.78f), size = Size(w * 0.80f, h * 0.13f), cornerRadius = CornerRadius(w * 0.04f))
        listOf(0.16f to 0.30f, 0.50f to 0.20f, 0.84f to 0.30f).forEach { (px, py) ->
            drawCircle(Color(0xFFFFF2C0), radius = w * 0.045f, center = Offset(px * w, py * h))
        }
    }
}
