/*
 * Builds the cards for the resort gallery and the nearby groups shown around a chosen card. pool
 * merges the user's resorts with cover catalogue entries and attaches images found by
 * ResortCovers.find. cluster ranks pool cards by distance from a centre card. fromEntry builds one
 * card from a built-in entry and reuses the resort key when it matches one of the user's resorts,
 * so its key lines up with pool cards.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.data.Resort
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.util.Countries
import com.rentetor.tracker.util.L

/**
 * 雪场像册的数据层：把「我的雪场」与封面目录合成一份卡片池，
 * 并给出按地理距离聚合的展开卡片簇。
 */
object CoverFeed {

    /**
     * 卡片池：我的雪场在前、封面目录在后，按名字去重。
     * 有定位时每张卡附带与我的位置的距离（千米），没定位时为 null。
     */
    fun pool(resorts: List<Resort>, covers: List<ResortCovers.Cover>,
             myLat: Double?, myLon: Double?): List<CoverCard> {
        // GeoMath.distance gives metres here, so dividing by 1000 gives km; with no location fix
        // the distance stays null.
        fun dist(a: Double?, b: Double?, x: Double, y: Double): Double? =
            if (a != null && b != null) GeoMath.distance(a, b, x, y) / 1000 else null
        val out = ArrayList<CoverCard>(resorts.size + covers.size)
        // Holds names already added; a later card with the same name is dropped, so a resort
        // always wins over a cover that has the same name.
        val seen = HashSet<String>()
        // 我们自己的雪场在前
        resorts.forEach {
            val cv = ResortCovers.find(covers, it.name, it.lat, it.lon)
            // alt takes the cover's second name, or else its first name when that differs from the
            // resort's own name.
            val card = CoverCard(
                key = "resort:${it.id}", name = it.name,
                place = Countries.name(it.countryCode),
                tag = null, lat = it.lat, lon = it.lon,
                image = cv?.image, credit = cv?.credit, resortId = it.id,
                distanceKm = dist(myLat, myLon, it.lat, it.lon),
                alt = cv?.names?.getOrNull(1) ?: cv?.names?.firstOrNull()?.takeIf { n -> n != it.name },
                countryCode = it.countryCode,
            )
            if (seen.add(card.name)) out += card
        }
        // Covers with no names are skipped, and so are covers at exactly (0,0), which the gallery
        // treats as missing coordinates.
        covers.forEach { c ->
            if (c.names.isEmpty() || (c.lat == 0.0 && c.lon == 0.0)) return@forEach
            // The key falls back to the first name when the id is blank, and place falls back to a
            // localized Worldwide label when the country is blank.
            val card = CoverCard(
                key = "cover:${c.id.ifBlank { c.names.first() }}", name = c.names.first(),
                place = c.country.takeIf { it.isNotBlank() }?.let { Countries.name(it) } ?: L("世界雪场", "Worldwide"),
                tag = null, lat = c.lat, lon = c.lon,
                image = c.image, credit = c.credit, resortId = null,
                distanceKm = dist(myLat, myLon, c.lat, c.lon),
                alt = c.names.getOrNull(1), countryCode = c.country,
            )
            if (seen.add(card.name)) out += card
        }
        return out
    }

    /**
     * 以 center 为首卡，再按与它的地理距离取最近的 size - 1 张作为「附近」。
     */
    fun cluster(center: CoverCard, pool: List<CoverCard>, size: Int = 6, recording: Boolean = false): List<CoverCard> {
        // The centre card always comes first, relabelled by recording state; size 6 gives it plus
        // the 5 nearest cards, and size 0 or less gives the centre card alone.
        val head = center.copy(tag = if (recording) L("正在记录", "Recording") else L("当前", "Selected"))
        // Cards that share the centre's key or name are excluded, so the centre never shows up
        // again as its own neighbour.
        val near = pool
            .filter { it.key != center.key && it.name != center.name }
            // 跳过没有坐标（0,0）的卡
            .filter { it.lat != 0.0 || it.lon != 0.0 }
            .sortedBy { GeoMath.distance(center.lat, center.lon, it.lat, it.lon) }
            .take((size - 1).coerceAtLeast(0))
            .map { it.copy(tag = L("附近", "Nearby")) }
        return listOf(head) + near
    }

    /** 把内置目录条目转成卡片；与我的雪场同名或相距 1.5 km 内时沿用其 id。 */
    fun fromEntry(e: BuiltinResorts.Entry, covers: List<ResortCovers.Cover>,
                  mine: List<Resort>): CoverCard {
        val cv = ResortCovers.find(covers, e.name, e.lat, e.lon)
        // A match by name or within 1500 m reuses the resort:id key, which lets cluster exclude
        // the pool's copy of the same resort.
        val mineHit = mine.firstOrNull { it.name == e.name || GeoMath.distance(it.lat, it.lon, e.lat, e.lon) < 1500.0 }
        return CoverCard(
            key = mineHit?.let { "resort:${it.id}" } ?: "entry:${e.id}",
            name = e.name, place = Countries.name(e.countryCode),
            tag = null, lat = e.lat, lon = e.lon,
            image = cv?.image, credit = cv?.credit, resortId = mineHit?.id,
            distanceKm = null, alt = e.altName, countryCode = e.countryCode,
        )
    }
}
