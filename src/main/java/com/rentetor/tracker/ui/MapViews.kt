package com.rentetor.tracker.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Filter
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackPiste
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme
import java.io.File
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Raster hillshade (shaded-relief) tiles from the public ArcGIS World_Hillshade service. ArcGIS orders
 * the tile path as zoom/y/x, so the URL is built by hand.
 */
internal val HillshadeTiles = object : OnlineTileSourceBase(
    "Hillshade", 0, 16, 256, "",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/Elevation/World_Hillshade/MapServer/tile/"),
) {
    // ArcGIS tile paths are zoom/y/x, not the usual z/x/y, so swapping the last two parts would
    // fetch the wrong tiles.
    override fun getTileURLString(pMapTileIndex: Long): String =
        baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
        MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex)
}

// A caption composited over a badge into one bitmap — caption inside a rounded white pill,
// badge beneath. Anchored at the returned fraction from the TOP of the returned bitmap.
fun captionedBadge(badge: Bitmap, caption: String, density: Float): Pair<Bitmap, Float> {
    // Captions longer than 8 characters are cut to 8 and given an ellipsis, which keeps the pill
    // narrow on the map.
    val text = if (caption.length > 8) caption.take(8) + "…" else caption
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF13233A.toInt()                       // dark navy
        textSize = 12f * density; isFakeBoldText = true; textAlign = Paint.Align.CENTER
    }
    val pillH = 20f * density; val gap = 3f * density
    // The pill is the text width plus 7 dp of padding on each side.
    val pillW = textPaint.measureText(text) + 7f * density * 2
    // The extra 2 px leaves room for the 1 px top inset and the pill's shadow and anti-aliased
    // edges.
    val w = maxOf(badge.width.toFloat(), pillW).toInt() + 2
    val h = (pillH + gap + badge.height).toInt() + 2
    val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    val cx = w / 2f
    // Pill: white rounded rect with a soft drop shadow + the navy caption text.
    val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        setShadowLayer(2f * density, 0f, 0.5f * density, 0x55000000)
    }
    val pillRect = RectF(cx - pillW / 2, 1f, cx + pillW / 2, 1f + pillH)
    c.drawRoundRect(pillRect, pillH / 2, pillH / 2, pill)
    // Ascent is negative, so this puts the text's vertical middle on the pill's centre line rather
    // than its baseline.
    val baseline = pillRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
    c.drawText(text, cx, baseline, textPaint)
    // Badge beneath the pill; the anchor is the badge's centre.
    c.drawBitmap(badge, cx - badge.width / 2f, 1f + pillH + gap, null)
    // For example, at density 2 with a 64 px badge: pillH 40, gap 6, h = 112, anchor = (1 + 40 + 6
    // + 32) / 112 ≈ 0.705.
    val anchorFracY = (1f + pillH + gap + badge.height / 2f) / h
    return out to anchorFracY
}

// An avatar rendered for use as a map marker: a circular photo (or an initial) inside a white ring.
fun avatarBadge(
    icon: Bitmap?, label: String?, color: Int, sizePx: Int,
): Bitmap {
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    val cx = sizePx / 2f; val cy = sizePx / 2f
    // The ring is 8% of the size but never thinner than 3 px, so small badges keep a visible white
    // edge.
    val ring = maxOf(3f, sizePx * 0.08f)
    // White ring, then the fill colour inside it.
    val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xFFFFFFFF.toInt() }
    c.drawCircle(cx, cy, sizePx / 2f, ringPaint)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    // The fill is inset 1.5 px so a thin white outline stays around it even where the inner
    // content covers the rest of the ring.
    c.drawCircle(cx, cy, sizePx / 2f - 1.5f, fillPaint)
    // The photo or initial sits inside the ring, so its radius is reduced by the ring width.
    val inner = sizePx / 2f - ring
    if (icon != null) {
        // Cover-crop the photo into the circle.
        val shader = BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val m = Matrix()
        // Taking the larger scale makes the image cover the whole circle. For example, a 100x50
        // icon with inner = 40 gives max(0.8, 1.6) = 1.6, so the image becomes 160x80 and its
        // sides are clipped.
        val s = maxOf(2 * inner / icon.width, 2 * inner / icon.height)
        m.setScale(s, s)
        // This centres the scaled image on the badge centre, so the crop is taken from the middle
        // of the photo.
        m.postTranslate(cx - icon.width * s / 2f, cy - icon.height * s / 2f)
        shader.setLocalMatrix(m)
        c.drawCircle(cx, cy, inner, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
    } else if (!label.isNullOrBlank()) {
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = 0xFFFFFFFF.toInt(); textAlign = Paint.Align.CENTER; textSize = inner * 1.1f
            isFakeBoldText = true
        }
        val baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        // Only the first character of the label is drawn.
        c.drawText(label.take(1), cx, baseline, textPaint)
    }
    return out
}

/**
 * The osmdroid map view with piste, line, marker and pack overlays, plus an optional topo terrain toggle.
 */
@Composable
fun OsmMapView(
    modifier: Modifier = Modifier, data: OsmData? = null,
    scheme: PisteScheme = PisteScheme.EUROPE,
    mapLines: List<MapLine> = emptyList(), markers: List<MapMarker> = emptyList(),
    start: Pair<Double, Double>? = null, end: Pair<Double, Double>? = null, zoom: Double = 15.0,
    fitPoints: List<Pair<Double, Double>>? = null, fitPaddingPx: Int = 0,
    zoomStepFrom: Int = 0, zoomStepTo: Int = 0, viewReset: Int = 0, dim: Boolean = false,
    centerOffsetFraction: Float = 0f, trail: Boolean = false, pack: File? = null,
    packBounds: DoubleArray? = null, packLines: PackLines? = null, route: List<Int>? = null,
    onPisteTap: ((PackPiste) -> Unit)? = null,
    showScaleBar: Boolean = true, showToggle: Boolean = true,
    onTap: ((Double, Double) -> Unit)? = null,
) {
    val context = LocalContext.current
    val holder = remember { MapHolder(context) }
    var topo by remember { mutableStateOf(false) }            // topo terrain toggle
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> holder.map.onResume()
                Lifecycle.Event.ON_PAUSE -> holder.map.onPause()
                else -> {}
            }
        }
        lifecycle.addObserver(obs)
        // The map is also resumed directly here and paused and detached on dispose, so its running
        // state follows this composable's time in composition.
        holder.map.onResume()
        onDispose {
            lifecycle.removeObserver(obs)
            holder.map.onPause()
            holder.map.onDetach()
        }
    }

    // rememberUpdatedState routes the latest onTap into the long-lived MapHolder without having to recreate it.
    val onTapState = rememberUpdatedState(onTap)
    Box(modifier.clipToBounds()) {
        AndroidView(
            factory = { holder.map },
            modifier = Modifier.matchParentSize(),
            update = {
                holder.onTap = onTapState.value
                holder.setTopo(topo); holder.setDim(dim); holder.setTrail(trail)
                holder.setPack(pack, packBounds); holder.setPackSymbols(packLines)
                holder.setRoute(packLines, route ?: emptyList())
                holder.setPisteTap(packLines, packBounds, onPisteTap)
                holder.setScaleBar(showScaleBar)
                holder.setSymbolToggles(MapPrefs.labels(context), MapPrefs.lifts(context))
                holder.syncPistes(data, scheme); holder.syncLines(mapLines)
                holder.syncMarkers(markers); holder.syncCursor(start)
                holder.fit(fitPoints, end, zoom, fitPaddingPx); holder.zoomStep(zoomStepFrom, zoomStepTo)
                holder.resetView(viewReset)
                // Shift the focus point up by this fraction of the view height.
                holder.map.setMapCenterOffset(0, -(holder.map.height * centerOffsetFraction).toInt())
                holder.map.invalidate()
            },
        )
        // Topo terrain toggle.
        if (showToggle) {
            SmallFloatingActionButton(
                onClick = { topo = !topo },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(40.dp),
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                Icon(Icons.Outlined.Filter, contentDescription = "Topo")
            }
        }
    }
}

/**
 * Shows a bitmap with pinch-zoom/pan and double-tap zoom. Optional image-pixel polylines [lines] and ring
 * [markers] are drawn over it; [onTap] receives taps in image-pixel coordinates.
 */
@Composable
fun PhotoMapCanvas(
    bitmap: ImageBitmap, modifier: Modifier = Modifier,
    lines: List<PhotoLine> = emptyList(), markers: List<PhotoMarker> = emptyList(),
    onTap: ((Float, Float) -> Unit)? = null,
) {
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Keying on bitmap resets zoom, pan and fit whenever a different image is shown.
    var zoomScale by remember(bitmap) { mutableFloatStateOf(1f) }   // current scale
    var fitScale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    var initialized by remember(bitmap) { mutableStateOf(false) }
    // rememberUpdatedState so the pointerInput tap handler (keyed on `bitmap` only, so it doesn't
    // restart on every recomposition) always calls the latest onTap.
    val tap by rememberUpdatedState(onTap)

    // Pre-build each line's points into a Path so the draw pass is one drawPath per line; rebuilt only
    // when `lines` changes.
    val paths = remember(lines) {
        lines.map { line ->
            val path = Path()
            val pts = line.pts
            // The points are flat x,y pairs. Fewer than two values give an empty path, and a
            // trailing odd value is ignored.
            if (pts.size >= 2) {
                path.moveTo(pts[0], pts[1])
                var i = 2
                while (i + 1 < pts.size) {
                    path.lineTo(pts[i], pts[i + 1])
                    i += 2
                }
            }
            path
        }
    }
    val labelPaint = remember {
        android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textAlign = android.graphics.Paint.Align.CENTER
            isFakeBoldText = true
        }
    }

    androidx.compose.foundation.Canvas(modifier.clipToBounds()
        .onSizeChanged { size ->
            canvasSize = size
            // The fit runs once per bitmap. Later size changes do not refit, so the user's zoom
            // and pan are kept.
            if (!initialized && size.width > 0 && size.height > 0) {
                // The smaller ratio makes the whole image fit. For example, a 1000x500 canvas and
                // a 2000x2000 image give a fit of 0.25, and the image is centred with x offset
                // (1000 - 500) / 2 = 250.
                val fit = minOf(size.width.toFloat() / bitmap.width, size.height.toFloat() / bitmap.height)
                fitScale = fit; zoomScale = fit
                offset = Offset(
                    (size.width - bitmap.width * fit) / 2f, (size.height - bitmap.height * fit) / 2f,
                )
                initialized = true
            }
        }
        .pointerInput(bitmap) {
            detectTransformGestures(panZoomLock = false) { centroid, pan, zoomChange, _ ->
                val newZoom = (zoomScale * zoomChange).coerceIn(fitScale * 0.5f, fitScale * 40f)
                // This scales the offset about the gesture centroid so the image point under the
                // fingers stays put, then adds the pan.
                offset = (offset - centroid) * (newZoom / zoomScale) + centroid + pan
                zoomScale = newZoom
            }
        }
        .pointerInput(bitmap) {
            detectTapGestures(
                onDoubleTap = { pos ->
                    val newZoom = (zoomScale * 2f).coerceAtMost(fitScale * 40f)
                    offset = (offset - pos) * (newZoom / zoomScale) + pos
                    zoomScale = newZoom
                },
                onTap = { pos ->
                    // Invert "draw at off + img*zoom" -> img = (tap - off)/zoom.
                    tap?.invoke((pos.x - offset.x) / zoomScale, (pos.y - offset.y) / zoomScale)
                },
            )
        },
    ) {
        // The bitmap and lines are drawn in image-pixel coordinates under a translate + scale; stroke widths
        // and dashes are divided by the zoom so they keep their on-screen size.
        val off = offset
        val z = zoomScale
        val ctx = drawContext
        // The draw size is saved and restored along with the canvas so the marker pass after the
        // block draws in untransformed screen space.
        val insize = ctx.size
        // The restore happens in finally, so a failed draw cannot leave the translate and scale
        // applied to later drawing.
        ctx.canvas.save()
        try {
            ctx.transform.translate(off.x, off.y)
            ctx.transform.scale(z, z, Offset.Zero)
            drawImage(bitmap)
            // paths was built from the same lines list under remember(lines), so the indices
            // match.
            lines.forEachIndexed { i, line ->
                drawPath(
                    path = paths[i], color = line.color, style = Stroke(
                        width = line.widthDp.dp.toPx() / z, cap = StrokeCap.Round, join = StrokeJoin.Round,
                        pathEffect = if (line.dashed) PathEffect.dashPathEffect(
                            floatArrayOf(8.dp.toPx() / z, 6.dp.toPx() / z),
                        ) else null,
                    ),
                )
            }
        } finally { ctx.canvas.restore(); ctx.size = insize }
        // Marker rings in screen space at a fixed size: a white ring, the coloured dot, then the label.
        labelPaint.textSize = 11.dp.toPx()
        markers.forEach { m ->
            val pt = Offset(m.x * z + off.x, m.y * z + off.y)
            val r = m.radiusDp.dp.toPx()
            drawCircle(Color.White, radius = r + 2.dp.toPx(), center = pt)
            drawCircle(m.color, radius = r, center = pt)
            // Shifting the baseline down by a third of the text size roughly centres the label
            // vertically on the dot.
            m.label?.let { drawContext.canvas.nativeCanvas.drawText(it, pt.x, pt.y + labelPaint.textSize / 3f, labelPaint) }
        }
    }
}

fun Color.argb(): Int = toArgb()
