/*
 * Builds a user's ski honours from locally stored sessions. loadDays groups sessions into per-day
 * Day records, flags simulated tracks and attaches a resort to each day. compute turns those days,
 * plus a list of special medals, into resort medals and tiered achievements wrapped in a Result.
 * The special medals come from specials, special and award, which turn key-value award maps and
 * tester state into Medal objects, and from fixed factories for the tester, referrer and coach
 * honours. markDemo writes the same "beta" preferences set that loadDays reads, so a marked
 * session is only excluded from the next load onward. initials, countryRibbon and flag supply the
 * text, colours and emoji shown on resort medals.
 */
package com.rentetor.tracker.beta

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.User
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.osm.BuiltinResorts
import com.rentetor.tracker.util.Countries
import com.rentetor.tracker.util.Days
import com.rentetor.tracker.util.L
import java.time.LocalDate

/**
 * 雪迹榜：用户自己的荣誉体系（本地记录计算）
 *  - 按滑雪日聚合全部记录
 *  - 雪场勋章：去过的每个雪场一枚，显示国旗+国家+首次到访+去了几天+累计落差
 *  - 成就徽章：滑雪天数/累计落差/单日落差/最高速/雪场数/国家 的阶梯 + 特殊荣誉
 */
object Honors {

    /** 一个滑雪日：聚合同一天的全部记录。 */
    class Day(
        val date: LocalDate,
        val sessionIds: List<Long>,
        val runs: Int,
        val vertical: Double,
        val distance: Double,
        val maxSpeed: Double,
        val resortKey: String?,
        val resortName: String?,
        val cc: String?,
        val demo: Boolean,
    )

    /** 手动标记为虚拟定位的记录 id 集合的存储键。 */
    private const val DEMO_KEY = "demoSessions"

    /**
     * Adds one session id to the stored demo set. A new set is written rather than mutating the
     * returned one, and marking the same id twice leaves the set unchanged.
     */
    fun markDemo(ctx: Context, sessionId: Long) {
        val sp = ctx.getSharedPreferences("beta", Context.MODE_PRIVATE)
        val set = sp.getStringSet(DEMO_KEY, emptySet()).orEmpty()
        sp.edit().putStringSet(DEMO_KEY, set + sessionId.toString()).apply()
    }

    /**
     * Loads every session in the database and returns one Day per key from Days.of(startTime), in
     * groupBy's first-seen order. An empty database returns an empty list before any preference or
     * resort lookups run.
     */
    suspend fun loadDays(ctx: Context): List<Day> {
        val db = SkiApp.db
        val sessions = db.sessions().between(0, Long.MAX_VALUE)
        if (sessions.isEmpty()) return emptyList()
        val demoIds = ctx.getSharedPreferences("beta", Context.MODE_PRIVATE)
            .getStringSet(DEMO_KEY, emptySet()).orEmpty()
        val resortNames = db.resorts().all().associateBy { it.id }
        val builtins = BuiltinResorts.index(ctx).entries
        return sessions.groupBy { Days.of(it.startTime) }.map { (date, group) ->
            val head = group.minBy { it.startTime }
            val headPts = db.points().firstOf(head.id, 300)
            // A day counts as demo if any of its sessions was marked by hand or if the head
            // session's points match the simulated-location pattern.
            val demo = group.any { it.id.toString() in demoIds } ||
                looksLikeDemo(headPts.map { it.time to it.accuracy })
            // The linked resort is taken from the first session in the group that has one;
            // sessions without a resortId are skipped.
            val resortId = group.firstNotNullOfOrNull { it.resortId }
            val my = resortId?.let { resortNames[it] }
            // Coordinates prefer the user's saved resort and fall back to the first recorded
            // point, so a day with neither gets no builtin match.
            val lat = my?.lat ?: headPts.firstOrNull()?.lat
            val lon = my?.lon ?: headPts.firstOrNull()?.lon
            // 归属雪场：优先取范围内最近的内置雪场，否则用记录关联的雪场
            val bi = if (lat != null && lon != null) {
                // A builtin resort qualifies when the distance is within its radius in metres plus
                // 2000. For example, radiusKm 3 gives a 5000 limit. The closest qualifying one
                // wins.
                builtins.map { it to GeoMath.distance(lat, lon, it.lat, it.lon) }
                    .filter { it.second <= it.first.radiusKm * 1000 + 2000 }
                    .minByOrNull { it.second }?.first
            } else null
            // Builtin ids are used as is, while user resorts are keyed "my-<id>". A day matching
            // neither gets a null key and is later left out of the resort medals.
            val key = bi?.id ?: my?.let { "my-${it.id}" }
            val name = bi?.name ?: my?.name
            val cc = bi?.countryCode ?: my?.countryCode
            // The group is never empty, so maxOf cannot throw. Runs, vertical and distance are
            // summed across the day's sessions, and speed takes the maximum.
            Day(
                date, group.map { it.id },
                group.sumOf { it.runCount }, group.sumOf { it.runVertical },
                group.sumOf { it.runDistance }, group.maxOf { it.maxSpeed },
                key, name, cc, demo,
            )
        }
    }

    /** 虚拟定位特征：头 300 个点严格 1 秒采样 + 精度恒定 3–8 米。 */
    private fun looksLikeDemo(head: List<Pair<Long, Float>>): Boolean {
        // Fewer than 300 points never counts as simulated, so short sessions are always treated as
        // real.
        if (head.size < 300) return false
        // Every adjacent pair must be exactly 1000 apart in time, and every accuracy must fall
        // inside 3 to 8 inclusive. One deviating point clears the flag.
        return head.zipWithNext().all { (a, b) -> b.first - a.first == 1000L } &&
            head.all { (_, acc) -> acc in 3.0f..8.0f }
    }

    /**
     * Result is the output of compute, and its defaults give an empty result with zero counts.
     */
    class Result(
        val resorts: List<Medal> = emptyList(),
        val achievements: List<Medal> = emptyList(),
        val skiDays: Int = 0,
        val countries: Int = 0,
    ) {
        /** 展示用：已获得的成就按等级、日期倒序取 4 枚，再接最多 6 枚雪场勋章，总数不超过 8 */
        val highlights: List<Medal>
            get() = (achievements.filter { it.earned }
                .sortedWith(compareByDescending<Medal> { it.tier.ordinal }
                    .thenByDescending { it.date ?: "" })
                .take(4) + resorts.take(6))
                .take(8)
    }

    /**
     * Days marked demo or with zero runs are dropped, and the rest are sorted by ascending date.
     * The later first-date lookups and reachedOn depend on that order.
     */
    fun compute(all: List<Day>, special: List<Medal>): Result {
        val days = all.filter { !it.demo && it.runs > 0 }.sortedBy { it.date }

        // 去过的雪场：首次/末次到访、天数、累计落差
        class Visit(
            val key: String, val name: String, val cc: String,
            var first: LocalDate, var last: LocalDate, var n: Int, var vert: Double,
        )

        // 去过的雪场（按雪场键聚合）
        val visits = mutableMapOf<String, Visit>()
        // Because days are in ascending order, the first day seen for a key fixes first, name and
        // country, and each later day only advances last.
        for (d in days) {
            val k = d.resortKey ?: continue
            val v = visits[k]
            if (v == null) {
                // A missing name shows as "?", and a missing country code becomes blank, which
                // later excludes it from the country count.
                visits[k] = Visit(k, d.resortName ?: "?", d.cc ?: "", d.date, d.date, 1, d.vertical)
            } else {
                v.n++; v.last = d.date; v.vert += d.vertical
            }
        }

        // Resort medals are listed with the most recently visited resort first.
        val resortMedals = visits.values.sortedByDescending { it.last }.map { v ->
            val tier = when {
                // Tier depends only on the number of days at that resort; for example, 3 to 9 days
                // give SILVER and 1 or 2 give BRONZE.
                v.n >= 10 -> MedalTier.GOLD
                v.n >= 3 -> MedalTier.SILVER
                else -> MedalTier.BRONZE
            }
            Medal(
                "resort-${v.key}", v.name,
                L(
                    "${Honors.flag(v.cc)} ${Countries.name(v.cc)} · 首次到访 ${v.first} · 去过 ${v.n} 天 · 累计落差 ${v.vert.toInt()} 米",
                    "${Honors.flag(v.cc)} ${Countries.name(v.cc)} · first visit ${v.first} · ${v.n} day${if (v.n == 1) "" else "s"} · ${v.vert.toInt()} m vertical",
                ),
                "mountain", initials(v.name), countryRibbon(v.cc), tier, v.first.toString(),
            )
        }

        // Counts distinct non-blank country codes across all visited resorts.
        val countries = visits.values.map { it.cc }.filter { it.isNotBlank() }.toSet().size
        // Special medals are placed ahead of all computed achievements in the list.
        val ach = ArrayList(special)

        /** 按滑雪日累加 of 的值直到达到 need，返回达成那天的日期；未达成返回 null */
        fun reachedOn(days: List<Day>, need: Double, of: (Day) -> Double): String? {
            // Accumulates the daily value in date order. For the days ladder with threshold 10,
            // this returns the 10th ski day's date.
            var sum = 0.0
            for (d in days) { sum += of(d); if (sum >= need) return d.date.toString() }
            return null
        }

        // Adds one Medal per threshold. A threshold is earned when value is at least t, and
        // progress is value / t capped at 1. For example, 25 days against 30 gives about 0.83 and
        // the text "25 / 30" plus the unit.
        fun ladder(
            ach: ArrayList<Medal>, days: List<Day>, key: String,
            thresholds: List<Pair<Double, MedalTier>>, value: Double,
            icon: String, colors: List<Color>,
            name: (Double) -> String, desc: (Double) -> String, unit: String,
            daily: (Day) -> Double,
        ) {
            for ((t, tier) in thresholds) {
                val earned = value >= t
                // The id combines key and the integer threshold, such as "days-30", so each rung
                // of a ladder has a distinct id.
                ach += Medal(
                    "$key-${t.toInt()}", name(t), desc(t), icon, null,
                    colors,
                    if (earned) tier else MedalTier.LOCKED,
                    if (earned) reachedOn(days, t, daily) else null,
                    progress = (value / t).toFloat().coerceAtMost(1f),
                    progressText = if (earned) null else "${value.toInt()} / ${t.toInt()} $unit",
                )
            }
        }

        // Earned as BRONZE as soon as one qualifying ski day exists, dated with the earliest such
        // day.
        ach += Medal("first", L("初雪留痕", "First Tracks"), L("记录下第一个滑雪日", "Recorded your first ski day"),
            "snow", null, listOf(Color.White, Color(0xFF3380E6), Color.White),
            if (days.isEmpty()) MedalTier.LOCKED else MedalTier.BRONZE,
            days.firstOrNull()?.date?.toString(), progress = if (days.isEmpty()) 0f else 1f,
            progressText = if (days.isEmpty()) "0 / 1" else null)
        // Each day contributes 1.0, so the reached date is the Nth qualifying day.
        ladder(ach, days, "days", listOf(10.0 to MedalTier.BRONZE, 30.0 to MedalTier.SILVER, 100.0 to MedalTier.GOLD),
            days.size.toDouble(), "calendar",
            listOf(Color(0xFF1A4D99), Color.White, Color(0xFF1A4D99)),
            { n -> L("雪季常客 ${n.toInt()} 天", "${n.toInt()} Ski Days") },
            { n -> L("累计滑雪 ${n.toInt()} 天", "Ski ${n.toInt()} days in total") },
            L("天", "days")) { 1.0 }
        val totalVert = days.sumOf { it.vertical }
        // The 8848 rung gets its own name and description; other rungs show kilometres or metres.
        ladder(ach, days, "vert",
            listOf(8848.0 to MedalTier.BRONZE, 50000.0 to MedalTier.SILVER, 200000.0 to MedalTier.GOLD),
            totalVert, "down",
            listOf(Color(0xFF8C1A26), Color(0xFFF2CC4D), Color(0xFF8C1A26)),
            { n -> if (n == 8848.0) L("滑下一座珠峰", "Everest Descent") else L("累计落差 ${(n / 1000).toInt()} 千米", "${(n / 1000).toInt()} km Vertical") },
            { n -> if (n == 8848.0) L("累计滑行落差超过 8,848 米", "Ski more than 8,848 m of vertical in total") else L("累计滑行落差 ${n.toInt()} 米", "Ski ${n.toInt()} m of vertical in total") },
            L("米", "m")) { it.vertical }
        // Single-day vertical uses the best day, and there is no BRONZE rung here.
        val maxVert = days.maxOfOrNull { it.vertical } ?: 0.0
        for ((t, tier) in listOf(3000.0 to MedalTier.SILVER, 6000.0 to MedalTier.GOLD)) {
            val earned = maxVert >= t
            ach += Medal("dayvert-${t.toInt()}", L("单日落差 ${t.toInt()} 米", "${t.toInt()} m in a Day"),
                L("一天滑行落差超过 ${t.toInt()} 米", "Ski more than ${t.toInt()} m of vertical in one day"),
                "sun", null, listOf(Color(0xFFF29919), Color.White, Color(0xFFF29919)),
                if (earned) tier else MedalTier.LOCKED,
                if (earned) days.first { it.vertical >= t }.date.toString() else null,
                progress = (maxVert / t).toFloat().coerceAtMost(1f),
                progressText = if (earned) null else "${maxVert.toInt()} / ${t.toInt()} ${L("米", "m")}")
        }
        // The stored maximum speed is multiplied by 3.6, converting m/s to km/h. For example, 20
        // m/s gives 72 km/h, which earns 50 and 70 and shows 0.8 progress toward 90.
        val maxSpeed = (days.maxOfOrNull { it.maxSpeed } ?: 0.0) * 3.6
        for ((t, tier) in listOf(50.0 to MedalTier.BRONZE, 70.0 to MedalTier.SILVER, 90.0 to MedalTier.GOLD)) {
            val earned = maxSpeed >= t
            ach += Medal("speed-${t.toInt()}", L("风驰 ${t.toInt()} km/h", "${t.toInt()} km/h Club"),
                L("最高速度超过 ${t.toInt()} km/h（注意安全）", "Top speed above ${t.toInt()} km/h (ski safely)"),
                "bolt", t.toInt().toString(), listOf(Color(0xFFCC1A1A), Color(0xFF1A1A1A), Color(0xFFCC1A1A)),
                if (earned) tier else MedalTier.LOCKED,
                if (earned) days.first { it.maxSpeed * 3.6 >= t }.date.toString() else null,
                progress = (maxSpeed / t).toFloat().coerceAtMost(1f),
                progressText = if (earned) null else "${maxSpeed.toInt()} / ${t.toInt()} km/h")
        }
        // Distance is summed in metres and divided by 1000, so thresholds and progress are in
        // kilometres.
        val totalDist = days.sumOf { it.distance }
        ladder(ach, days, "dist", listOf(100.0 to MedalTier.BRONZE, 500.0 to MedalTier.SILVER, 2000.0 to MedalTier.GOLD),
            totalDist / 1000, "route",
            listOf(Color(0xFF33994D), Color.White, Color(0xFF33994D)),
            { n -> L("滑行 ${n.toInt()} 公里", "${n.toInt()} km Skied") },
            { n -> L("累计滑行距离 ${n.toInt()} 公里", "Ski ${n.toInt()} km in total") },
            "km") { it.distance / 1000 }
        // ISO date strings sort chronologically, so index t - 1 is the date on which the t-th
        // distinct resort was first visited. For example, t = 3 gives the third resort's first
        // visit.
        val firstDates = visits.values.map { it.first.toString() }.sorted()
        for ((t, tier) in listOf(3 to MedalTier.BRONZE, 10 to MedalTier.SILVER, 30 to MedalTier.GOLD)) {
            val earned = visits.size >= t
            ach += Medal("resorts-$t", L("雪场收集 $t 座", "$t Resorts"),
                L("在 $t 个不同的雪场滑过", "Ski at $t different resorts"),
                "map", t.toString(), listOf(Color(0xFF733399), Color.White, Color(0xFF733399)),
                if (earned) tier else MedalTier.LOCKED,
                if (earned) firstDates[t - 1] else null,
                progress = (visits.size.toFloat() / t).coerceAtMost(1f),
                progressText = if (earned) null else "${visits.size} / $t")
        }
        // Country medals carry a null date, since no per-country first visit is tracked.
        for ((t, tier) in listOf(2 to MedalTier.SILVER, 5 to MedalTier.GOLD)) {
            val earned = countries >= t
            ach += Medal("countries-$t", L("足迹 $t 国", "$t Countries"),
                L("在 $t 个国家或地区滑过雪", "Ski in $t countries or regions"),
                "globe", null, listOf(Color(0xFF1A8099), Color(0xFFF2D966), Color(0xFF1A8099)),
                if (earned) tier else MedalTier.LOCKED, null,
                progress = (countries.toFloat() / t).coerceAtMost(1f),
                progressText = if (earned) null else "$countries / $t")
        }
        // The sort is stable, so earned medals move to the front while keeping their relative
        // order, with specials still first within each group.
        val achSorted = ach.sortedByDescending { it.earned }
        return Result(resortMedals, achSorted, days.size, countries)
    }

    /**
     * Formats the number to three digits, so 7 becomes "No.007".
     */
    fun testerMedal(no: Int, since: String?) = Medal(
        "tester", L("首批雪友体验官", "Founding Insider"),
        L("雪迹传说第 $no 号体验官。谢谢你和我们一起把它做好。", "Snowprint Legend Insider No.$no. Thank you for building it with us."),
        "star", "No.%03d".format(no), listOf(Color(0xFF1A408C), Color(0xFFF2CC4D), Color.White, Color(0xFFF2CC4D), Color(0xFF1A408C)),
        MedalTier.SPECIAL, since,
    )

    /**
     * maxOf(1, need) avoids dividing by zero. For example, valid 3 and need 5 give progress 0.6
     * and "3 / 5", while need 0 is always GOLD.
     */
    fun referrerMedal(date: String?, valid: Int, need: Int) = Medal(
        "award-referrer", L("雪迹推荐官", "Snowprint Ambassador"),
        L("邀请了 $need 位雪友一起滑雪。点亮后可以一键生成小红书滑雪日记。",
            "Invited $need friends to ski together. Unlocks the one-tap ski diary pack."),
        "mega", null, listOf(Color(0xFFE8650F), Color.White, Color(0xFFE8650F), Color.White, Color(0xFFE8650F)),
        if (valid >= need) MedalTier.GOLD else MedalTier.LOCKED, date,
        progress = (valid.toFloat() / maxOf(1, need)).coerceAtMost(1f),
        progressText = if (valid >= need) null else "$valid / $need",
    )

    fun coachMedal(date: String?) = Medal(
        "award-coach", L("认证教练", "Certified Instructor"),
        L("雪迹认证教练。谢谢你把滑雪的快乐带给更多人！",
            "A Snowprint certified instructor. Thank you for sharing the joy of snow!"),
        "school", null, listOf(Color(0xFF14325C), Color(0xFFF2CC4D), Color.White, Color(0xFFF2CC4D), Color(0xFF14325C)),
        MedalTier.SPECIAL, date,
    )

    /** 荣誉汇总：账号的 awards 加上测试版状态里的荣誉，按 id 去重。 */
    fun specials(s: Beta.State, me: User?): List<Medal> {
        // A null user or an empty awards list contributes nothing, and awards that award rejects
        // are dropped.
        val fromSheet = (me?.awards ?: emptyList()).mapNotNull { award(it) }
        // distinctBy keeps the first occurrence, so an account award wins over a state award with
        // the same id.
        return (fromSheet + special(s)).distinctBy { it.id }
    }

    /** 单枚荣誉（键值表）→ Medal。字段：id/date/zh/en/detailZh/detailEn/center。 */
    fun award(o: Map<String, String>): Medal? {
        // An entry without both id and zh yields no medal.
        val id = o["id"] ?: return null
        val zh = o["zh"] ?: return null
        // 按 id 映射内置图标，其余走通用奖杯 + 传来的 center 字样
        if (id == "referrer") return referrerMedal(o["date"], 5, 5)
        if (id == "coach") return coachMedal(o["date"])
        // spark: 开头的瞬时奖励不生成勋章
        if (id.startsWith("spark:")) return null
        // Both coach milestones share one construction, and fifty selects the name, text, icon,
        // centre label and colours.
        if (id == "coach-10" || id == "coach-50") {
            val fifty = id == "coach-50"
            return Medal("award-$id", if (fifty) L("大神", "Grand Master") else L("桃李", "Ten Disciples"),
                if (fifty) L("已经教过 50 位雪迹学员。名副其实的大神！",
                    "Taught 50 Snowprint students. A true grand master!")
                else L("已经教过 10 位雪迹学员。桃李满天下，谢谢你把滑雪的快乐带给这么多人！",
                    "Taught 10 Snowprint students. Thank you for sharing the joy of snow with so many!"),
                if (fifty) "crown" else "spa",
                if (fifty) "50" else "10",
                if (fifty) listOf(Color(0xFF8C1A26), Color(0xFFF2CC4D), Color(0xFF8C1A26), Color(0xFFF2CC4D), Color(0xFF8C1A26))
                else listOf(Color(0xFF1E6B45), Color(0xFFF2CC4D), Color.White, Color(0xFFF2CC4D), Color(0xFF1E6B45)),
                tier = MedalTier.SPECIAL, date = o["date"])
        }
        // Any other id becomes a GOLD trophy. English falls back to zh, and the English detail
        // falls back to en and then to zh.
        return Medal(
            "award-$id",
            L(zh, o["en"] ?: zh),
            L(o["detailZh"] ?: zh, o["detailEn"] ?: o["en"] ?: zh),
            "trophy",
            o["center"],
            listOf(Color(0xFF8C1A26), Color(0xFFF2CC4D), Color(0xFF8C1A26)),
            tier = MedalTier.GOLD,
            date = o["date"],
        )
    }

    /**
     * State awards come first, followed by the tester medal only when a number is present.
     */
    fun special(s: Beta.State): List<Medal> = buildList {
        s.awards.mapNotNull { award(it) }.forEach { add(it) }
        s.no?.let { add(testerMedal(it, s.since)) }
    }

    fun initials(name: String): String {
        // These fixed Chinese words are removed before choosing initials.
        val n = name.replace("滑雪场", "").replace("滑雪度假区", "").replace("国际", "")
        // Any character in the CJK Unified Ideographs block makes the result the first two
        // characters of the stripped name.
        if (n.any { it.code in 0x4E00..0x9FFF }) return n.take(2)
        val stop = setOf("ski", "resort", "area", "the", "mountain", "de", "la")
        // Splits on runs of non-letters and drops stop words regardless of case.
        val w = n.split(Regex("[^\\p{L}]+")).filter { it.isNotBlank() && it.lowercase() !in stop }
        // Takes the uppercased first letters of up to two remaining words. If none remain, it uses
        // the stripped name's first two characters, so "The Ski Resort" gives "Th".
        return w.take(2).joinToString("") { it.first().uppercase() }.ifBlank { n.take(2) }
    }

    fun countryRibbon(cc: String): List<Color> {
        val red = Color(0xFFCC1A26); val white = Color.White; val blue = Color(0xFF1A4099)
        val gold = Color(0xFFFFD11A); val green = Color(0xFF1A8C4D); val dark = Color(0xFF1F1F1F)
        // Matching ignores case, but the fallback below sums the codes of cc exactly as given.
        return when (cc.uppercase()) {
            "FR" -> listOf(blue, white, red)
            "IT" -> listOf(green, white, red)
            "CH", "AT", "CA" -> listOf(red, white, red)
            "US" -> listOf(red, white, blue, white, red)
            "JP" -> listOf(white, red, white)
            "KR" -> listOf(white, red, blue, white)
            "CN" -> listOf(red, gold, red)
            "AR", "CL" -> listOf(blue, white, red)
            "DE" -> listOf(dark, red, gold)
            "ES", "AD" -> listOf(red, gold, red)
            "GB" -> listOf(blue, white, red, white, blue)
            "AU", "NZ" -> listOf(blue, red, white, blue)
            "NO" -> listOf(red, white, blue, white, red)
            "SE" -> listOf(blue, gold, blue)
            "FI" -> listOf(white, blue, white)
            else -> {
                // 其他国家：按国家码字符和从调色板里取一色
                val palette = listOf(blue, red, green, Color(0xFF733399), Color(0xFF1A8099))
                // The index is the sum of character codes modulo 5. For example, "NL" gives 78 +
                // 76 = 154, which selects the fifth colour.
                val c = palette[cc.sumOf { it.code } % palette.size]
                listOf(c, white, c)
            }
        }
    }

    /** ISO 国家码 → 国旗 emoji。不往 API 请求，用离线区域指示符组合。 */
    fun flag(cc: String): String {
        val c = cc.uppercase()
        // Anything other than exactly two characters yields an empty string. Each letter is offset
        // from 'A' into the regional indicator block, so "JP" becomes U+1F1EF U+1F1F5.
        if (c.length != 2) return ""
        // 区域指示符 U+1F1E6..U+1F1FF 成对拼国旗
        return c.map { ch -> String(Character.toChars(0x1F1E6 + (ch - 'A'))) }.joinToString("")
    }
}
