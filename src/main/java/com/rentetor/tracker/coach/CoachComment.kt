/*
 * Builds a coach's feedback text for a practice session from a JSON template library read once
 * from the app assets and cached in a volatile field. generate picks localized templates under an
 * "en" or "zh" section and assembles four parts in order: an opening, one line per rated skill
 * grouped by level, a next-skill or all-good note, and a closing line. Each part comes from a
 * random pick among template variants, with placeholders filled from the session sums, differences
 * and skill names.
 */
package com.rentetor.tracker.coach

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.CourseSum
import com.rentetor.tracker.account.SkillItem
import com.rentetor.tracker.util.Lang
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object CoachComment {
    @Volatile private var lib: JSONObject? = null

    /**
     * A read or parse failure caches an empty object, so generate returns "" until the process
     * restarts.
     */
    private fun lib(): JSONObject = lib ?: runCatching {
        JSONObject(SkiApp.instance.assets.open("coach_comments.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() })
    }.getOrElse { JSONObject() }.also { lib = it }

    /**
     * Returns null for a missing or empty array, so callers skip that part.
     */
    private fun pick(a: JSONArray?): String? =
        if (a == null || a.length() == 0) null else a.optString(Random.nextInt(a.length()))

    /** 教练评语：岔路口开场 + 部位逐条 + 收尾。按练习所选部位即时生成。 */
    fun generate(items: List<SkillItem>, levels: Map<String, Int>, sum: CourseSum?, diff: CourseSum?, first: Boolean): String {
        val j = lib(); val lang = if (Lang.en) "en" else "zh"
        val tr = j.optJSONObject(lang) ?: return ""
        val tSkills = j.optJSONObject("skills") ?: JSONObject()
        val sep = tr.optString("sep")
        val seq = ArrayList<String>()

        // —— 第1段：今天怎么样（岔路口）——
        val open = tr.optJSONObject("open") ?: JSONObject()
        val better = tr.optJSONObject("better") ?: JSONObject()
        val tags = ArrayList<String>()        // 命中的开场类别
        val betterTags = ArrayList<String>()  // 只收真正的进步（更快/更多/翻垂直）
        if (diff != null) {
            // The gains must reach at least 1 km/h of speed, 1 run or 50 m of vertical; for
            // example, a speed gain of 2.35 renders as "2.4".
            if (diff.maxKmh >= 1) betterTags += better.optString("kmh").replace("{v}", "%.1f".format(diff.maxKmh))
            if (diff.runs >= 1) betterTags += better.optString("runs").replace("{v}", diff.runs.toInt().toString())
            if (diff.verticalM >= 50) betterTags += better.optString("vert").replace("{v}", diff.verticalM.toInt().toString())
        }
        // 岔路口：命中多路随机选一路，每类多模板
        if (betterTags.isNotEmpty()) tags += "better"
        if (first) tags += "first"
        if (sum != null && sum.runs >= 8) tags += "many"
        // With no tags the path is null and the "default" array is used; with first set and 10
        // runs, "first" and "many" are equally likely.
        val path = tags.randomOrNull()
        pick(open.optJSONArray(path ?: "default"))?.let {
            seq += it.replace("{better}", betterTags.randomOrNull().orEmpty())
                .replace("{runs}", (sum?.runs ?: 0.0).toInt().toString())
                .replace("{vert}", (sum?.verticalM ?: 0.0).toInt().toString())
        }

        // —— 第2段：部位逐条（进度信息 + 针对性建议）——
        val enabled = items.filter { !it.hidden }     // 隐藏部位不评语
        // Only levels 2, 1 and 0 are visited, so items without a level get no line.
        for (lv in listOf(2, 1, 0)) {
            val grp = enabled.filter { levels[it.key] == lv }
            if (grp.isEmpty()) continue
            // With five items at one level, two get their own lines and the other three share one
            // "multi" line through {list}.
            val head = if (grp.size <= 3) grp else grp.take(2)   // 超过三个时只点名两个，其余合并
            for (it in head) generateLine(tSkills, lang, tr, it, lv)?.let { seq += it }
            if (grp.size > 3)
                pick(tr.optJSONObject("multi")?.optJSONArray("$lv"))?.let { seq += it.replace("{list}", generateList(tr, lang, grp.drop(2))) }
        }

        // —— 第3段：没掌握的 / 下一个学什么 ——
        val rated = enabled.filter { levels[it.key] != null }
        if (rated.isEmpty()) pick(tr.optJSONArray("noSkills"))?.let { seq += it }
        else if (rated.none { levels[it.key] == 0 }) {
            // The suggested item is the first enabled item after the last rated one; with A, B and
            // C where only A is rated, it is B.
            val nextItem = enabled.indexOfLast { levels[it.key] != null }.let { enabled.drop(it + 1).firstOrNull() }
            if (nextItem != null) pick(tr.optJSONArray("next"))?.let { seq += it.replace("{s}", generateName(lang, nextItem)) }
            else pick(tr.optJSONArray("allGood"))?.let { seq += it }
        }

        // —— 第4段：收尾寄语 ——
        pick(tr.optJSONArray("close"))?.let { seq += it }
        return seq.map { s -> if (s.isNotEmpty()) s[0].uppercaseChar() + s.substring(1) else s }.joinToString(sep)
    }

    /**
     * Built-in English labels start lowercase so they read well mid-sentence; custom labels keep
     * their case.
     */
    private fun generateName(lang: String, item: SkillItem): String =
        if (lang == "en" && item.builtin) item.label.replaceFirstChar { it.lowercaseChar() } else item.label

    private fun generateLine(skills: JSONObject, lang: String, tr: JSONObject, it: SkillItem, lv: Int): String? {
        pick(skills.optJSONObject(it.key)?.optJSONObject(lang)?.optJSONArray("$lv"))?.let { return it }
        return pick(tr.optJSONObject("custom")?.optJSONArray("$lv"))?.replace("{s}", generateName(lang, it))
    }

    private fun generateList(tr: JSONObject, lang: String, sks: List<SkillItem>): String {
        val names = sks.map { generateName(lang, it) }
        // With names A, B and C, a listSep of ", " and a listLast of " and ", this gives "A, B and
        // C".
        return if (names.size == 1) names[0]
        else names.dropLast(1).joinToString(tr.optString("listSep")) + tr.optString("listLast") + names.last()
    }
}
