@file:JvmName("PackLinesKt")

package com.rentetor.tracker.data

import android.content.Context
import android.graphics.Bitmap
import com.rentetor.tracker.geo.GeoMath
import org.json.JSONObject

/** Слой линий скачанного пака или null, если файла нет, он короче 200 байт или не разбирается. */
fun PackStore.lines(ctx: Context, slug: String): PackLines? {
    val f = linesFile(ctx, slug)
    if (!f.exists() || f.length() < 200) return null
    // Any read or parse exception becomes null.
    return runCatching { PackLines.parse(JSONObject(f.readText())) }.getOrNull()
}

/**
 * Прорисована ли трасса на растровой карте: вдоль линии берутся пиксельные пробы, и если рядом есть
 * насыщенный или тёмный пиксель — трасса считается нарисованной. Меньше двух точек → false.
 */
fun PackPiste.isDrawnOn(bmp: Bitmap, west: Double, south: Double, east: Double, north: Double): Boolean {
    val n = lats.size; if (n < 2) return false
    // Step is n/40 rounded down: n=100 gives step 2, so 50 probes.
    val step = (n / 40).coerceAtLeast(1)   // ~≤40 проб вдоль линии
    val r = 5                              // окно ±5px
    var i = 0
    while (i < n) {
        val cx = (((lons[i] - west) / (east - west)) * (bmp.width - 1)).toInt()
        // North maps to row 0 because bitmap rows grow downward. A point on the east edge lands on
        // column width-1.
        val cy = (((north - lats[i]) / (north - south)) * (bmp.height - 1)).toInt()
        for (dy in -r..r) for (dx in -r..r) {
            val x = cx + dx; val y = cy + dy
            if (x < 0 || x >= bmp.width || y < 0 || y >= bmp.height) continue
            val c = bmp.getPixel(x, y)
            val R = (c shr 16) and 0xFF; val G = (c shr 8) and 0xFF; val B = c and 0xFF
            val mx = maxOf(R, G, B); val mn = minOf(R, G, B)
            // The floor of 1 keeps black from dividing by zero. (200,100,50) gives 0.75.
            val sat = (mx - mn).toFloat() / mx.coerceAtLeast(1)
            // цветная линия (заметная насыщенность) или тёмная (в т.ч. чёрная, sat≈0)
            if (sat > 0.28f || mx < 90) return true
        }
        i += step
    }
    return false
}

/**
 * Оставляет только трассы, прорисованные на растре [bmp]; подпись ставится в первую точку, где проба
 * нашла штрих. [bmp]=null или трасс нет — слой без изменений. Подъёмники и точки не трогаем.
 */
fun PackLines.onlyDrawn(bmp: Bitmap?): PackLines {
    if (bmp == null || pistes.isEmpty()) return this
    val w = bbox[0]; val s = bbox[1]; val e = bbox[2]; val nn = bbox[3]
    val kept = pistes.mapNotNull { pk ->
        val n = pk.lats.size
        // For n=11 the anchors are indices 5, 3, 7, 2, 8, 1.
        if (n < 2) return@mapNotNull null
        // пробы сначала в середине линии, затем ближе к концам
        val anchors = listOf(0.5, 0.35, 0.75, 0.2, 0.85, 0.1)
            .map { (it * (n - 1)).toInt().coerceIn(0, n - 1) }
        // есть ли штрих в окне вокруг точки: насыщенный (кроме красного) или тёмный пиксель
        fun strokeAt(lat: Double, lon: Double): Boolean {
            val cx = (((lon - w) / (e - w)) * (bmp.width - 1)).toInt()
            val cy = (((nn - lat) / (nn - s)) * (bmp.height - 1)).toInt()
            val r = 6                              // окно ±6px
            for (dy in -r..r) for (dx in -r..r) {
                val x = cx + dx; val y = cy + dy
                if (x < 0 || x >= bmp.width || y < 0 || y >= bmp.height) continue
                val c = bmp.getPixel(x, y)
                val R = (c shr 16) and 0xFF; val G = (c shr 8) and 0xFF; val B = c and 0xFF
                val mx = maxOf(R, G, B); val mn = minOf(R, G, B)
                val sat = (mx - mn).toFloat() / mx.coerceAtLeast(1)
                // красный (R>G+40 и R>B+30) насыщенностью не засчитывается; тёмный — засчитывается всегда
                val isRed = (R > G + 40) && (B + 30 < R)
                // && binds tighter than ||, so a dark pixel counts even when it is red.
                if (sat > 0.28f && !isRed || mx < 90) return true
            }
            return false
        }
        // иначе — равномерные пробы по всей линии (~12 штук)
        val anchor = (anchors.firstOrNull { strokeAt(pk.lats[it], pk.lons[it]) }
            ?: (pk.lats.indices step (n / 12).coerceAtLeast(1)).firstOrNull { strokeAt(pk.lats[it], pk.lons[it]) }
            ?: return@mapNotNull null)
        // The label index becomes the first probe that hit a stroke. The fallback steps by n/12,
        // so n=100 probes 0, 8, …, 96. The label text is unchanged.
        PackPiste(pk.name, pk.ref, pk.diff, pk.lats, pk.lons, pk.ele, pk.nameEn, pk.label, anchor,
            pk.labelAngle, pk.labelPriority)
    }
    return PackLines(bbox, kept, lifts, pois)
}

/**
 * Подписи высот: вершина по высотам трасс и, для подъёмников с перепадом больше 40 м, высоты верхнего
 * и нижнего концов. Совпадающие координаты не повторяются.
 */
fun PackLines.elevationMarks(): List<Triple<Double,Double,String>> {
    val pts = ArrayList<Triple<Double,Double,Double>>()   // (lat,lon,ele)
    pistes.forEach { p ->
        val e = p.ele
        if (e == null || e.size != p.lats.size) return@forEach
        // Heights of 0 or below are treated as missing.
        for (i in p.lats.indices) if (e[i] > 0) pts.add(Triple(p.lats[i],p.lons[i],e[i]))
    }
    if (pts.isEmpty()) return emptyList()
    val top = pts.maxBy { it.third }
    val out = ArrayList<Triple<Double,Double,String>>()
    // The summit mark is added first, so it survives de-duplication when a lift end lands on the
    // same exact coordinates.
    out.add(Triple(top.first,top.second,"▲ ${top.third.toInt()} m"))
    // высоты концов подъёмника — по ближайшей (≤150 м) точке трасс; верх — конец с большей высотой
    lifts.forEach { L -> if (L.lats.size >= 2) {
        val alat = L.lats.first(); val alon = L.lons.first(); val zlat = L.lats.last(); val zlon = L.lons.last()
        // A lift is skipped when either end has no piste point within 150 m.
        val a = eleNear(pts,alat,alon) ?: return@forEach
        val z = eleNear(pts,zlat,zlon) ?: return@forEach
        // On equal heights the first point is taken as the top. Ends at 1850 and 1800 m differ by
        // 50 and both get marks; ends at 1830 and 1800 do not.
        val aHigher = a >= z
        val hp = if (aHigher) a else z; val lp = if (aHigher) z else a
        val (hlat, hlon) = if (aHigher) alat to alon else zlat to zlon
        val (llat, llon) = if (aHigher) zlat to zlon else alat to alon
        if (hp - lp > 40) { out.add(Triple(hlat,hlon,"T ${hp.toInt()} m")); out.add(Triple(llat,llon,"T ${lp.toInt()} m")) } }
    }
    return out.distinctBy { "${it.first},${it.second}" }
}
private fun eleNear(pts: List<Triple<Double,Double,Double>>, lat: Double, lon: Double): Double? {
    val b = pts.minByOrNull { GeoMath.distance(lat, lon, it.first, it.second) } ?: return null
    return if (GeoMath.distance(lat, lon, b.first, b.second) <= 150.0) b.third else null
}

/**
 * Снимает подпись у трасс, у которых в точке подписи на растре [bmp] нет видимого штриха.
 * Если проба падает с ошибкой, подпись остаётся. [bmp]=null или трасс нет — слой без изменений.
 */
fun PackLines.onlyAnchorsDrawn(bmp: Bitmap?): PackLines {
    if (bmp == null || pistes.isEmpty()) return this
    val kept = pistes.map { pk -> val n = pk.lats.size
        // точка подписи: labelAt, если в пределах линии, иначе середина
        val anchor = pk.labelAt.takeIf { it in 0 until n } ?: (pk.lats.size / 2)
        val vis = runCatching {
            val px = (((pk.lons[anchor] - bbox[0]) / (bbox[2]-bbox[0])) * (bmp.width-1)).toInt()
            val py = (((bbox[3] - pk.lats[anchor]) / (bbox[3]-bbox[1])) * (bmp.height-1)).toInt()
            var hit = false
            loop@ for (dy in -7..7) for (dx in -7..7) {
                val x = px+dx; val y = py+dy
                if (x<0||x>=bmp.width||y<0||y>=bmp.height) continue
                val c = bmp.getPixel(x,y)
                val r=(c shr 16)and 0xFF; val gg=(c shr 8)and 0xFF; val b=c and 0xFF
                val mx=maxOf(r,gg,b); val mn=minOf(r,gg,b)
                // Thresholds here are looser than in onlyDrawn (saturation above 0.22 or max below
                // 110, window ±7 px), and red is not excluded.
                if ((mx-mn).toFloat()/mx.coerceAtLeast(1) > 0.22f || mx < 110) { hit=true; break@loop }
            }
            hit
        }.getOrDefault(true)
        // штриха нет — убираем только текст подписи, линия остаётся
        if (!vis) PackPiste(pk.name, pk.ref, pk.diff, pk.lats, pk.lons, pk.ele, pk.nameEn, "", pk.labelAt,
            pk.labelAngle, pk.labelPriority)
        else pk
    }
    return PackLines(bbox, kept, lifts, pois)
}
