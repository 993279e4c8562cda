/*
 * Shows a georeferenced panorama image as a zoomable, draggable Compose map, with piste lines, a
 * recorded track and a selected point drawn over it. loadPano reads the metadata, projection grid
 * and image on the IO dispatcher and keeps the result in a process-wide cache; invalidatePano
 * drops an entry so the next load reads it again. PanoMapView loads the panorama when the cache
 * misses or the store's version for the slug changes. Every overlay coordinate goes through
 * toScreen, which needs the same fit scale, centring origin and pan offset that the image is drawn
 * with.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PanoGrid
import com.rentetor.tracker.data.PanoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Keyed by slug and shared by all callers. Failed loads are never stored, so a later call tries
 * again.
 */
private val panoCache = ConcurrentHashMap<String, PanoData>()

fun invalidatePano(slug: String) { panoCache.remove(slug) }

/**
 * Returns null if the metadata is absent, either file is missing, the grid fails to parse or the
 * image fails to decode.
 */
suspend fun loadPano(ctx: Context, slug: String): PanoData? {
    panoCache[slug]?.let { return it }
    return withContext(Dispatchers.IO) {
        val meta = PanoStore.meta(ctx, slug) ?: return@withContext null
        val gf = PanoStore.gridFile(ctx, slug)
        val pf = PanoStore.imageFile(ctx, slug)
        if (!gf.exists() || !pf.exists()) return@withContext null
        val grid = PanoGrid.parse(gf) ?: return@withContext null
        // Decodes at half width and height to save memory. toScreen divides grid coordinates by 2
        // to match, so the two must change together.
        val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
        val img = BitmapFactory.decodeFile(pf.absolutePath, opts) ?: return@withContext null
        PanoData(meta, grid, img).also { panoCache[slug] = it }
    }
}

/** 3D 全景底图视图：可缩放/拖动；叠加雪道与轨迹。 */
@Composable
fun PanoMapView(
    modifier: Modifier = Modifier,
    slug: String,
    lines: PackLines?,
    track: List<Pair<Double, Double>>,
    pair: Pair<Double, Double>?,
    pisteIndices: List<Int> = emptyList(),
    centered: Boolean = true,
    weights: List<Float>? = null,
    enabled: Boolean = true,
) {
    val ctx = LocalContext.current
    // A new version for this slug resets data and failed below, so an invalidated panorama is
    // loaded again.
    val ver = PanoStore.version.collectAsState().value[slug]
    val data = remember(slug, ver) { mutableStateOf(panoCache[slug]) }
    val failed = remember(slug, ver) { mutableStateOf(false) }
    // Runs only when the cache had no entry at the time data was created. Otherwise it just clears
    // any earlier failure flag.
    LaunchedEffect(slug, ver) {
        if (data.value == null) {
            data.value = loadPano(ctx, slug)
            failed.value = data.value == null
        } else failed.value = false
    }
    val d = data.value
    if (d == null) {
        Box(modifier.background(Color(0xFF0B1018)), contentAlignment = Alignment.Center) {
            Text(
                if (failed.value) "3D 图加载失败" else "正在加载 3D 全景图…",
                color = Color(0xFF8B9AAB), fontSize = 13.sp,
            )
        }
        // Nothing below runs until data exists, so the gesture and overlay code can assume d is
        // non-null.
        return
    }

    val scale = remember(slug) { mutableStateOf(1f) }
    val offset = remember(slug) { mutableStateOf(Offset.Zero) }
    val centeredOnce = remember(slug) { mutableStateOf(false) }

    Box(modifier.clipToBounds(), contentAlignment = Alignment.TopStart) {
        Canvas(
            Modifier.fillMaxSize().pointerInput(slug) {
                detectTransformGestures { _, pan, zoom, _ ->
                    scale.value = (scale.value * zoom).coerceIn(1f, 2.5f)
                    offset.value = offset.value + pan
                    centeredOnce.value = false
                }
            }
        ) {
            drawRect(Color(0xFF0B1018))
            val img = d.image.asImageBitmap()
            //  填充（cover）：不拉伸，铺满
            val fitScale = maxOf(size.width / img.width, size.height / img.height)
            val s = fitScale * scale.value
            val iw = img.width * s
            val ih = img.height * s
            val ox = (size.width - iw) / 2f
            val oy = (size.height - ih) / 2f

            // 进入时若就绪即居中：选中点 > 轨迹终点 > 全景中心；只居中一次，之后手势不被覆盖
            if (centered && !centeredOnce.value) {
                // The target is the selected point, then the last track point, then the midpoint
                // of the grid's bounds.
                val tgt = pair ?: track.lastOrNull() ?: track.firstOrNull()
                    ?: ((d.grid.south + d.grid.north) / 2 to (d.grid.west + d.grid.east) / 2)
                // Subtracting the current offset from p gives the target's position with no pan.
                // The new offset then moves that position to the canvas centre. For example, a
                // point at x = 700 with no pan on a 1000-wide canvas gives an offset x of -200.
                toScreen(d, iw, img, ox, ih, oy, offset, tgt.first, tgt.second)?.let { p ->
                    offset.value = Offset(
                        size.width / 2 - (p.x - offset.value.x),
                        size.height / 2 - (p.y - offset.value.y),
                    )
                    centeredOnce.value = true
                }
            }

            drawImage(
                img,
                dstOffset = IntOffset((ox + offset.value.x).toInt(), (oy + offset.value.y).toInt()),
                dstSize = IntSize(iw.toInt(), ih.toInt()),
            )

            // 雪道：白描边 + 着色线
            for (i in pisteIndices) {
                // Without lines there is nothing to draw, so the loop stops. An index past the end
                // of the list is skipped.
                val pl = lines?.pistes ?: break
                val piste = pl.getOrNull(i) ?: continue
                val path = Path(); var started = false
                for (k in piste.lats.indices) {
                    val sp = toScreen(d, iw, img, ox, ih, oy, offset, piste.lats[k], piste.lons[k])
                    //  只画全景图中可见的点，不可见处断开折线
                    val inRange = sp != null && d.grid.visible(piste.lats[k], piste.lons[k])
                    // A point that cannot be projected or is not visible in the grid ends the
                    // current polyline, so a gap is left instead of a line across hidden terrain.
                    if (!inRange) { started = false; continue }
                    if (!started) { path.moveTo(sp!!.x, sp.y); started = true } else path.lineTo(sp!!.x, sp.y)
                }
                // The 9px white stroke under the 5px coloured stroke leaves a 2px white edge on
                // each side.
                drawPath(path, Color.White, style = Stroke(width = 9f, cap = StrokeCap.Round))
                val col = when (piste.diff) { "beginner" -> Color(0xFF2E9E4F); "intermediate" -> Color(0xFF2463EB); "advanced" -> Color(0xFF111111); else -> Color(0xFF3F4A52) }
                drawPath(path, col, style = Stroke(width = 5f, cap = StrokeCap.Round))
            }

            //  轨迹：两端都可见时按权重着色画实线，否则画虚线
            if (track.size >= 2) {
                val dash = PathEffect.dashPathEffect(floatArrayOf(10f, 12f))
                // With no weights, every w is 0, so t is 0 and every visible segment is drawn in
                // the start colour.
                val maxW = weights?.maxOrNull() ?: 1f
                var prev: Offset? = null; var pv = false; var pw = 0f
                for ((i, p) in track.withIndex()) {
                    val sp = toScreen(d, iw, img, ox, ih, oy, offset, p.first, p.second)
                    val inPano = sp != null && d.grid.visible(p.first, p.second)
                    val w = weights?.getOrNull(i) ?: 0f
                    // A segment needs both ends projected. prev is set to null after a point that
                    // cannot be projected, so that point breaks the line.
                    if (sp != null && prev != null) {
                        val vis = inPano && pv
                        // The colour comes from the average of the two end weights over the
                        // maximum, with a divisor of at least 1. For example, weights 2 and 4 with
                        // a maximum of 8 give t = 0.375.
                        val t = ((w + pw) / 2f / maxW.coerceAtLeast(1f)).coerceIn(0f, 1f)
                        val c = if (vis) lerp(Color(0xFF3B5BFF), Color(0xFFFF2D9B), t) else Color(0x55FFFFFF)
                        drawLine(c, prev, sp, strokeWidth = if (vis) 6f else 3f, cap = StrokeCap.Round, pathEffect = if (vis) null else dash)
                    }
                    prev = sp; pv = inPano; pw = w
                }
            }
            pair?.let { p ->
                toScreen(d, iw, img, ox, ih, oy, offset, p.first, p.second)?.let { c ->
                    drawCircle(Color.White, 11f, c)
                    // The larger white circle under the blue one leaves a 3px white ring.
                    drawCircle(Color(0xFF2463EB), 8f, c)
                }
            }
        }
        Text(
            "3D · 双指缩放",
            modifier = Modifier.align(Alignment.BottomEnd)
                .background(Color(0x33000000)).padding(horizontal = 8.dp, vertical = 4.dp)
                .padding(end = 10.dp, bottom = 10.dp),
            color = Color(0x88FFFFFF), fontSize = 11.sp, fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Scales grid pixel coordinates from the full-size image down to the half-size bitmap, then by the
 * display scale, and adds the centring origin and pan. Returns null when the grid cannot project
 * the point.
 */
private fun toScreen(d: PanoData, iw: Float, img: ImageBitmap, ox: Float, ih: Float, oy: Float, offset: MutableState<Offset>, lat: Double, lon: Double): Offset? {
    val g = d.grid
    val gp = g.project(lat, lon) ?: return null
    val x = ox + gp[0] / 2f * (iw / img.width) + offset.value.x
    val y = oy + gp[1] / 2f * (ih / img.height) + offset.value.y
    return Offset(x, y)
}
