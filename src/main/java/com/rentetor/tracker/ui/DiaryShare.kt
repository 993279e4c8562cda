/*
 * Renders one day's ski sessions as a shareable poster bitmap and can save it to the photo
 * gallery. render loads the day's sessions and points, then computes a padded, aspect-correct
 * lat/lon box. It draws either a cropped pano base map projected through its grid or, when that
 * fails, a cropped pack preview image with box-proportional projection. It then draws the
 * speed-coloured track, piste labels (fallback only), title and stats. The object's mutable pack
 * fields are written by loadPackBitmap and read later in the same render, so render clears
 * packSlug before choosing a base map.
 */
package com.rentetor.tracker.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.provider.MediaStore

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.PackMaps
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.data.lines
import com.rentetor.tracker.util.Days

import java.time.LocalDate
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.cos
import kotlin.math.max

/**
 * 轨迹日记分享图：把当天滑行轨迹渲染成一整张图。
 * 有 pano 底图就用底图投影画轨迹；否则回退到
 * 轨迹 bbox + PackStore 预览图 + 等比例投影。
 */
object DiaryShare {

    /**
     * Output canvas size in pixels; w and h also set the target aspect used to stretch the
     * geographic box and the pano fit rectangle.
     */
    enum class Ratio(val w: Int, val h: Int) { TALL(1080, 1920), SQUARE(1080, 1080) }

    /** 渲染当天轨迹分享图（多趟合一）。没轨迹或出错返回 null。 */
    suspend fun render(ctx: Context, date: LocalDate, ratio: Ratio): Bitmap? = try {
        // Any exception other than cancellation yields null, as do no sessions or fewer than two
        // points across all sessions.
        val db = SkiApp.db
        val dayStart = Days.startMs(date)
        // The window is dayStart plus 24 hours in milliseconds; points of every session that day
        // are merged into one list, so the track is drawn as one polyline across sessions.
        val sessions = db.sessions().between(dayStart, dayStart + 86_400_000L)
        if (sessions.isEmpty()) null else {
            val pts = db.points().forSessions(sessions.map { it.id })
            // Two points are the minimum for one line segment.
            if (pts.size < 2) null else {
                // 雪场名
                val resortName = sessions.firstNotNullOfOrNull { it.resortId }
                    ?.let { id -> db.resorts().all().firstOrNull { it.id == id } }
                    ?.name ?: ""
                // bbox + 留白，再按目标比例扩成等比例范围
                val minLat = pts.minOf { it.lat }; val maxLat = pts.maxOf { it.lat }
                val minLon = pts.minOf { it.lon }; val maxLon = pts.maxOf { it.lon }
                // Padding is 15% of each span plus a fixed 0.0004 degrees, so a near-stationary
                // track still gets a non-zero box.
                val padLat = (maxLat - minLat) * 0.15 + 0.0004; val padLon = (maxLon - minLon) * 0.15 + 0.0004
                var lat0 = minLat - padLat; var lat1 = maxLat + padLat
                var lon0 = minLon - padLon; var lon1 = maxLon + padLon
                run {
                    val clat = (lat1 + lat0) / 2; val clon = (lon1 + lon0) / 2
                    // Longitude degrees shrink by cos(latitude), so lon spans are multiplied by kx
                    // to compare them with lat spans in the same units.
                    val kx = cos(Math.toRadians(clat))
                    val tgt = ratio.h.toDouble() / ratio.w // 高/宽
                    // 经度跨度按纬度折算成同一尺度，取能装下两者的宽度
                    val span = max((lon1 - lon0) * kx, (lat1 - lat0) / tgt)
                    val halfLat = tgt * span / 2
                    lat0 = clat - halfLat; lat1 = clat + halfLat
                    val halfLon = span / kx / 2
                    lon0 = clon - halfLon; lon1 = clon + halfLon
                }
                // 底图：先清掉上次渲染记下的预览包，再按雪场名经 PackMaps 匹配
                packSlug = null
                // Failures in name lookup or pano loading are swallowed into null, which selects
                // the fallback path.
                val slug = runCatching { PackMaps.forName(ctx, resortName).slug }.getOrNull()
                val pano = slug?.let { runCatching { loadPano(ctx, it) }.getOrNull() }
                // 宽容判断：至少 90% 的点落在底图范围内才用底图。
                var usePano = false
                var fit: RectF? = null
                var proj: ((Double, Double) -> Pair<Float, Float>)? = null
                if (pano != null) {
                    val g = pano.grid
                    val valid = pts.count { it.lat in g.south..g.north && it.lon in g.west..g.east }
                    // Example: 100 points with 89 inside the grid bounds gives 0.89, so the pano
                    // is rejected.
                    usePano = (valid.toDouble() / pts.size) >= 0.9
                    if (usePano) {
                        val pop = pts.mapNotNull { g.project(it.lat, it.lon) }
                        if (pop.size >= 2) {
                            var l = pop.minOf { it[0] }; var r = pop.maxOf { it[0] }
                            var t = pop.minOf { it[1] }; var b = pop.maxOf { it[1] }
                            // Padding here is in grid projection units: 18% of each extent plus
                            // 60.
                            val pf = (r - l) * 0.18f + 60f; val pv = (b - t) * 0.18f + 60f
                            l -= pf; r += pf; t -= pv; b += pv
                            val want = ratio.w.toFloat() / ratio.h
                            val cur = (r - l) / (b - t)
                            // When the box is wider than the target it gains height, otherwise
                            // width. Example for SQUARE (want 1): 600 by 400 gives add 200, so t
                            // and b each move 100.
                            if (cur > want) { val add = (r - l) / want - (b - t); t -= add / 2; b += add / 2 }
                            else { val add = (b - t) * want - (r - l); l -= add / 2; r += add / 2 }
                            fit = RectF(l, t, r, b)
                            // Maps a point into canvas pixels through the fitted box; points the
                            // grid cannot project become NaN and their segments are skipped.
                            proj = { plat: Double, plon: Double ->
                                val xy = g.project(plat, plon)
                                if (xy == null) Pair(Float.NaN, Float.NaN)
                                else Pair((xy[0] - l) / (r - l) * ratio.w, (xy[1] - t) / (b - t) * ratio.h)
                            }
                        } else usePano = false
                    }
                }

                // ── 渲染 ────────────────────────────────────────────────
                val out = Bitmap.createBitmap(ratio.w, ratio.h, Bitmap.Config.ARGB_8888)
                val cv = Canvas(out)
                cv.drawColor(Color.parseColor("#0B1018"))
                // The map area spans the full canvas height; px uses this as the vertical scale.
                val splitY = ratio.h.toFloat()
                val a = RectF(0f, 0f, ratio.w.toFloat(), splitY)
                cv.save(); cv.clipRect(a)
                val mapBmp: Bitmap?
                val panoBmp = if (usePano && pano != null) pano.image else null
                val f = fit
                if (panoBmp != null && f != null) {
                    mapBmp = panoBmp
                    // fit is in 2400-wide grid units; a 1200-wide image gives scale 0.5.
                    val scale = mapBmp.width / 2400f // fit 以 2400 宽的底图坐标计
                    // The source rect is clamped to the image, and dr maps only the clamped part
                    // back into canvas space, so any part of fit beyond the image stays the
                    // background colour.
                    val sr = Rect(((f.left * scale).toInt()).coerceAtLeast(0),
                        ((f.top * scale).toInt()).coerceAtLeast(0),
                        ((f.right * scale).toInt()).coerceAtMost(mapBmp.width),
                        ((f.bottom * scale).toInt()).coerceAtMost(mapBmp.height))
                    val fl = f.left * scale; val ft = f.top * scale; val fw = f.width() * scale; val fh = f.height() * scale
                    val dr = RectF((sr.left - fl) / fw * a.width(), (sr.top - ft) / fh * a.height(),
                        (sr.right - fl) / fw * a.width(), (sr.bottom - ft) / fh * a.height())
                    // Tiny source regions (8 px or less on a side) are not drawn.
                    if (sr.width() > 8 && sr.height() > 8) cv.drawBitmap(mapBmp, sr, dr, Paint(Paint.FILTER_BITMAP_FLAG))
                } else {
                    // 兜底：PackStore 预览图 + 等比例 bbox 裁切
                    mapBmp = loadPackBitmap(ctx, resortName)
                    if (mapBmp != null) {
                        val w = mapBmp.width; val h = mapBmp.height
                        // Bounds come from the manifest loaded in loadPackBitmap; pixel positions
                        // use the decoded size, so the sample size does not affect the crop.
                        // Latitude is flipped because image y grows southward.
                        val lonSpan = packEast - packWest
                        val latSpan = packNorth - packSouth
                        val l = ((lon0 - packWest) / lonSpan * w).toFloat()
                        val r = ((lon1 - packWest) / lonSpan * w).toFloat()
                        val t = ((packNorth - lat1) / latSpan * h).toFloat()
                        val b = ((packNorth - lat0) / latSpan * h).toFloat()
                        val sr = Rect(l.toInt(), t.toInt(), r.toInt(), b.toInt())
                        if (sr.width() > 8 && sr.height() > 8) cv.drawBitmap(mapBmp, sr, a, Paint(Paint.FILTER_BITMAP_FLAG))
                    }
                }
                // 轨迹：沿速度渐变（蓝→洋红）
                val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
                    strokeWidth = if (ratio == Ratio.TALL) 8f else 7f; alpha = 150
                }
                // Floor of 1 avoids dividing by zero when all speeds are zero.
                val maxSp = pts.maxOf { it.speed }.coerceAtLeast(1f)
                for (i in 1 until pts.size) {
                    val a0 = px(proj, lon0, lon1, ratio, lat1, lat0, splitY, pts[i - 1].lat, pts[i - 1].lon)
                    val a1 = px(proj, lon0, lon1, ratio, lat1, lat0, splitY, pts[i].lat, pts[i].lon)
                    if (a0.first.isNaN() || a1.first.isNaN()) continue
                    // Each segment is coloured by its end point's speed: t 0 is blue, 1 is
                    // magenta.
                    val t = (pts[i].speed / maxSp).coerceIn(0f, 1f)
                    lp.color = lerpColor(Color.parseColor("#4C8DFF"), Color.parseColor("#FF4FD8"), t)
                    cv.drawLine(a0.first, a0.second, a1.first, a1.second, lp)
                }
                cv.restore()
                // 雪道标注（仅 PackStore 兜底分支）：最多 14 个，按道路长度取最长的；
                // 带底色圆角、沿道路方向旋转。
                try {
                    // Labels only appear on the fallback map, and only when loadPackBitmap
                    // recorded a slug during this render; any failure here leaves the poster
                    // without labels.
                    val ps = packSlug
                    val lns = if (!usePano && ps != null) PackStore.lines(ctx, ps) else null
                    if (lns != null) {
                        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create("sans-serif", 0); textSize = if (ratio == Ratio.TALL) 26f else 24f; textAlign = Paint.Align.CENTER; color = Color.parseColor("#2A3442") }
                        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F2FFFFFF") }
                        var touched = 0
                        // 按 lengthM 倒序取长的；角度夹到 ±75° 避免字倒过来。
                        for (ln in lns.pistes.sortedByDescending { it.lengthM }) {
                            if (touched >= 14) break
                            // A missing or out-of-range labelAt falls back to the middle vertex; 9
                            // points gives index 4.
                            val aAt = if (ln.labelAt < 0 || ln.labelAt >= ln.lats.size) ln.lats.size / 2 else ln.labelAt
                            val bPlat = ln.lats.getOrNull(aAt) ?: continue; val bPlon = ln.lons.getOrNull(aAt) ?: continue
                            // Anchors outside the poster box are skipped, so the 14-label cap
                            // counts only visible labels.
                            if (bPlat < lat0 || bPlat > lat1 || bPlon < lon0 || bPlon > lon1) continue
                            // Empty text and text over 18 characters are skipped.
                            val txt = ln.label.ifBlank { ln.name }; if (txt.isBlank() || txt.length > 18) continue
                            val bx = ((bPlon - lon0) / (lon1 - lon0) * ratio.w).toFloat()
                            val by = ((lat1 - bPlat) / (lat1 - lat0) * ratio.h).toFloat()
                            val ang = (ln.labelAngle ?: 0f).coerceIn(-75f, 75f)
                            // Clamping to ±75° keeps text from being drawn upside down.
                            cv.save(); cv.rotate(-ang, bx, by)  // Android rotate 正角度为顺时针；我们要逆时针=地理向上
                            val w = tp.measureText(txt) / 2
                            cv.drawRoundRect(bx - w - 5f, by - 22f, bx + w + 5f, by + 9f, 5f, 5f, bg)
                            cv.drawText(txt, bx, by, tp); cv.restore(); touched++
                        }
                    }
                } catch (_: Throwable) {}

                // 标题 + 数字
                val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                }
                val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#C9D6E4") }
                val name = resortName.ifBlank { "Ski day" }
                if (ratio == Ratio.TALL) {
                    // 顶部、底部各叠一层渐变，压住标题和数字
                    val topBand = LinearGradient(0f, 0f, 0f, 420f,
                        Color.parseColor("#E60B1018"), 0, Shader.TileMode.CLAMP)
                    // The top band fades from mostly opaque at y 0 to transparent at 420; the
                    // bottom band mirrors it so white text stays readable over the map.
                    cv.drawRect(0f, 0f, ratio.w.toFloat(), 420f, Paint().apply { shader = topBand })
                    val band = LinearGradient(0f, ratio.h - 420f, 0f, ratio.h.toFloat(),
                        0, Color.parseColor("#F20B1018"), Shader.TileMode.CLAMP)
                    cv.drawRect(0f, ratio.h - 420f, ratio.w.toFloat(), ratio.h.toFloat(), Paint().apply { shader = band })
                    tp.color = Color.WHITE; tp.textSize = 64f
                    cv.drawText(name, 72f, 128f, tp)
                    sub.textSize = 38f
                    cv.drawText(date.toString(), 72f, 190f, sub)
                    // 数据条：runs · vert · dist · max
                    val runs = sessions.sumOf { it.runCount }
                    val vert = sessions.sumOf { it.runVertical.toDouble() }
                    val dist = sessions.sumOf { it.runDistance.toDouble() }
                    val top = sessions.maxOf { it.maxSpeed }
                    var x = 72f
                    // Four columns start at x 72 and step 270 px, ending at 882; vertical is
                    // truncated to whole metres, distance is shown in km and top speed ×3.6
                    // converts m/s to km/h.
                    for ((v, label) in listOf(
                        runs.toString() to "趟 runs", "${vert.toInt()}m" to "落差 vert",
                        "%.1fkm".format(Locale.US, dist / 1000) to "距离 dist",
                        "%.0f".format(Locale.US, top * 3.6) to "最高 km/h"
                    )) {
                        tp.color = Color.WHITE; tp.textSize = 58f
                        cv.drawText(v, x, ratio.h - 200f, tp)
                        sub.textSize = 30f
                        cv.drawText(label, x, ratio.h - 150f, sub)
                        x += 270f
                    }
                    sub.textSize = 28f; sub.color = Color.parseColor("#5F7185")
                    cv.drawText("Snowprint Legend · poster.example", 72f, ratio.h - 60f, sub)
                } else {
                    val band = LinearGradient(0f, 0f, 0f, 360f,
                        Color.parseColor("#CC0B1018"), 0, Shader.TileMode.CLAMP)
                    cv.drawRect(0f, 0f, ratio.w.toFloat(), 360f, Paint().apply { shader = band })
                    tp.color = Color.WHITE; tp.textSize = 52f
                    cv.drawText(name, 56f, 110f, tp)
                    sub.textSize = 32f
                    cv.drawText(date.toString(), 56f, 160f, sub)
                }
                // Returned bitmap is owned by the caller.
                out
            }
        }
    } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }

    /** 世界 → 画布像素：有 pano 投影就用它，否则按 bbox 等比例投影 */
    private fun px(proj: ((Double, Double) -> Pair<Float, Float>)?, l0: Double, l1: Double,
                   ratio: Ratio, lat1: Double, lat0: Double, splitY: Float,
                   lat: Double, lon: Double): Pair<Float, Float> {
        // The proportional branch uses the same bbox mapping as the label anchors, with latitude
        // inverted so north is at the top.
        if (proj != null) return proj(lat, lon)
        return Pair(((lon - l0) / (l1 - l0) * ratio.w).toFloat(),
            ((lat1 - lat) / (lat1 - lat0) * splitY).toFloat())
    }

    // 兜底：PackStore 预览图（仅 pano 不可用时）
    private var packSlug: String? = null
    private var packWest = 0.0; private var packSouth = 0.0; private var packEast = 0.0; private var packNorth = 0.0
    /**
     * Returns null for a blank name, no pack image, no parent folder or no local manifest; the
     * slug is the image's parent folder name.
     */
    private suspend fun loadPackBitmap(ctx: Context, resortName: String): Bitmap? {
        if (resortName.isBlank()) return null
        val png = PackMaps.forName(ctx, resortName).png ?: return null
        val slug = png.parentFile?.name ?: return null
        val manifest = PackStore.localManifest(ctx, slug) ?: return null
        packSlug = slug
        packWest = manifest.west; packSouth = manifest.south; packEast = manifest.east; packNorth = manifest.north
        // Sample size 2 halves each dimension of the decoded image, cutting memory to about a
        // quarter.
        val opts = BitmapFactory.Options().apply { inSampleSize = 2 }
        return BitmapFactory.decodeFile(png.absolutePath, opts)
    }

    /**
     * Blends each ARGB channel linearly and truncates; t 0.5 between channel values 76 and 255
     * gives 165.
     */
    private fun lerpColor(a: Int, b: Int, t: Float): Int {
        val aa = Color.alpha(a); val ar = Color.red(a); val ag = Color.green(a); val ab = Color.blue(a)
        val ba = Color.alpha(b); val br = Color.red(b); val bg = Color.green(b); val bb = Color.blue(b)
        return Color.argb((aa + (ba - aa) * t).toInt(), (ar + (br - ar) * t).toInt(),
            (ag + (bg - ag) * t).toInt(), (ab + (bb - ab) * t).toInt())
    }

    /** 渲染并写入系统相册 Pictures/Snowprint/。失败返回 null。 */
    suspend fun savePoster(ctx: Context, date: LocalDate, ratio: Ratio): String? {
        // Returns null if rendering fails.
        val bmp = render(ctx, date, ratio) ?: return null
        // The file name encodes the aspect and the ISO date, e.g. 9x16 for TALL.
        val name = "snowprint_${if (ratio == Ratio.TALL) "9x16" else "1x1"}_$date.jpg"
        val res = saveImageToGallery(ctx, bmp, name)
        // Recycled after the save attempt, which is possible because savePoster owns the bitmap it
        // rendered.
        bmp.recycle()
        return res
    }

    /**
     * Returns a status message on success and null when the insert fails or anything throws.
     */
    private fun saveImageToGallery(ctx: Context, bmp: Bitmap, name: String): String? = try {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is only set on API 29 and above; older versions omit it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Snowprint")
        }
        // Inserting the row yields the target URI; the JPEG is written into its output stream at
        // quality 92.
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri == null) null else {
            ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
            "已保存到相册 Pictures/Snowprint"
        }
    } catch (_: Throwable) { null }
}
