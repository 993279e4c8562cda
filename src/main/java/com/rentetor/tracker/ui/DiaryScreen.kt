/*
 * Builds 1080×1440 diary cards for one ski day and hosts the screen that previews, saves, copies
 * and shares them. The drawing helpers work in a 360×480 design space and multiply by the
 * file-level scale of 3 to reach output pixels, though some paints and offsets are given directly
 * in output pixels. The card painters (a light ink card, a dark cover and a medal wall) each read
 * a DiaryData and share the text, marks and medal helpers, mixing DrawScope calls with the native
 * Android canvas for text. DiaryScreen loads DiaryData in a LaunchedEffect and previews images
 * from DiaryShare.render. It hands freshly rendered images to save (MediaStore) or share (cache
 * files, FileProvider and a chooser).
 */
package com.rentetor.tracker.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.beta.Medal
import com.rentetor.tracker.beta.MedalTier
import com.rentetor.tracker.util.Lang
import com.rentetor.tracker.util.L
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import kotlin.math.hypot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Design px → output px (the 360×480 design is rendered at 1080×1440). */
private const val scale = 3f

/** Text paint with size given in design px and a weight-based typeface. */
private fun textPaint(
    size: Float, color: Color, weight: Int = 400,
    align: Paint.Align = Paint.Align.LEFT,
): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // Size is multiplied by scale here, so callers pass design px: a 12f request yields a 36 px
    // text size.
    textSize = size * scale
    this.color = color.toArgb()
    textAlign = align
    // Typeface.create with a numeric weight needs API 28; older devices get only regular or bold,
    // with 600 and above counted as bold.
    typeface = if (Build.VERSION.SDK_INT >= 28) {
        Typeface.create(Typeface.DEFAULT, weight, false)
    } else {
        if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}

/** Draws one line of text at design coordinates, shrinking its size so its
 *  advance width doesn't exceed [maxW] (design px) when [maxW] > 0. */
private fun text(
    scope: DrawScope,
    t: String, x: Float, y: Float, p: Paint, maxW: Float = 0f,
) {
    // The shrink changes the caller's paint, so a paint reused for later calls keeps the reduced
    // size. Example: maxW 100 gives a 300 px limit; a measured width of 450 px scales textSize by
    // 300/450, about two thirds.
    if (maxW > 0f) {
        val w = p.measureText(t)
        val limit = maxW * scale
        if (w > limit) p.textSize *= limit / w
    }
    // Only the position is scaled here; the paint's size is used as is, which is why textPaint
    // already applies scale.
    scope.drawContext.canvas.nativeCanvas
        .drawText(t, x * scale, y * scale, p)
}

/** Paints [block] into an offscreen 1080×1440 ImageBitmap and returns it
 *  as an Android Bitmap. */
private fun render(
    icons: Map<String, Painter>,
    block: (DrawScope, Map<String, Painter>) -> Unit,
): Bitmap {
    // Density(1f) makes dp and px equal inside the scope, so every size used in the block is a raw
    // bitmap pixel.
    val bmp = ImageBitmap(1080, 1440)
    val scope = CanvasDrawScope()
    scope.draw(
        Density(1f),
        LayoutDirection.Ltr,
        Canvas(bmp),
        Size(1080f, 1440f),
    ) {
        // The block receives this scope as its DrawScope, and the same icon painters are passed on
        // unchanged.
        block(this, icons)
    }
    return bmp.asAndroidBitmap()
}

/** Start (S) / finish (F) markers plus the floating labels.
 *  `at` maps a track coordinate to output coordinates; labels that would
 *  land too close to a marker or an earlier label are skipped. */
private fun marks(
    scope: DrawScope,
    d: DiaryData, at: (Offset) -> Offset, dark: Boolean,
) {
    // Labels and the S/F glyphs are drawn on the native canvas with Android Paint objects, while
    // the marker circles use DrawScope calls.
    val nc = scope.drawContext.canvas.nativeCanvas
    // boxes holds output-px positions that are already occupied; the start and end points are
    // added first so labels keep clear of both markers.
    val boxes = mutableListOf<Offset>()
    d.startPt?.let { boxes.add(at(it)) }
    d.endPt?.let { boxes.add(at(it)) }

    // Label sizes here are output px, not design px: 22.5 px is 7.5 design px.
    val lab = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22.5f
        typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        color = if (dark) 0xE6FFFFFF.toInt() else 0xFF26231F.toInt()
    }
    // The halo copies the label paint and strokes it in the background colour; drawing it before
    // the fill gives each label an outline against the track lines.
    val halo = Paint(lab).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4.8f
        strokeJoin = Paint.Join.ROUND
        color = if (dark) 0xBF071A33.toInt() else 0xFFF4F1EA.toInt()
    }
    for ((pt, label) in d.labels) {
        val p = at(pt)
        // A label is dropped when its anchor is within 66 px (22 design px) of any occupied point,
        // and each kept label becomes an occupied point, so the order of d.labels decides which of
        // two nearby labels is kept.
        if (boxes.any { hypot(it.x - p.x, it.y - p.y) < 66f }) continue
        boxes.add(p)
        val tx = p.x + 15f
        // ascent is negative and descent positive, so subtracting their mean moves the baseline
        // down until the glyphs are vertically centred on the point; the text starts 15 px to its
        // right.
        val ty = p.y - ((lab.ascent() + lab.descent()) / 2f)
        nc.drawText(label, tx, ty, halo)
        nc.drawText(label, tx, ty, lab)
    }

    // When Lang.en is true the Latin letters are drawn; otherwise the Chinese glyphs are used.
    val en = Lang.en
    // One paint serves both markers, and its colour is set just before each drawText because the
    // start and finish markers use different text colours.
    val mk = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 21f
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
    d.startPt?.let {
        val p = at(it)
        // The start marker is a background-coloured disc with a red ring, radius 19.5 px.
        scope.drawCircle(
            color = if (dark) Color.White else Color(0xFFF4F1EA),
            radius = 19.5f, center = p,
        )
        scope.drawCircle(
            color = Color(0xFFCC291F),
            radius = 19.5f, center = p,
            style = Stroke(width = 4.2f),
        )
        mk.color = 0xFFCC291F.toInt()
        nc.drawText(if (en) "S" else "起",
            p.x, p.y - (mk.ascent() + mk.descent()) / 2f, mk)
    }
    d.endPt?.let {
        val p = at(it)
        // The finish marker inverts this: a solid red disc with white text.
        scope.drawCircle(
            color = Color(0xFFCC291F), radius = 19.5f, center = p,
        )
        mk.color = Color.White.toArgb()
        nc.drawText(if (en) "F" else "终",
            p.x, p.y - (mk.ascent() + mk.descent()) / 2f, mk)
    }
}

/** Draws the light “ink” card onto [scope]. */
private fun inkCard(
    scope: DrawScope,
    d: DiaryData, mountain: ImageBitmap, attribution: String,
) {
    // Layers are painted back to front: paper, mountain image, track lines, markers and labels,
    // elevation profile, then title, seal and metrics, so each later layer sits on top.
    val paper = Color(0xFFF4F1EA)
    val ink = Color(0xFF1F1F21)
    scope.drawRect(color = paper)
    // The mountain image is drawn into a 1080 px square starting 120 px down, whatever its own
    // size.
    scope.drawImage(
        mountain, dstOffset = IntOffset(0, 120), dstSize = IntSize(1080, 1080))

    // Track coordinates span -0.1..1.1; map them into a [side]-wide square
    // starting [top] design px down.
    val side = 360f
    // at uses the enclosing side and top. Example: the point (0.5, -0.1) maps to x = 0.6/1.2·360 =
    // 180 design px = 540 px and y = 40 design px = 120 px; y = 1.1 reaches 400 design px.
    val top = 40f
    fun at(p: Offset): Offset = Offset(
        ((p.x - -0.1) / 1.2000000000000002 * side).toFloat() * scale,
        (top + (p.y - -0.1) / 1.2000000000000002 * side).toFloat() * scale,
    )
    for (line in d.lines) {
        // A single point can't form a path, so lines with zero or one point are skipped.
        if (line.pts.size <= 1) continue
        val path = Path().apply {
            for ((i, pt) in line.pts.withIndex()) {
                val q = at(pt)
                if (i == 0) moveTo(q.x, q.y) else lineTo(q.x, q.y)
            }
        }
        // Runs are solid red, 7.2 px wide with round caps and joins; other lines are thin 2.4 px
        // ink at 45% alpha with a 6/7.5 px dash.
        if (line.run) scope.drawPath(
            path, color = Color(0xFFCC291F),
            style = Stroke(
                width = 2.4f * 3f,
                cap = StrokeCap.Round, join = StrokeJoin.Round,
            ),
        ) else scope.drawPath(
            path, color = ink.copy(alpha = 0.45f),
            style = Stroke(
                width = 2.4f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 7.5f)),
            ),
        )
    }
    // Markers are drawn after all lines so they sit on top; passing at as a function reference
    // makes marks use this card's mapping.
    marks(scope, d, ::at, dark = false)

    // elevation profile
    for (i in 1 until d.profile.size) {
        // Each segment takes its style from its end point, and a true third value gives a darker,
        // thicker stroke. first and second are fractions placed into a 316×30 design-px strip
        // starting at (22, 404).
        val a = d.profile[i - 1]; val b = d.profile[i]
        scope.drawLine(
            color = ink.copy(alpha = if (b.third) 0.9f else 0.3f),
            start = Offset(
                (22f + a.first * 316f) * scale,
                (404f + a.second * 30f) * scale),
            end = Offset(
                (22f + b.first * 316f) * scale,
                (404f + b.second * 30f) * scale),
            strokeWidth = (if (b.third) 1.6f else 0.8f) * scale,
            cap = StrokeCap.Round,
        )
    }
    // Builds a new serif paint on every call, so a shrink inside text never carries over to
    // another label; z is in design px.
    val labelAt = { z: Float, bold: Boolean -> Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = z * scale
        color = ink.toArgb()
        typeface = Typeface.create(Typeface.SERIF,
            if (bold) Typeface.BOLD else Typeface.NORMAL)
    } }
    // A blank resort name falls back to a fixed day label; the title shrinks to fit 260 design px.
    text(scope, d.resort.ifBlank { L("滑雪日", "Ski day") },
        x = 22f, y = 40f, p = labelAt(22f, true), maxW = 260f)
    text(scope, d.dateText,
        x = 22f, y = 56f,
        p = labelAt(11f, false).apply { alpha = 180 })
    // seal stamp in the top-right corner
    scope.drawImage(
        SealStamp.bitmap(102, 168).asImageBitmap(),
        dstOffset = IntOffset(900, 24), dstSize = IntSize(123, 195))

    // Value and label pairs are drawn in four columns centred 90 design px apart, at x 45, 135,
    // 225 and 315.
    val metrics = listOf(
        "${d.runs}" to L("趟", "runs"),
        "%.1f".format(d.km) to L("公里", "km"),
        "${d.vertical.toInt()}" to L("米落差", "m vert"),
        "${d.vmaxKmh.toInt()}" to L("km/h 最高", "km/h top"),
    )
    metrics.forEachIndexed { i, (v, l) ->
        text(scope, v, x = 45f + i * 90f, y = 462f,
            p = labelAt(18f, true).apply { textAlign = Paint.Align.CENTER })
        text(scope, l, x = 45f + i * 90f, y = 474f,
            p = labelAt(9.5f, false).apply {
                textAlign = Paint.Align.CENTER; alpha = 180
            })
    }
    // The 16.5 size of ap is in output px, and the lines are never shrunk because no maxW is
    // passed.
    if (attribution.isNotBlank()) {
        val ap = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 16.5f
            color = ink.copy(alpha = 0.45f).toArgb()
            textAlign = Paint.Align.RIGHT
        }
        // right-aligned, wrapped, bottom line anchored at y = 396
        val lines = wrapLines(attribution, ap, 990f)
        // Lines are placed bottom-up: with three lines, i = 0 sits at 396 − 2·7 = 382 design px, i
        // = 1 at 389 and the last at 396.
        lines.forEachIndexed { i, line ->
            text(scope, line, x = 348f, y = 396f - (lines.size - 1 - i) * 7f,
                 p = ap)
        }
    }
}

/** Paints one medal (ribbon, optional burst rays, disc and centre mark).
 *  Coordinates are in design pixels. */
private fun medal(
    scope: DrawScope,
    m: Medal, cx: Float, top: Float, s: Float, icons: Map<String, Painter>,
) {
    // x, y and w are in output px; rh is the ribbon width (0.62 w) and rt its height (0.5 w), both
    // measured from the ribbon's top edge.
    val x = cx * scale; val y = top * scale
    val w = s * scale; val rh = w * 0.62f; val rt = w * 0.5f
    val left = x - rh / 2f
    // Ribbon clipped to a trapezoid, one vertical stripe per ribbon colour.
    val clipPath = Path().apply {
        // The trapezoid is rh wide at the top and narrows to the middle 60% (0.2 rh to 0.8 rh) at
        // the bottom.
        moveTo(left, y); lineTo(left + rh, y)
        lineTo(0.8f * rh + left, y + rt); lineTo(rh * 0.2f + left, y + rt)
        close()
    }
    val dc = scope.drawContext
    // Clipping is wrapped in save and restore, and the drawing size is saved and put back as well,
    // so the scope is left exactly as it was for the drawing that follows.
    val saved = dc.size
    dc.canvas.save()
    try {
        dc.transform.clipPath(clipPath, ClipOp.Intersect)
        val n = m.ribbon.size
        // Each stripe is rh / n wide, one per ribbon colour, and is drawn 1 px wider than its slot
        // so it overlaps its right neighbour.
        val sg = rh / n
        for (i in 0 until n) {
            scope.drawRect(
                color = m.ribbon[i],
                topLeft = Offset(i * sg + left, y),
                size = Size(1f + sg, rt),
            )
        }
    } finally {
        dc.canvas.restore()
        dc.size = saved
    }
    // The outline is drawn after the clip is restored, so it traces the full trapezoid edge.
    scope.drawPath(clipPath, color = Color.Black.copy(alpha = 0.15f),
        style = Stroke(width = 2f))

    val r = w / 2f
    val discOverlap = 0.06f
    // The disc centre sits one radius below the ribbon bottom, less an overlap of 0.06 w, so the
    // disc covers the ribbon's lower edge. Total height is 0.5 w + w − 0.06 w = 1.44 w, which
    // matches medalH.
    val mc = Offset(x, y + rt - w * discOverlap + r)
    // Burst rays (gold).
    if (m.tier == MedalTier.SPECIAL || m.burst) {
        // Eight bars rotated in 22.5° steps cover 0° to 157.5°. Each bar reaches 1.22 r on both
        // sides of the centre, so their ends give sixteen rays spread evenly round the disc, drawn
        // before the disc so that only the tips show.
        for (i in 0 until 8) {
            val a = i * 22.5f
            val dc2 = scope.drawContext
            val saved2 = dc2.size
            dc2.canvas.save()
            try {
                // Rotation is about the disc centre mc, so every bar stays centred on the disc.
                dc2.transform.rotate(a, mc)
                scope.drawRoundRect(
                    brush = Brush.verticalGradient(
                        MedalTier.GOLD.metal,
                        startY = mc.y - 1.22f * r,
                        endY = mc.y + 1.22f * r,
                    ),
                    topLeft = Offset(mc.x - r * 0.2f, mc.y - 1.22f * r),
                    size = Size(0.4f * r, 2.44f * r),
                    cornerRadius = CornerRadius(0.08f * r),
                )
            } finally {
                dc2.canvas.restore()
                dc2.size = saved2
            }
        }
    }
    // Medal disc + rings.
    scope.drawCircle(
        brush = Brush.linearGradient(
            m.tier.metal, start = Offset(mc.x - r, mc.y - r), end = Offset(mc.x + r, mc.y + r)),
        radius = r, center = mc,
    )
    // A dark ring just inside the edge and a lighter inner ring at 0.82 r form the disc's rim.
    scope.drawCircle(
        color = Color.Black.copy(alpha = 0.18f),
        radius = r - 0.03f * r, center = mc,
        style = Stroke(width = r * 0.06f),
    )
    scope.drawCircle(
        color = Color.White.copy(alpha = 0.55f),
        radius = r * 0.82f, center = mc, style = Stroke(width = r * 0.04f),
    )
    // Center mark: short text if the medal has one, otherwise its icon.
    val tint = Color.Black.copy(alpha = 0.55f)
    val center = m.center
    if (center != null) {
        // Longer centre text gets a smaller size, 0.17 s instead of 0.27 s; with s = 40 that is
        // 6.8 or 10.8 design px before textPaint applies scale.
        val dMult = if (center.length > 3) 0.17f else 0.27f
        val paint = textPaint(dMult * s, tint, 900, Paint.Align.CENTER)
        // The baseline is lowered by 0.36 of the text size so the glyphs sit roughly centred on
        // the disc.
        scope.drawContext.canvas.nativeCanvas.drawText(
            center, mc.x, mc.y + paint.textSize * 0.36f, paint,
        )
    } else {
        // When the icon key has no painter, the centre is left empty.
        val painter = icons[m.icon]
        if (painter != null) {
            // Painter.draw paints at the origin, so the canvas is shifted to the icon's top-left
            // corner and shifted back in finally, which leaves later draws unshifted even if
            // drawing throws.
            val iconSize = w * 0.36f
            val tx = mc.x - iconSize / 2f
            val ty = mc.y - iconSize / 2f
            val dcp = scope.drawContext
            dcp.transform.translate(tx, ty)
            try {
                with(painter) { scope.draw(
                    Size(iconSize, iconSize),
                    colorFilter = ColorFilter.tint(tint),
                ) }
            } finally {
                dcp.transform.translate(-tx, -ty)
            }
        }
    }
}

/** Draws the dark cover card. */
private fun cover(
    scope: DrawScope,
    d: DiaryData, icons: Map<String, Painter>,
) {
    // The radial gradient is centred at 70% of the width on the top edge with a 1440 px radius, so
    // it spans the whole card.
    scope.drawRect(
        brush = Brush.radialGradient(
            listOf(Color(0xFF2B6CB0), Color(0xFF0B2545), Color(0xFF071A33)),
            center = Offset(scope.size.width * 0.7f, 0f), radius = 1440f,
        ),
    )

    // Track square: [s] design px wide, centred horizontally, [by] px down.
    val s = minOf(300f, 196f)
    // s is 196, so ox = (300 − 196)/2 + 30 = 82: the unit square maps to 82..278 design px across
    // and 112..308 down, that is 246..834 by 336..924 px.
    val ox = (300f - s) / 2 + 30f
    val by = 112f
    fun at(p: Offset): Offset =
        Offset((ox + p.x * s) * scale, (by + p.y * s) * scale)
    // faint piste mesh, clipped to the map area.
    if (d.pistes.isNotEmpty()) {
        // The clip is the map area widened by 14 design px on each side and 10 above and below, so
        // piste lines that run outside the unit square are cut off there.
        val pLeft = (30f - 14f) * scale; val pTop = (112f - 10f) * scale
        val pR = (330f + 14f) * scale; val pBot = (308f + 10f) * scale
        val dc = scope.drawContext
        val saved = dc.size
        dc.canvas.save()
        try {
            dc.transform.clipRect(pLeft, pTop, pR, pBot, ClipOp.Intersect)
            for ((dashed, pts) in d.pistes) {
                val path = Path().apply {
                    for ((i, pt) in pts.withIndex()) {
                        val q = at(pt)
                        if (i == 0) moveTo(q.x, q.y) else lineTo(q.x, q.y)
                    }
                }
                // Dashed pistes are thinner but slightly brighter than solid ones.
                scope.drawPath(
                    path,
                    color = Color.White.copy(alpha = if (dashed) 0.22f else 0.16f),
                    style = Stroke(
                        width = (if (dashed) 0.9f else 1.6f) * scale,
                        cap = StrokeCap.Round, join = StrokeJoin.Round,
                        pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(
                            6f, 9f)) else null,
                    ),
                )
            }
        } finally { dc.canvas.restore(); dc.size = saved }
    }
    // lifts (not runs), dashed.
    for (ln in d.lines) {
        // Non-run lines are drawn before the runs so the speed-coloured runs paint over them.
        if (ln.pts.size <= 1 || ln.run) continue
        val path = Path().apply {
            for ((i, pt) in ln.pts.withIndex()) {
                val q = at(pt)
                if (i == 0) moveTo(q.x, q.y) else lineTo(q.x, q.y)
            }
        }
        scope.drawPath(
            path, color = Color.White.copy(alpha = 0.40f),
            style = Stroke(
                width = 1.2f * scale,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(9f, 12f)),
            ),
        )
    }
    // runs, coloured by speed per segment.
    for (ln in d.lines) {
        if (ln.pts.size <= 1 || !ln.run) continue
        // Each segment gets its own colour from the mean of its two end speeds, passed with
        // d.spdLo and d.spdHi; spd needs an entry for every point of the line.
        for (i in 1 until ln.pts.size) {
            val col = SpeedPalette.color(
                (ln.spd[i - 1] + ln.spd[i]) / 2, d.spdLo, d.spdHi)
            scope.drawLine(
                color = col,
                start = at(ln.pts[i - 1]),
                end = at(ln.pts[i]),
                strokeWidth = 8.4f,
                cap = StrokeCap.Round,
            )
        }
    }
    // dark = true switches the markers and labels to the colours used on the blue background.
    marks(scope, d, ::at, dark = true)

    // elevation profile.
    for (i in 1 until d.profile.size) {
        // The same style rule as on the ink card, but in a 300×46 design-px strip starting at (30,
        // 318), just under the map clip.
        val a = d.profile[i - 1]; val b = d.profile[i]
        scope.drawLine(
            color = Color.White.copy(alpha = if (b.third) 0.95f else 0.35f),
            start = Offset(
                (a.first * 300f + 30f) * scale,
                (a.second * 46f + 318f) * scale),
            end = Offset(
                (b.first * 300f + 30f) * scale,
                (318f + b.second * 46f) * scale),
            strokeWidth = (if (b.third) 1.8f else 0.9f) * scale,
            cap = StrokeCap.Round,
        )
    }

    // badge pill
    val badgeText = L("❄ 雪迹传说 · 滑雪日记", "❄ Snowprint · Ski diary")
    // The rounded rectangle is given in output px, while the text uses design coordinates (32,
    // 37), that is output (96, 111); the pill's width is the measured badge text plus 60 px.
    val pill = textPaint(11f, Color.White, 600)
    scope.drawRoundRect(
        color = Color.White.copy(alpha = 0.16f),
        topLeft = Offset(66f, 66f), size = Size(pill.measureText(badgeText) + 60f, 66f),
        cornerRadius = CornerRadius(33f),
    )
    text(scope, badgeText, 32f, 37f, pill)

    // With a positive dayAtResort a day count is appended to the title. The title may take 316
    // design px, or 220 when medals are shown at the top right.
    val footer = d.resort.ifBlank { L("滑雪日", "Ski day") }
    text(scope,
        if (d.dayAtResort > 0)
            L("$footer · 第 ${d.dayAtResort} 天", "$footer · Day ${d.dayAtResort}")
        else footer,
        x = 22f, y = 80f,
        p = textPaint(28f, Color.White, 900), maxW = if (d.today.isEmpty()) 316f else 220f)
    text(scope, d.dateText,
        x = 22f, y = 102f,
        p = textPaint(12.5f, Color.White.copy(alpha = 0.85f)), maxW = 316f)

    // At most two of today's medals are drawn, centred at x 318 and 270 design px and 40 design px
    // wide.
    d.today.take(2).forEachIndexed { i, mm ->
        medal(scope, mm, 318 - i * 48f, 18f, 40f, icons)
    }

    // metrics bar
    scope.drawRoundRect(
        color = Color.White.copy(alpha = 0.12f),
        topLeft = Offset(66f, 1098f), size = Size(948f, 186f),
        cornerRadius = CornerRadius(48f),
    )
    // Four columns with centre x = 22 + (2i + 1)·39.5, that is 61.5, 140.5, 219.5 and 298.5 design
    // px, splitting 22..338 into 79-px slots; values shrink to fit 76.
    val labels = listOf(
        "${d.vertical.toInt()}" to L("落差 米", "vert m"),
        "${d.runs}" to L("滑行 趟", "runs"),
        "${d.vmaxKmh.toInt()}" to L("最高 km/h", "top km/h"),
        "%.0f".format(d.km) to L("距离 公里", "km"),
    )
    labels.forEachIndexed { i, (v, l) ->
        val x = 22 + (i * 2 + 1) * 39.5f
        text(scope, v, x = x, y = 395f,
            p = textPaint(20f, Color.White, 900, Paint.Align.CENTER), maxW = 76f)
        text(scope, l, x = x, y = 414f,
            p = textPaint(10.5f, Color.White.copy(alpha = 0.8f), align = Paint.Align.CENTER))
    }
    text(scope, "Snowprint Legend · snowprint.example",
        x = 22f, y = 458f,
        p = textPaint(11f, Color.White.copy(alpha = 0.85f)))
    // The invite code is drawn only when it is not blank, right-aligned to x 338 opposite the left
    // footer.
    if (d.code.isNotBlank()) {
        text(scope,
            L("邀请码 ${d.code}", "Invite code ${d.code}"),
            x = 338f, y = 458f,
            p = textPaint(11f, Color.White.copy(alpha = 0.85f), align = Paint.Align.RIGHT))
    }
}

/** Draws the medals (“honor wall”) card. */
private fun medalsCard(
    scope: DrawScope,
    d: DiaryData, icons: Map<String, Painter>,
) {
    // Layout from top to bottom: heading and summary text, a large row and an optional small row
    // of medals, a white panel with day stats and the next goal, then the footer.
    scope.drawRect(
        brush = Brush.verticalGradient(
            listOf(Color(0xFFFFF7ED), Color(0xFFFEF3C7), Color(0xFFFDE68A)),
        ),
    )
    // Paint.letterSpacing is in ems, so 0.2 spreads out the capital heading.
    val head = textPaint(12f, Color(0xFFB45309), 700).apply { letterSpacing = 0.2f }
    text(scope, "MY HONOR WALL", 22f, 36f, head)
    val zh: String
    val en: String
    // With no medals today the heading is generic; otherwise it counts them, and the English form
    // adds an s for any count other than one.
    if (d.today.isEmpty()) {
        zh = "我的荣誉墙"
        en = "My honor wall"
    } else {
        zh = "今天点亮 ${d.today.size} 枚勋章 \ud83c\udf89"
        en = "${d.today.size} new medal" + (if (d.today.size == 1) "" else "s") + " today \ud83c\udf89"
    }
    text(scope, L(zh, en), 22f, 70f,
        textPaint(24f, Color(0xFF1F2937), 900), maxW = 316f)
    text(scope,
        L("雪季第 ${d.seasonDays} 天 · 去过 ${d.resorts} 座雪场 · ${d.countries} 个国家/地区",
            "Day ${d.seasonDays} of the season · ${d.resorts} resorts · ${d.countries} countries"),
        22f, 92f, textPaint(12.5f, Color(0xFF6B7280)), maxW = 316f)

    // Today's medals if any, otherwise the top ones: two large, up to three small.
    val shown = if (d.today.isEmpty()) d.top else d.today
    val first = shown.take(2)
    val rest = shown.drop(2).take(3)
    val rowPaint = textPaint(12f, Color(0xFF374151), 700, Paint.Align.CENTER)

    /** One evenly spaced row of medals with their titles underneath. */
    fun row(items: List<Medal>, top: Float, s: Float, fs: Float) {
        // Medals are centred in n equal slots, with cx = (2i + 1)·360 / 2n, so two items sit at 90
        // and 270 and three at 60, 180 and 300.
        items.forEachIndexed { i, m ->
            val cx = (i * 2 + 1) * 360f / (items.size * 2)
            medal(scope, m, cx, top, s, icons)
            // The title baseline is the medal's full height plus the font size plus 2 below the
            // row top; in the first row that is 108 + 89.28 + 12 + 2 = 211.28 design px.
            val y = top + medalH(s) + fs + 2
            // Each title gets its own copy of rowPaint because text may shrink it. 3·fs converts
            // design px to output px by hand, and the width limit is the slot width less 10.
            val p = Paint(rowPaint).apply { textSize = 3f * fs }
            text(scope, m.title, cx, y, p, 360f / items.size - 10)
        }
    }
    row(first, 108f, 62f, 12f)
    if (rest.isNotEmpty()) {
        // The second row starts 26 design px below the first row's medals: 108 + 89.28 + 26 =
        // 223.28.
        row(rest, medalH(62f) + 108f + 26, 46f, 11f)
    }

    // The white panel is placed in output px and spans design 22..338 by 362..426; it holds the
    // stats line and the next-goal line.
    scope.drawRoundRect(
        color = Color.White,
        topLeft = Offset(66f, 1086f), size = Size(948f, 192f),
        cornerRadius = CornerRadius(42f),
    )
    val body = textPaint(12f, Color(0xFF374151))
    text(scope,
        L("${d.runs} 趟，落差 ${d.vertical.toInt()} 米，最高 ${d.vmaxKmh.toInt()} km/h \u26f7\ufe0f",
            "${d.runs} runs, ${d.vertical.toInt()} m vertical, top ${d.vmaxKmh.toInt()} km/h \u26f7\ufe0f"),
        34f, 388f, body, maxW = 292f)
    val next = d.next
    if (next != null) {
        val progressText = next.progressText
        // The next-goal line is drawn only when there is a next medal that has progress text.
        if (progressText != null) {
            text(scope,
                L("下一个目标：${next.title}（$progressText）",
                    "Next goal: ${next.title} ($progressText)"),
                34f, 410f, Paint(body), maxW = 292f)
        }
    }
    val foot = textPaint(11f, Color(0xFF92400E))
    text(scope, L("雪迹传说 Snowprint Legend", "Snowprint Legend"), 22f, 458f, foot)
    if (d.code.isNotBlank()) {
        text(scope, L("邀请码 ${d.code}", "Invite code ${d.code}"), 338f, 458f,
            Paint(foot).apply { textAlign = Paint.Align.RIGHT })
    }
}

/**
 * LaunchedEffect fills data, caption and images once for each epochDay and access flag. The column
 * then shows a locked pitch, a failure note, a spinner, or the previews and actions, depending on
 * allowed, failed and images.
 */
@Composable
fun DiaryScreen(nav: NavController, epochDay: Long) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on epochDay, the date is recomputed only when the day changes.
    val date = remember(epochDay) { LocalDate.ofEpochDay(epochDay) }
    // Painters are built on each composition from iconOf, and the map keys are the names that
    // medal looks up through m.icon.
    val icons = listOf(
        "snow", "calendar", "down", "sun", "bolt", "map", "globe",
        "route", "star", "trophy", "mega", "mountain",
    ).associateWith { rememberVectorPainter(iconOf(it)) }
    var data by remember { mutableStateOf<DiaryData?>(null) }
    var images by remember { mutableStateOf<List<Bitmap>>(emptyList()) }
    var caption by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    var inkBig by remember { mutableStateOf<Bitmap?>(null) }
    var attribution by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The access flag is read directly, not remembered; the effect below is keyed on it, so a
    // change restarts loading.
    val allowed = Api.hasDiaryPack
    // null: no overlay editor; false/true: editor open for photo/video
    var overlay by remember { mutableStateOf<Boolean?>(null) }

    LaunchedEffect(epochDay, allowed) {
        // Without access nothing is loaded, and the locked pitch is shown instead.
        if (!allowed) return@LaunchedEffect
        val d = DiaryData.make(ctx, date)
        // A null DiaryData sets failed, which switches the UI to the not-enough-data message.
        if (d == null) {
            failed = true
            return@LaunchedEffect
        }
        data = d
        caption = d.caption
        // Both ratios are rendered and null results dropped; until this assignment images is empty
        // and the spinner shows.
        val tall = DiaryShare.render(ctx, date, DiaryShare.Ratio.TALL)
        val square = DiaryShare.render(ctx, date, DiaryShare.Ratio.SQUARE)
        images = listOfNotNull(tall, square)
    }

    Scaffold(topBar = { BackTopBar(L("小红书日记包", "Ski diary pack"), nav) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad)
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (!allowed) {
                Icon(
                    Icons.Filled.Lock, null,
                    Modifier.size(44.dp).padding(top = 8.dp),
                    tint = MaterialTheme.colorScheme.secondary,
                )
                Text(
                    L("小红书日记包是体验官和推荐官的特权",
                        "The ski diary pack is for Insiders and Ambassadors"),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    L("滑完一天点一下，就生成好看的 3:4 竖图和一段文案，保存到相册，打开小红书直接发。\n\n邀请 5 位雪友就能成为推荐官，马上解锁。",
                        "Finish your day, tap once, and get 3:4 images plus a caption ready to post.\n\nInvite 5 friends to become an Ambassador and unlock it."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                // The locked view links to the referral and beta routes.
                Button(
                    onClick = { nav.navigate("referral") },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                ) { Text(L("邀请雪友", "Invite friends")) }
                OutlinedButton(
                    onClick = { nav.navigate("beta") },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(L("了解体验官", "About Insiders")) }
            } else if (failed) {
                Text(L("这一天没有足够的轨迹数据", "Not enough track data for this day"))
            } else if (images.isEmpty()) {
                CircularProgressIndicator(Modifier.padding(top = 60.dp))
                Text(L("正在生成…", "Generating…"))
            } else {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The first image is previewed 240 dp wide at 9:16 (0.5625) and any later one
                    // 200 dp square, matching the TALL-then-SQUARE order.
                    images.forEachIndexed { i, bmp ->
                        Image(
                            bmp.asImageBitmap(), null,
                            Modifier.width((if (i == 0) 240 else 200).dp)
                                .aspectRatio(if (i == 0) 0.5625f else 1f)
                                .clip(RoundedCornerShape(12.dp)),
                        )
                    }
                }
                Text(
                    L("左：9:16 竖版（朋友圈/微信）\u3000右：1:1 方版", "Left: 9:16 · Right: 1:1"),
                    style = MaterialTheme.typography.labelSmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Button(
                        onClick = {
                            scope.launch {
                                // Images are rendered again when the button is clicked rather than
                                // taken from images, then save runs on the IO dispatcher and its
                                // status text becomes msg.
                                val imgs = listOfNotNull(
                                    DiaryShare.render(ctx, date, DiaryShare.Ratio.TALL),
                                    DiaryShare.render(ctx, date, DiaryShare.Ratio.SQUARE),
                                )
                                msg = withContext(Dispatchers.IO) {
                                    save(ctx, imgs, date.toString())
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(L("保存到相册", "Save to Photos")) }
                    // Copies the caption as it currently stands in the text field, including any
                    // edits.
                    OutlinedButton(
                        onClick = {
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("caption", caption))
                            msg = L("文案已复制，打开小红书粘贴即可", "Caption copied")
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text(L("复制文案", "Copy caption")) }
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Share also renders both ratios again and sends the edited caption
                            // with them.
                            val imgs = listOfNotNull(
                                DiaryShare.render(ctx, date, DiaryShare.Ratio.TALL),
                                DiaryShare.render(ctx, date, DiaryShare.Ratio.SQUARE),
                            )
                            share(ctx, imgs, caption)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(L("分享", "Share")) }
                msg?.let {
                    Text(it, color = MaterialTheme.colorScheme.secondary)
                }
                data?.let {
                    // Receives the loaded data together with the current inkBig and attribution
                    // values from this screen's state.
                    DiaryVideoSection(it, inkBig, attribution)
                }
                if (data != null) {
                    Column(
                        Modifier.fillMaxWidth()
                            .background(
                                MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(12.dp),
                            )
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            L("✨ 叠加到我的照片 / 视频", "✨ Overlay on my photos / videos"),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            L("把今天的雪道和彩色轨迹做成透明小仪表盘，贴到你自己拍的滑雪照片或视频上，可以拖动、拖四个角缩放。",
                                "Turn today's pistes and speed-coloured track into a small transparent dashboard on your own photo or video. Drag it, or drag a corner to resize."),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // false opens the overlay editor for a photo, and the Video button
                            // passes true.
                            Button(
                                onClick = { overlay = false },
                                modifier = Modifier.weight(1f),
                            ) { Text(L("照片", "Photo")) }
                            Button(
                                onClick = { overlay = true },
                                modifier = Modifier.weight(1f),
                            ) { Text(L("视频", "Video")) }
                        }
                    }
                }
                // Copies into locals so the delegated state values can be smart-cast; closing the
                // editor resets overlay to null.
                val ov = overlay
                val dd = data
                if (ov != null && dd != null) {
                    OverlayEditor(dd, ov) { overlay = null }
                }
                // This field edits the same caption state that Copy and Share read.
                OutlinedTextField(
                    value = caption,
                    onValueChange = { caption = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(L("文案", "Caption")) },
                    minLines = 6,
                )
            }
        }
    }
}

/** Writes [images] as JPEGs to Pictures/Snowprint via MediaStore and
 *  returns a user-facing status message. */
private fun save(ctx: Context, images: List<Bitmap>, key: String): String {
    // MediaStore's RELATIVE_PATH column exists only from API 29, so older versions get a pointer
    // to Share instead of a save attempt.
    if (Build.VERSION.SDK_INT < 29) {
        return L("这台手机的系统较老，请点「分享」，再选「保存到相册」",
            "On this Android version, use Share to save the images")
    }
    var saved = 0
    // Each image runs in its own runCatching, so one failing insert or write doesn't stop the
    // others.
    images.forEachIndexed { i, bmp ->
        runCatching {
            val values = ContentValues().apply {
                // The name combines the key, a 1-based index and the current milliseconds modulo
                // 100000, so saving the same day twice usually gives distinct names.
                put(MediaStore.MediaColumns.DISPLAY_NAME,
                    "snowprint_${key}_${i + 1}_${System.currentTimeMillis() % 100000}.jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Snowprint")
            }
            // A null insert result leaves this image's block early without counting it.
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return@runCatching
            ctx.contentResolver.openOutputStream(uri)?.use {
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, it)
            }
            // saved counts the images whose block reached this point without throwing.
            saved++
        }
    }
    // Any count above zero reports success with that count; zero means no image got through.
    return if (saved > 0) {
        L("已保存 $saved 张图片到相册（Pictures/Snowprint）",
            "Saved $saved images to Photos (Pictures/Snowprint)")
    } else {
        L("保存失败，请用「分享」", "Couldn\u2019t save; please use Share")
    }
}

/** Writes [images] to the cache and opens the system share sheet with
 *  them and [caption]. */
internal suspend fun share(ctx: Context, images: List<Bitmap>, caption: String) {
    // Files are written on the IO dispatcher. Their names depend only on the index, so each share
    // overwrites the previous export in cache/export.
    val uris = withContext(Dispatchers.IO) {
        val dir = File(ctx.cacheDir, "export")
        dir.mkdirs()
        images.mapIndexed { i, bmp ->
            val file = File(dir, "snowprint_diary_${i + 1}.jpg")
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            // The authority must match a FileProvider declared for this package whose paths cover
            // this directory, or getUriForFile throws.
            FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)
        }
    }
    // ACTION_SEND_MULTIPLE carries all URIs in EXTRA_STREAM and the caption in EXTRA_TEXT; the
    // read-grant flag lets the chosen app open the app-private files.
    val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        .putExtra(Intent.EXTRA_TEXT, caption)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // A failure to start the chooser is caught, so share returns without surfacing an error.
    runCatching {
        ctx.startActivity(Intent.createChooser(intent, L("分享日记包", "Share diary pack")))
    }
}

/** Height of a medal (ribbon + disc) of size [s]. */
private fun medalH(s: Float): Float = s * 1.44f
