package com.rentetor.tracker.account

import com.rentetor.tracker.util.L
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object Api {

    /** 结束课程, 返回更新后的 CourseInfo. */
    suspend fun courseEnd(courseId: String): CourseInfo {
        val j = call("/api/coach/course/end", JSONObject().put("courseId", courseId))
        return parseCourse(j.getJSONObject("course"))
    }

    suspend fun courseGet(id: String): CourseLive {
        // The id is one path segment, so reserved characters must be encoded.
        val j = call("/api/course/" + URLEncoder.encode(id, "UTF-8"))
        val base = baseUrl()
        fun url(o: JSONObject?): String? {
            // Android's org.json returns the text "null" for a JSON null, so that text is filtered
            // out like a blank. Relative paths get the base URL; the "http" prefix also matches
            // "https".
            val u = o?.optString("avatar")?.takeIf { it.isNotBlank() && it != "null" } ?: return null
            return if (u.startsWith("http")) u else base + u
        }
        val coach = j.optJSONObject("coach")
        val arr = j.optJSONArray("members")
        // Entries that are not objects are dropped, so members can be shorter than the array.
        val rows = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
        val members = rows.map { j2 ->
            val u   = j2.optJSONObject("user")
            val pts = j2.optJSONArray("pts")
            val raw = u?.optString("nickname") ?: ""
            CourseMember(
                userId = j2.optString("userId"),
                role = j2.optString("role"),
                color = j2.optInt("color"),
                nickname = raw.ifBlank { L("已注销", "Deleted") },
                avatarUrl = url(u),
                hasData = (pts?.length() ?: 0) > 0 ||
                    (!j2.isNull("summary") && j2.optJSONObject("summary") != null)
            )
        }
        val course = j.getJSONObject("course")
        return CourseLive(
            info = parseCourse(course),
            coachNickname = coach?.optString("nickname") ?: "",
            coachAvatarUrl = url(coach),
            members = members,
            qr = if (j.isNull("qr")) null else parseQr(j.optJSONObject("qr")),
            raw = j
        )
    }

    /* ---- 课程结算 (轨迹/草稿/已发布邮件) ---- */

    fun parseSum(o: JSONObject?): CourseSum? = o?.let {
        // Missing fields become 0.0, so one absent metric does not drop the whole summary.
        CourseSum(
            it.optDouble("runs", 0.0), it.optDouble("lifts", 0.0),
            it.optDouble("distanceM", 0.0), it.optDouble("verticalM", 0.0),
            it.optDouble("maxKmh", 0.0), it.optDouble("durationS", 0.0)
        )
    }

    /**
     * isNull is true both for a missing key and for JSON null, so each case yields null.
     */
    private fun objOrNull(o: JSONObject, k: String): JSONObject? =
        if (o.isNull(k)) null else o.optJSONObject(k)

    private fun parseDraftStudent(s: JSONObject): DraftStudent {
        val prev = objOrNull(s, "prev")
        return DraftStudent(
            userId       = s.optString("userId"),
            summary      = parseSum(objOrNull(s, "summary")),
            prevDate     = prev?.optString("date") ?: "",
            prevSummary  = parseSum(prev?.let { objOrNull(it, "summary") }),
            diff         = parseSum(objOrNull(s, "diff")),
            verified     = s.optBoolean("verified")
        )
    }

    private fun parseImgs(a: JSONArray?): List<Pair<String, String>> {
        val base = baseUrl()
        return (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }.map {
            val id = it.optString("id")
            val url = it.optString("url")
            id to (if (url.startsWith("http")) url else base + url)
        }
    }

    suspend fun courseDetail(id: String): CourseDetail {
        // Detail reads the raw JSON of the same response, so it needs only one request.
        val live = courseGet(id)
        val j = live.raw
        val base = baseUrl()
        val tracks = (0 until (j.optJSONArray("members")?.length() ?: 0))
            .mapNotNull { j.optJSONArray("members")?.optJSONObject(it) }
            .map { m ->
                val u   = objOrNull(m, "user")
                val pa  = m.optJSONArray("pts") ?: JSONArray()
                val la = DoubleArray(pa.length()); val lo = DoubleArray(pa.length())
                for (i in 0 until pa.length()) {
                    // Each point is an array with latitude at index 1 and longitude at index 2.
                    // Entries that are not arrays leave 0.0, so lats and lons always match the
                    // length of pts.
                    pa.optJSONArray(i)?.let { p -> la[i] = p.optDouble(1); lo[i] = p.optDouble(2) }
                }
                val raw = u?.optString("nickname") ?: ""
                CourseTrack(
                    userId      = m.optString("userId"),
                    role        = m.optString("role"),
                    color       = m.optInt("color"),
                    nickname    = raw.ifBlank { L("已注销", "Deleted") },
                    avatarUrl   = u?.optString("avatar")?.takeIf { it.isNotBlank() && it != "null" }
                                    ?.let { if (it.startsWith("http")) it else base + it },
                    summary     = parseSum(objOrNull(m, "summary")),
                    lats        = la, lons = lo,
                    verified    = if (m.has("verified") && !m.isNull("verified"))
                                      m.optBoolean("verified") else null
                )
            }
        // 草稿
        val draft = objOrNull(j, "draft")?.let { d ->
            val exts = d.optJSONArray("ext")
            CourseDraft(
                coachSummary = parseSum(objOrNull(d, "coach")),
                students     = (0 until (d.optJSONArray("students")?.length() ?: 0))
                                .mapNotNull { d.optJSONArray("students")?.optJSONObject(it) }
                                .map { parseDraftStudent(it) },
                ext = (0 until (exts?.length() ?: 0))
                            .mapNotNull { exts?.optJSONObject(it) }
                            .map { e -> DraftExt(e.optString("key"), e.optString("name"), e.optBoolean("hasEmail")) }
            )
        }
        // 已发布 (comments/photos/mapImg + 发送汇总)
        val sent = objOrNull(j, "sent")?.let { s ->
            val cm = s.optJSONObject("comments") ?: JSONObject()
            // Keyed by user id. A missing entry or skills object gives empty text and an empty
            // skill map.
            val comments = cm.keys().asSequence().associate { uid ->
                val e = cm.optJSONObject(uid) ?: JSONObject()
                val sk = e.optJSONObject("skills") ?: JSONObject()
                uid to CourseComment(
                    text   = e.optString("text"),
                    skills = sk.keys().asSequence().associate { it to sk.optInt(it) }
                )
            }
            val labelsObj = s.optJSONObject("skillLabels") ?: JSONObject()
            val mail = objOrNull(s, "mail")
            CourseSent(
                auto = s.optBoolean("auto"),
                comments     = comments,
                skillLabels  = labelsObj.keys().asSequence().associate { it to labelsObj.optString(it) },
                photos       = parseImgs(s.optJSONArray("photos")),
                mapImgUrl    = objOrNull(s, "mapImg")?.optString("url")
                                    ?.let { if (it.startsWith("http")) it else base + it },
                mailTotal    = mail?.optInt("total") ?: 0,
                mailOk       = mail?.optInt("ok") ?: 0,
                mailFailed   = mail?.optInt("failed") ?: 0
            )
        }
        return CourseDetail(
            live     = live,
            members  = tracks,
            draft    = draft,
            sent     = sent,
            photos   = parseImgs(j.optJSONArray("photos")),
            mine     = objOrNull(j, "mine")?.let { parseDraftStudent(it) }
        )
    }

}
