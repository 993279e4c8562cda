package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable

import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackPiste
import com.rentetor.tracker.data.elevationMarks
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.OsmLine
import com.rentetor.tracker.osm.PisteScheme
import com.rentetor.tracker.osm.PisteStyle

import java.io.File

import kotlin.math.ln
import kotlin.math.max

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.GroundOverlay4
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay

/** osmdroid map plus its overlay bookkeeping. The sync methods skip work when
 *  handed the same data reference again, so overlays are reconciled here
 *  instead of being rebuilt wholesale. */
internal class MapHolder(ctx: Context) {
    val map = MapView(ctx)
    val density = ctx.resources.displayMetrics.density
    val pistes = FolderOverlay()       // OSM pistes + lift lines
    private val liftFolder = FolderOverlay()
    private val nameFolder = FolderOverlay()
    val trailLabels = TrailLabels(map)        // run names
    private val liftBadges = LiftBadges(map)   // lift badges along the cables
    val lines = FolderOverlay()        // route and track lines
    val markers = FolderOverlay()      // map markers
    var lastOsm: OsmData? = null
    var lastScheme: PisteScheme? = null
    var lastLines: List<MapLine>? = null
    var lastMarkers: List<MapMarker>? = null
    var centered = false
    private var lastReset = 0

    var fittedKey: Any? = null   // active points list identity
    private var fitZoom = 0.0            // zoom level of the initial active-group fit
    private var lastToken = 0
    var topo: Boolean? = null
    val cursor = Marker(map).apply {
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        icon = dot(0xFF1E88E5.toInt(), 18f)
        infoWindow = null
        setOnMarkerClickListener { _, _ -> false }  // don't swallow taps near the dot
    }

    private val elevOverlay = ElevMarksOverlay()
    private val packSymbols = PackSymbolsOverlay()

    private val routeOverlay = RouteOverlay()

    fun setRoute(pack: PackLines?, ids: List<Int>) {
        routeOverlay.pack = pack; routeOverlay.order = ids; map.invalidate()
    }

    fun setSymbolToggles(labels: Boolean, lifts: Boolean) {
        packSymbols.showLabels = labels; packSymbols.showLifts = lifts; map.invalidate()
    }

    fun setPackSymbols(pack: PackLines?) { packSymbols.pack = pack; map.invalidate() }

    fun setElevMarks(items: List<Triple<Double, Double, String>>) {
        elevOverlay.items = items; map.invalidate()
    }

    private var scaleOverlay: ScaleBarOverlay? = null
    fun setScaleBar(on: Boolean) { scaleOverlay?.setEnabled(on); map.invalidate() }

    init {
        map.setMultiTouchControls(true)
        // Apply the tile filter once the view has been laid out.
        map.addOnFirstLayoutListener { _, _, _, _, _ -> applyDim() }
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        map.setTilesScaledToDpi(true)   // HiDPI tiles render crisp at the same zoom
        map.minZoomLevel = 3.0
        map.maxZoomLevel = 19.0
        map.overlays.add(pistes)
        map.overlays.add(trailLabels) // run names
        map.overlays.add(liftBadges)  // lift badges
        map.overlays.add(nameFolder)
        map.overlays.add(lines)
        map.overlays.add(elevOverlay)
        map.overlays.add(packSymbols)
        map.overlays.add(routeOverlay)
        map.overlays.add(markers)
        // Scale bar, aligned to the bottom.
        scaleOverlay = ScaleBarOverlay(map).apply { setAlignBottom(true) }
        map.overlays.add(scaleOverlay)
        // © attribution strip.
        runCatching { map.overlays.add(CopyrightOverlay(ctx.applicationContext)) }
        // Tap-anywhere hook.
        map.overlays.add(MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                // With no onTap handler the tap is left unconsumed; with one, the tap is consumed
                // even when p is null.
                val cbn = onTap ?: return false
                if (p != null) cbn(p.latitude, p.longitude)
                return true
            }
            override fun longPressHelper(p: GeoPoint?) = false
        }))
    }

    var onTap: ((Double, Double) -> Unit)? = null   // map tap (lat, lon)

    fun dot(color: Int, sizeDp: Float) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        // At density 3, an 18 dp dot is 54 px across with a 6 px white ring.
        setStroke((2 * density).toInt(), Color.WHITE)
        setSize((sizeDp * density).toInt(), (sizeDp * density).toInt())
    }

    fun polyline(l: MapLine) = Polyline().apply {
        // lons must be at least as long as lats.
        setPoints(l.lats.indices.map { GeoPoint(l.lats[it], l.lons[it]) })
        outlinePaint.apply {
            color = l.color
            strokeWidth = l.widthDp * density
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
            if (l.dashed) pathEffect = DashPathEffect(
                floatArrayOf(6 * density, 4 * density), 0f)
        }
        setOnClickListener { _, _, _ -> false }   // taps pass through
    }

    private fun midPoint(lats: DoubleArray, lons: DoubleArray): GeoPoint {
        // Simple vertex midpoint is fine for label placement — no need for
        // total-length interpolation.
        val mid = lats.size / 2
        return GeoPoint(lats[mid], lons[mid])
    }

    /** Rounded dark badge with a lift-type icon and the lift number below it. */
    private fun liftBadge(line: OsmLine): Bitmap {
        val size = 30f * density
        val label = liftNumber(line)
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 9.5f * density; isFakeBoldText = true
            textAlign = Paint.Align.CENTER
        }
        // The bitmap is 2 dp larger than the badge so the stroked outline is not clipped at the
        // edges.
        val bmpSize = (size + 2 * density).toInt()
        val bmp = Bitmap.createBitmap(bmpSize, bmpSize, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val r = RectF(1f, 1f, size + 1, size + 1)
        val corner = 8f * density
        p.color = 0xE6101822.toInt()
        c.drawRoundRect(r, corner, corner, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.2f * density
        p.color = 0x66FFFFFF
        c.drawRoundRect(r, corner, corner, p)
        p.style = Paint.Style.FILL
        // Lift-type icon: chair, surface lift, or cabin for everything else.
        val cx = r.centerX(); val cy = r.top + size * 0.4f; val iw = size * 0.26f
        p.color = Color.WHITE; p.strokeWidth = 2f * density
        p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // Icons are centered at 40% of the badge height, leaving the lower part for the number,
        // whose baseline sits 4 dp above the bottom.
        when (line.aerialway) {
            "chair_lift" -> {
                c.drawLine(cx, cy - iw, cx, cy + iw * 0.1f, p)
                c.drawLine(cx - iw * 0.9f, cy + iw * 0.1f, cx + iw * 0.9f, cy + iw * 0.1f, p)
                c.drawLine(cx - iw * 0.9f, cy + iw * 0.1f, cx - iw * 0.9f, cy + iw * 0.75f, p)
                c.drawLine(cx + iw * 0.9f, cy + iw * 0.1f, cx + iw * 0.9f, cy + iw * 0.75f, p)
            }
            "platter", "drag_lift", "rope_tow", "t-bar", "magic_carpet" -> {
                c.drawLine(cx, cy - iw, cx, cy + iw * 0.85f, p)
                c.drawLine(cx - iw * 0.85f, cy - iw, cx + iw * 0.85f, cy - iw, p)
            }
            else -> {
                c.drawLine(cx, cy - iw * 1.05f, cx, cy - iw * 0.5f, p)
                val cabin = RectF(cx - iw * 0.85f, cy - iw * 0.5f,
                    cx + iw * 0.85f, cy + iw * 0.8f)
                val rr = 3f * density
                p.style = Paint.Style.STROKE
                c.drawRoundRect(cabin, rr, rr, p)
                p.style = Paint.Style.FILL
                c.drawLine(cabin.left + rr, cabin.centerY(), cabin.right - rr, cabin.centerY(), p)
            }
        }
        if (label.isNotBlank()) {
            c.drawText(label, r.centerX(), r.bottom - 4f * density, tp)
        }
        return bmp
    }

    /** Lift number as the user reads it on the mountain plaque. Chinese names
     *  ("3号缆车") hide the number behind hanzi numerals and lift words — the
     *  numerals are converted and the lift words dropped. */
    private fun liftNumber(line: OsmLine): String {
        // A blank ref falls back to the label, and with both missing the source is "".
        val src = line.ref?.takeIf { it.isNotBlank() } ?: line.label ?: ""
        val dig = mapOf('一' to "1", '二' to "2", '三' to "3", '四' to "4",
            '五' to "5", '六' to "6", '七' to "7", '八' to "8", '九' to "9", '十' to "10")
        val converted = buildString {
            for ((i, ch) in src.withIndex()) append(when {
                ch == '十' -> {
                    val before = src.getOrNull(i - 1).let { it != null && it != '十' && it in dig }
                    val after = src.getOrNull(i + 1).let { it != null && it != '十' && it in dig }
                    if (before) (if (after) "" else "0") else (if (after) "1" else "10")
                }
                // For example, "3号缆车" becomes "3" and "二号吊椅" becomes "2".
                ch in dig -> dig[ch]; ch == '号' || ch == '吊' || ch == '椅' -> ""
                ch == '缆' || ch == '索' || ch == '车' || ch == '道' -> ""
                else -> ch.toString()
            })
        }.trim()
        // Keep ≤3 chars (plaque size); fall back to the raw name prefix.
        return converted.take(3).ifBlank { src.take(3) }
    }

    /** Bitmap marker at a geographic anchor. anchorCenter=true centers the
     *  icon; false anchors it left-middle. */
    private fun imageMarker(point: GeoPoint?, bmp: Bitmap?, anchorCenter: Boolean = true) =
        Marker(map).apply {
            position = point
            icon = BitmapDrawable(map.resources, bmp)
            if (anchorCenter) setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            else setAnchor(0.0f, 0.5f)
            infoWindow = null
            setOnMarkerClickListener { _, _ -> false }  // see `cursor` above
        }

    fun syncPistes(osm: OsmData?, scheme: PisteScheme) {
        // Compared by identity, not equality, so a new but equal OsmData or scheme still triggers
        // a full rebuild.
        if (osm === lastOsm && scheme === lastScheme) return
        lastOsm = osm; lastScheme = scheme
        // Cleared before the null check so a null osm empties the piste, label and badge layers.
        pistes.items.clear()
        liftBadges.items = emptyList()
        trailLabels.items = emptyList()
        if (osm == null) return

        // Run-name labels: the longest labelled pistes (over 250 m), at most 26.
        val top = osm.pistes
            .map { it to it.lats.indices.drop(1).sumOf { j ->
                GeoMath.distance(it.lats[j - 1], it.lons[j - 1], it.lats[j], it.lons[j]) } }
            .filter { it.first.label != null && it.second > 250 }
            .sortedByDescending { it.second }
            .take(26)
            .map { it.first }.toHashSet()

        for (line in osm.pistes) {
            val color = PisteStyle.colorFor(line, scheme)
            // A 2 km run gets a 4.6 dp fill, a 7.8 dp white casing and a 9.8 dp halo.
            val len = line.lats.indices.drop(1).sumOf { i ->
                GeoMath.distance(line.lats[i-1], line.lons[i-1], line.lats[i], line.lons[i]) }
            // Longer runs draw wider.
            val relief = when { len > 3000 -> 5.4f; len > 1500 -> 4.6f
                len > 700 -> 4.0f; else -> 3.4f }
            // Faint dark halo, then a white casing, then the colored fill.
            pistes.add(polyline(MapLine(line.lats, line.lons, 0x40000000, relief + 5.2f)))
            pistes.add(polyline(MapLine(line.lats, line.lons, 0xF2FFFFFF.toInt(), relief + 3.2f)))
            // Polylines draw in insertion order, so this fill added last sits on top of its
            // casing.
            pistes.add(polyline(MapLine(line.lats, line.lons, color, relief)))
        }

        // Route number: ref, else the label's leading digits.
        val trails = top.mapNotNull { l ->
            val lbl = l.label ?: return@mapNotNull null
            val pl = l.lats.indices.map { GeoPoint(l.lats[it], l.lons[it]) }
            val route = l.ref?.takeIf { it.isNotBlank() }
                ?: lbl.takeWhile(Char::isDigit).takeIf { it.isNotBlank() }
            TrailLabels.Item(lbl, pl, PisteStyle.colorFor(l, scheme), route)
        }
        // Item order follows the HashSet built for top, not length order.
        trailLabels.items = trails

        val liftPts = mutableListOf<GeoPoint>()
        for (l in osm.lifts) {
            val pl = l.lats.indices.map { GeoPoint(l.lats[it], l.lons[it]) }
            // several anchors along the line instead of one lone point at the
            // midpoint.
            liftPts.addAll(
                if (pl.size < 2) listOf(midPoint(l.lats, l.lons))
                else listOf(pl.size / 4, pl.size / 2, pl.size * 3 / 4)
                    .map { pl[it.coerceIn(0, pl.size - 1)] })
        }
        // A lift with 2 or more points contributes three anchors at 1/4, 1/2 and 3/4 of its vertex
        // list. With 8 points these are indices 2, 4 and 6; with 2 points they are 0, 1 and 1.
        trailLabels.liftPoints = liftPts

        // Lift cables (wide translucent line + thin core) and their badges.
        val liftItems = mutableListOf<LiftBadges.Item>()
        for (l in osm.lifts) {
            // Cables are added after every piste, so they draw above the runs.
            pistes.add(polyline(MapLine(l.lats, l.lons, 0x667C8A96, 4.6f)))
            pistes.add(polyline(MapLine(l.lats, l.lons, 0xD9FFFFFF.toInt(), 1.8f)))
            liftItems.add(LiftBadges.Item(liftBadge(l),
                l.lats.indices.map { GeoPoint(l.lats[it], l.lons[it]) }))
        }
        liftBadges.items = liftItems
    }

    fun syncLines(l: List<MapLine>) {
        if (l === lastLines) return
        lastLines = l
        lines.items.clear()
        for (x in l) {
            // Translucent line.
            val a = (x.color and 0x00FFFFFF) or 0x8C000000.toInt()  // ~55% opacity
            lines.add(polyline(MapLine(x.lats, x.lons, a,
                x.widthDp * 0.7f, x.dashed)))
        }
    }

    fun syncMarkers(m: List<MapMarker>) {
        if (m === lastMarkers) return
        lastMarkers = m
        markers.items.clear()
        for (x in m) {
            markers.add(Marker(map).apply {
                position = GeoPoint(x.lat, x.lon)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                val badge = when {
                    // A plain dot is used only when the marker has neither icon nor label;
                    // otherwise an avatar badge is built.
                    x.icon != null || x.label != null -> null
                    else -> dot(x.color, x.sizeDp)
                }
                icon = badge ?: run {
                    val bmp = avatarBadge(x.icon, x.label, x.color, (x.sizeDp * density).toInt())
                    val cap = x.caption
                    if (cap.isNullOrBlank()) BitmapDrawable(map.resources, bmp) else {
                        val (merged, anchorV) = captionedBadge(bmp, cap, density)
                        // captionedBadge returns the vertical anchor, so the pin's base lands on
                        // the coordinate instead of the bitmap center.
                        setAnchor(Marker.ANCHOR_CENTER, anchorV)   // pin base → coordinate
                        BitmapDrawable(map.resources, merged)
                    }
                }
                infoWindow = null
                setOnMarkerClickListener { _, _ -> false }  // taps pass through to the map
            })
        }
    }

    fun syncCursor(c: Pair<Double, Double>?) {
        if (c == null) map.overlays.remove(cursor)
        else {
            cursor.position = GeoPoint(c.first, c.second)
            // Inserted just below whichever overlay is currently last, rather than appended on
            // top. Right after init, that last overlay is the tap-anywhere hook.
            if (!map.overlays.contains(cursor)) map.overlays.add(map.overlays.size - 1, cursor)
        }
    }

    fun fit(points: List<Pair<Double, Double>>?, center: Pair<Double, Double>?, zoom: Double,
            token: Int = 0) {
        // A new token starts a new context, so the old fit key must not swallow it.
        if (token != lastToken) { lastToken = token; centered = false; fittedKey = null }
        if (points.isNullOrEmpty()) {
            // Without points the center is applied once per token, so later calls leave the user's
            // pan alone.
            if (!centered && center != null) {
                centered = true; map.controller.setZoom(zoom)
                map.controller.setCenter(GeoPoint(center.first, center.second))
            }
            return
        }
        // Fit bounds ONLY when the points list actually changed (same
        // reference = nothing to do — panning must not reset the view).
        if (fittedKey === points) return
        fittedKey = points
        centered = true
        val n = points.maxOf { it.first }
        val s = points.minOf { it.first }
        val e = points.maxOf { it.second }
        val w = points.minOf { it.second }
        // Single point: span is zero → zoom-to-box is undefined.
        // Center at a street-level zoom instead of degenerate-bbox.
        if (n - s < 5e-4 && e - w < 5e-4) {
            map.controller.setZoom(16.0)
            map.controller.setCenter(GeoPoint((n + s) / 2, (e + w) / 2))
            return
        }
        // +15% padding so markers don't hug the edges.
        val box = BoundingBox(n, e, s, w).increaseByScale(1.15f)
        lastFitBox = box   // used by resetView
        // Lock the pan to a margin a little larger than the fitted box.
        lockView(box.increaseByScale(1.6f))
        // zoomToBoundingBox needs real dimensions; defer until laid out.
        if (map.width > 0 && map.height > 0) {
            map.zoomToBoundingBox(box, false)
            fitZoom = map.zoomLevelDouble
            // Zoom-out floor AFTER the fit: the fitted zoom, floored at 3.
            map.minZoomLevel = max(3.0, fitZoom)
        } else map.addOnFirstLayoutListener { _, _, _, _, _ ->
            map.zoomToBoundingBox(box, false)
            fitZoom = map.zoomLevelDouble
            map.minZoomLevel = max(3.0, fitZoom)
        }
    }

    private var lockedBox: BoundingBox? = null
    private var viewLockHooked = false

    /** Lock panning to [box] and raise the zoom-out floor to fit its width.
     *  Both need a laid-out view, so they are re-applied after first layout;
     *  the pan limit is also re-applied on every zoom. */
    fun lockView(box: BoundingBox?) {
        // The listeners read lockedBox when they fire, so the most recent box is the one enforced.
        if (box == null) return
        lockedBox = box
        val hook = !viewLockHooked
        viewLockHooked = true
        applyPanLimit()
        if (hook) {
            map.addOnFirstLayoutListener { _, _, _, _, _ -> applyPanLimit() }
            map.addMapListener(object : MapListener {
                override fun onZoom(event: ZoomEvent): Boolean { applyPanLimit(); return false }
                override fun onScroll(event: ScrollEvent) = false
            })
        }
        // minZoom sized to the box's width, minus 0.15 so the box has some room.
        applyMinZoom()
        if (hook) map.addOnFirstLayoutListener { _, _, _, _, _ -> applyMinZoom() }
    }

    private fun applyPanLimit() {
        val box = lockedBox ?: return
        runCatching { map.setScrollableAreaLimitDouble(box) }
    }

    private fun applyMinZoom() {
        val box = lockedBox ?: return
        val w = map.width; val h = map.height
        if (w <= 0 || h <= 0) return
        // Clamped so a zero-width box cannot divide by zero; 1e-4 keeps the result at a finite
        // zoom.
        val lonSpan = (box.lonEast - box.lonWest).coerceAtLeast(1e-4)
        val latSpan = (box.latNorth - box.latSouth).coerceAtLeast(1e-4)
        // At zoom z the world is 256·2^z px wide over 360°, so this solves for the zoom where
        // lonSpan fills w pixels. Example: w = 1080, lonSpan = 0.1 → log2(15187.5) ≈ 13.89, so the
        // floor becomes 13.74.
        val lonZoom = ln(w * 360.0 / (lonSpan * 256.0)) / ln(2.0)
        val latZoom = ln(h * 360.0 / (latSpan * 256.0)) / ln(2.0)
        val minZoom = lonZoom - 0.15
        // Only ever raises the floor; a wider box passed later never lowers it here.
        if (map.minZoomLevel < minZoom) map.minZoomLevel = minZoom
        // osmdroid leaves the zoom as it is: a view below the raised floor is brought up to it.
        if (map.zoomLevelDouble < map.minZoomLevel) map.controller.setZoom(map.minZoomLevel)
    }

    private var lastFitBox: BoundingBox? = null
    private var lastZoomIn = 0
    private var lastZoomOut = 0

    /** "Reset view" — refit to the last fitted box. */
    fun resetView(token: Int) {
        // Same edge trigger: a repeated token is ignored, and nothing happens until a fit has
        // stored a box.
        if (token == lastReset) return
        lastReset = token
        val b = lastFitBox ?: return
        map.zoomToBoundingBox(b, true)
        map.invalidate()
    }

    /** In-map +/- zoom, animated. Out stops at the initial-fit zoom. */
    fun zoomStep(zin: Int, zout: Int) {
        // Edge-triggered: only a changed value with a positive count zooms, so repeated calls with
        // the same values do nothing.
        if (zin != lastZoomIn) { lastZoomIn = zin; if (zin > 0) map.controller.zoomIn() }
        if (zout != lastZoomOut) { lastZoomOut = zout
            // fitZoom stays 0 until a fit has run, and until then zoom-out is unrestricted. The
            // 0.02 slack keeps a view sitting at the fit zoom from stepping below it.
            if (zout > 0 && (fitZoom <= 0 || map.zoomLevelDouble > fitZoom + 0.02))
                map.controller.zoomOut() }
        // re-add the symbols overlay if it was removed
        if (!map.overlays.contains(packSymbols)) map.overlays.add(packSymbols)
        // The pack is unchanged here, so this call only repaints.
        setPackSymbols(packSymbols.pack)
    }

    fun setTopo(t: Boolean) {
        // topo starts as null, so the first call always sets a source.
        if (topo == t) return; topo = t
        map.setTileSource(if (t) TileSourceFactory.OpenTopo else TileSourceFactory.MAPNIK)
    }

    private var tapOverlay: MapEventsOverlay? = null
    private var tapLinesRef: PackLines? = null
    private var tapCbRef: ((PackPiste) -> Unit)? = null

    /** Tap-info handler over a packed offline map: resolves the nearest piste
     *  to a tapped point and surfaces it via [cb]. Taps outside the pack's
     *  bbox fall through to normal map gestures. */
    fun setPisteTap(lines: PackLines?, bbox: DoubleArray?,
        cb: ((PackPiste) -> Unit)?) {
        // Same lines: only swap the callback, keep the installed overlay.
        if (lines === tapLinesRef && cb != null && tapCbRef != null) { tapCbRef = cb; return }
        tapLinesRef = lines; tapCbRef = cb
        tapOverlay?.let { map.overlays.remove(it) }; tapOverlay = null
        if (lines == null || cb == null) { map.invalidate(); return }
        setElevMarks(runCatching { lines.elevationMarks() }.getOrDefault(emptyList()))
        setPackSymbols(lines)
        val ov = MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                p ?: return false
                // Bbox gate (with a small margin) before any hit-testing.
                bbox?.let { b ->
                    if (b.size != 4) return@let
                    // Array order is west, south, east, north. The 0.002° margin is about 220 m of
                    // latitude.
                    val (w, s, e, n) = b
                    if (p.latitude !in (s - .002)..(n + .002) ||
                        p.longitude !in (w - .002)..(e + .002)) return false
                }
                // ~28px touch target at the current zoom, clamped to 8–80 m
                val mpp = map.projection.metersToEquatorPixels(1f)
                val radius = if (mpp > 0.01f) 28f * map.resources.displayMetrics.density / mpp
                    else 20f
                // Returns true only on a hit, so a miss leaves the tap for other overlays.
                return lines.nearest(p.latitude, p.longitude,
                    radius.toDouble().coerceIn(8.0, 80.0))?.let { cb(it); true } ?: false
            }
            override fun longPressHelper(p: GeoPoint?) = false
        })
        map.overlays.add(ov); tapOverlay = ov
        map.invalidate()
    }

    // Offline pack: the packed PNG is drawn as the bottom ground overlay; while
    // it is shown the live piste layers and the tile layer are hidden.
    private var packKey: String? = null   // path:mtime:bbox — skip re-decoding the same pack
    private var packOverlay: GroundOverlay4? = null

    fun setPack(png: File?, bbox: DoubleArray?) {
        // The key includes mtime, so a rewritten file at the same path is decoded again. A null
        // png or bbox gives a null key.
        val key = if (png == null || bbox == null) null
            else "${png.absolutePath}:${png.lastModified()}:${bbox.joinToString()}"
        if (key == packKey) return
        packKey = key
        runCatching {
            packOverlay?.let { map.overlays.remove(it) }
            packOverlay = null
            val has = png != null && bbox != null && png.exists() && bbox.size == 4
            // Live piste, name and lift layers are hidden while a pack is shown.
            runCatching {
                pistes.setEnabled(!has); trailLabels.setEnabled(!has)
                liftBadges.setEnabled(!has)
            }
            if (!has) runCatching { map.overlayManager.tilesOverlay.setEnabled(true) }
            if (has && png != null && bbox != null) {
                val opts = BitmapFactory.Options().apply {
                    // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha; the pack is
                    // drawn fully opaque.
                    inSampleSize = 1; inPreferredConfig = Bitmap.Config.RGB_565
                }
                val packImage = BitmapFactory.decodeFile(png.absolutePath, opts)
                if (packImage != null) {
                    val (w, s, e, n) = bbox
                    val overlay = GroundOverlay4().apply {
                        setImage(packImage)
                        setPosition(GeoPoint(n, w), GeoPoint(n, e),
                            GeoPoint(s, e), GeoPoint(s, w))
                        transparency = 0f
                    }
                    // Index 0 puts the pack beneath every other overlay in the list.
                    map.overlays.add(0, overlay)
                    packOverlay = overlay
                    // Pan lock: the pack bounds padded by 5%.
                    val dLat = (n - s) * 0.05; val dLon = (e - w) * 0.05
                    lockView(BoundingBox(n + dLat, e + dLon, s - dLat, w - dLon))
                    runCatching { map.setBackgroundColor(Color.rgb(247, 249, 250)) }
                    runCatching { map.overlayManager.tilesOverlay.setEnabled(false) }
                }
            }
            map.invalidate()
        }
    }

    fun setTrail(t: Boolean) {
        if (trailOn == t) return; trailOn = t
        runCatching {
            map.setTileSource(if (t) HillshadeTiles else BaseMapTiles.forLanguage())
            // The hillshade source is capped at zoom 16.
            map.setMaxZoomLevel(if (t) 16.0 else 19.0)
            // Resets the zoom floor that fit and lockView may have raised.
            map.setMinZoomLevel(3.0)   // back to base floors (overlay fit may raise)
            // Trail style: white background behind the hillshade tiles.
            map.setBackgroundColor(if (t) Color.WHITE else Color.TRANSPARENT)
            applyDim()   // re-assert after the source swap
            map.invalidate()   // must repaint after the source swap, even idle
        }
    }

    private var dimWanted = false  // dim the tile layer so pistes+labels read as the foreground
    private var dimmed = false
    private var trailOn: Boolean? = null
    private var appliedFilter = -1   // -1 none, 0 dim, 1 trail; cached to skip redundant swaps

    fun setDim(d: Boolean) { dimWanted = d; applyDim() }

    // The color filter goes on the map's tiles overlay only — labels, lines
    // and markers are sibling overlays, untouched.
    private fun applyDim() {
        // The trail filter takes priority over dim; -1 clears any filter.
        val want = if (trailOn == true) 1 else if (dimWanted) 0 else -1
        if (appliedFilter == want) return
        // Returns before appliedFilter is updated, so a later call tries again.
        val o = runCatching { map.overlayManager.tilesOverlay }.getOrNull() ?: return
        appliedFilter = want
        val m = when (want) {
            // Each row scales R, G, B and adds an offset on the 0–255 scale. White tiles become
            // about (66, 80, 128), a dark blue-grey, so colored pistes stand out.
            0 -> floatArrayOf(0.22f, 0f, 0f, 0f, 10f,
                               0f, 0.26f, 0f, 0f, 14f,
                               0f, 0f, 0.4f, 0f, 26f,
                               0f, 0f, 0f, 1f, 0f)
            // Close to identity but with large offsets. Black maps to (96, 98, 102) and white
            // clamps at 255, so the tiles wash out toward light grey.
            1 -> floatArrayOf(0.68f, 0.05f, 0.03f, 0f, 96f,
                               0.04f, 0.71f, 0.04f, 0f, 98f,
                               0.04f, 0.06f, 0.74f, 0f, 102f,
                               0f, 0f, 0f, 1f, 0f)
            else -> null
        }
        runCatching {
            o.setColorFilter(m?.let { ColorMatrixColorFilter(it) })
            map.invalidate()   // repaint NOW — idle map never re-renders otherwise
        }
    }
}
