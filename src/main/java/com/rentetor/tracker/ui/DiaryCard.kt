/*
 * Jetpack Compose cards that show a ski resort over either a cover photo or a generated landscape.
 * DiaryCard passes its date to SceneCard as the top label. SceneCard looks up a cover from the
 * ResortCovers list state. It shows a cached bitmap at once if one exists, otherwise loads it in a
 * LaunchedEffect. Until a bitmap exists it draws drawScenery, whose only randomness comes from a
 * Random seeded with the resort name, so one name always gives one picture. distM is a standalone
 * flat-earth distance helper.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.account.AvatarCache
import java.util.Random
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/** 日记卡：以 [date] 为左上角标题、比例 16:9 的 [SceneCard]。 */
@Composable
fun DiaryCard(
    date: String,
    resort: String,
    lat: Double?,
    lon: Double?,
    stats: List<String>,
    onClick: () -> Unit,
) {
    // Subline is always null here, and 16/9 (about 1.78) is below the compact threshold of 2, so
    // diary cards always use the large style.
    SceneCard(
        topLabel = date, resort = resort, subline = null,
        lat = lat, lon = lon, stats = stats,
        aspectRatio = 16f / 9f, onClick = onClick,
    )
}

/**
 * 雪场场景卡（固定 16:9）。
 * 有雪场封面图（[ResortCovers]）且已加载就用真图，否则按雪场名画矢量风景（[drawScenery]）。
 * 左下显示雪场名、可选 subline 和 stats 徽章；有真图时右下显示图片署名。
 */
@Composable
fun SceneCard(
    topLabel: String?,
    resort: String,
    subline: String?,               // 雪场名下方一行；null 或空白 = 不显示
    lat: Double?, lon: Double?,
    stats: List<String>,
    aspectRatio: Float,             // >2 = 紧凑样式（圆角、字号、间距更小）
    onClick: () -> Unit,
) {
    val covers by ResortCovers.list.collectAsState()
    // Only covers and resort are remember keys, so a change in lat or lon alone does not repeat
    // the lookup.
    val cover = remember(covers, resort) { ResortCovers.find(covers, resort, lat, lon) }
    val imgPath = cover?.image
    // 首帧先取缓存，有则当场显示；没有才异步加载。
    var bmp by remember(imgPath) { mutableStateOf(AvatarCache.cached(cover?.image)) }
    // Restarts whenever imgPath changes; the null check skips the load when the cache already
    // filled bmp for this path.
    LaunchedEffect(imgPath) { if (bmp == null && cover != null) bmp = AvatarCache.load(cover.image) }
    // The aspectRatio parameter only chooses this style flag; the Box below is always 16:9
    // whatever value is passed.
    val compact = aspectRatio > 2f

    Box(
        modifier = Modifier.fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(if (compact) 16.dp else 22.dp))
            .clickable(onClick = onClick),
    ) {
        // ① 背景：真图或矢量风景
        if (bmp != null) {
            // bmp is a delegated var, so Kotlin cannot smart-cast it after the null check; hence
            // the !!.
            Image(bmp!!.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Canvas(Modifier.fillMaxSize()) { drawScenery(resort) }
        }
        // ② 底部渐变压暗，保证白字可读（从 25% 高度起）
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            0.25f to Color.Transparent,
            1f to Color(0xD90A0F19),
        )))
        // ④ 左上角顶部小标题（仅传了才显示）
        if (topLabel != null) {
            Text(topLabel, Modifier.align(Alignment.TopStart).padding(16.dp),
                color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        // ⑤ 左下角：雪场名 + 可选 subline + 徽章
        Column(Modifier.align(Alignment.BottomStart).padding(if (compact) 12.dp else 16.dp), verticalArrangement = Arrangement.Top) {
            Text(resort, color = Color.White, fontSize = if (compact) 18.sp else 26.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null or blank subline draws nothing, so it takes no vertical space.
            subline?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (stats.isNotEmpty()) {
                Row(Modifier.padding(top = if (compact) 6.dp else 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    stats.forEach { s ->
                        Text(
                            s,
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color.White.copy(alpha = 0.2f))
                                .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(50))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                        )
                    }
                }
            }
        }
        // ⑥ 图片署名（真图才有）
        if (bmp != null) {
            // Shown only with a real photo and a non-blank credit, anchored bottom-right so it
            // stays clear of the left-side text.
            cover?.credit?.takeIf { it.isNotBlank() }?.let {
                Text(it, Modifier.align(Alignment.BottomEnd).padding(6.dp),
                    color = Color.White.copy(alpha = 0.6f), fontSize = 8.sp)
            }
        }
    }
}

/**
 * Blends each channel linearly: t=0 gives a, t=1 gives b, and t=0.25 is a quarter of the way to b.
 * Alpha uses the Color constructor default of 1.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color = Color(
    red = a.red + (b.red - a.red) * t,
    green = a.green + (b.green - a.green) * t,
    blue = a.blue + (b.blue - a.blue) * t,
)
// 天空渐变（上, 下），按雪场名 hash 选取
private val skies = listOf(
    Color(0xFF285AAA) to Color(0xFF96C8F0),  // 蓝天
    Color(0xFFE67850) to Color(0xFFFAC896),  // 日落橙
    Color(0xFF3C2878) to Color(0xFFDC8CAA),  // 暮紫
    Color(0xFF146EA0) to Color(0xFFAADCEB),  // 湖蓝
)

/**
 * 矢量风景：天空渐变 + 太阳 + 4 层由远到近的山（带雪帽）+ 前景雪坡。
 * 随机数以雪场名 hash 为种子，同一雪场每次画出相同画面。
 */
fun DrawScope.drawScenery(name: String) {
    // String.hashCode is fixed for a given string, and java.util.Random with one seed gives one
    // sequence. Every later nextInt/nextFloat call therefore depends on call order, and adding or
    // reordering a call changes the whole scene.
    val rng = Random(name.hashCode().toLong())
    val (top, bottom) = skies[rng.nextInt(skies.size)]
    val w = size.width; val h = size.height
    drawRect(Brush.verticalGradient(listOf(top, bottom)))            // 天空
    // 太阳（y ∈ [h*0.12, h*0.30]，radius h*0.08）
    drawCircle(Color(0xFFFFF5DC), radius = h * 0.08f,
        center = Offset(w * (0.15f + rng.nextFloat() * 0.7f), h * (0.12f + rng.nextFloat() * 0.18f)))

    // A quarter of the way from the lower sky colour toward the upper one, so far mountains sit
    // close to the horizon tint.
    val peakL = lerpColor(bottom, top, 0.25f)   // 远山颜色
    val valleyL = Color(top.red * 0.25f, top.green * 0.25f, top.blue * 0.25f)  // 近山颜色（更深）

    // 4 层由远到近
    for (layer in 0..3) {
        // Layer 0 has baseY 0.50h and amp 0.36h; layer 3 has baseY 0.86h and amp 0.15h. Nearer
        // layers sit lower and are flatter.
        val t = layer / 3f                                                  // 0=远 1=近
        val baseY = h * (0.50f + layer * 0.12f)                             // 山脚
        val amp = h * (0.36f - layer * 0.07f)                               // 起伏幅度
        val phase = rng.nextFloat() * 6f
        // 每层 3 座山峰
        val ridgeSnow = List(3) {                                           // (x, height, radius)
            // Each peak has a centre x in [0, w), a height of 55–100% of amp and a half-width of
            // 12–26% of w.
            Triple(rng.nextFloat() * w, (0.55f + rng.nextFloat() * 0.45f) * amp, w * (0.12f + rng.nextFloat() * 0.14f))
        }
        fun surfY(x: Float): Float {
            // Screen y grows downward, so subtracting raises the ridge. The sine adds a ripple of
            // ±0.012h, and each peak is a triangle that lifts by its full height at sx and by
            // nothing at rad away. Overlapping peaks add up.
            var y = baseY + sin(x / w * 14f + phase) * h * 0.012f
            for ((sx, length, rad) in ridgeSnow) {
                val bump = 1f - abs(x - sx) / rad
                y -= max(0f, bump) * length                                 // 只往上顶（山峰）
            }
            return y
        }
        // 山脊轮廓：101 个采样点
        val pts = (0..100).map { k ->
            val x = k * w / 100f
            x to surfY(x)
        }
        // Layers are drawn far to near, so each nearer, darker layer paints over the ones behind
        // it.
        val col = lerpColor(peakL, valleyL, t)
        val mountain = Path().apply {
            moveTo(0f, h)
            for ((x, y) in pts) lineTo(x, y)
            lineTo(w, h); close()
        }
        drawPath(mountain, col)
        // 雪帽：高于雪线（最高点下方 amp*0.35）的部分
        val snowline = pts.minOf { it.second } + amp * 0.35f
        val slope = Path().apply {
            var open = false
            // Walks the samples left to right. It opens a polygon at the snowline when the ridge
            // rises above it and closes it at the first sample back below, so each separate summit
            // gets its own cap.
            for ((x, sy) in pts) {
                if (sy < snowline) {
                    if (!open) { moveTo(x, snowline); open = true }
                    lineTo(x, sy)
                } else if (open) { lineTo(x, snowline); close(); open = false }
            }
            // Closes a cap that is still open at the right edge.
            if (open) { lineTo(w, snowline); close() }
        }
        // Cap opacity goes from 0.45 on the far layer to 0.85 on the nearest.
        drawPath(slope, Color(0xFFEBF0F8).copy(alpha = 0.45f + t * 0.4f))
    }

    // 前景雪坡（底部 ~14% 高度）
    val ridge = Path().apply {
        moveTo(0f, h)
        for (k in 0..50) {
            val x = w * k / 50f
            val t2 = x / w
            // The slope starts at 0.86h on the left; at the right edge sin(4) is about -0.757,
            // giving roughly 0.86h + 0.038h - 0.06h ≈ 0.838h.
            lineTo(x, h * 0.86f - sin(t2 * 4f) * h * 0.05f - t2 * h * 0.06f)
        }
        lineTo(w, h); close()
    }
    drawPath(ridge, Color(0xFFEEF2F8))
}

/** 两点间等距矩形近似距离（米）。 */
internal fun distM(a: Double, b: Double, c: Double, d: Double): Double {
    // a and c are treated as latitudes and b and d as longitudes, in degrees. The longitude
    // difference is shrunk by the cosine of the mean latitude. With a=c=0 and d-b=1, the result is
    // about 0.01745 × 6371000 ≈ 111,195 m; 6371000 is Earth's mean radius in metres.
    val x = Math.toRadians(d - b) * cos(Math.toRadians((a + c) / 2))
    val y = Math.toRadians(c - a)
    return sqrt(x * x + y * y) * 6371000.0
}
