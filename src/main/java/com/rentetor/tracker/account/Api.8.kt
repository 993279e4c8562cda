package com.rentetor.tracker.account

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {

    /** Upload one coaching photo for courseId (raw JPEG); returns its id and absolute url. */
    suspend fun coursePhoto(courseId: String, bs: ByteArray): Pair<String, String> {
        // URLEncoder form-encodes, so a space in courseId is sent as "+".
        val j = call("/api/coach/course/photo?courseId=${URLEncoder.encode(courseId, "UTF-8")}", bs, "image/jpeg")
        val url = j.optString("url")
        // A url without an "http" prefix (which also covers "https") is treated as server-relative
        // and prefixed with baseUrl().
        return j.optString("id") to if (url.startsWith("http")) url else (baseUrl() + url)
    }

    /** Upload a map snapshot (PNG) for a course, returns its id. */
    suspend fun courseMapImg(courseId: String, png: ByteArray): String {
        val j = call("/api/coach/course/mapimg?courseId=${URLEncoder.encode(courseId, "UTF-8")}", png, "image/png")
        return j.optString("id")
    }

    /** Load the coach's custom skill list (null when the server has none).
     *  Returns Pair(ski, snowboard) lists of SkillItem. */
    suspend fun coachSkills(): Pair<List<SkillItem>, List<SkillItem>>? {
        val j = call("/api/coach/skills")
        // isNull is true both for a missing "skills" key and for an explicit JSON null; either way
        // the caller gets null, not two empty lists.
        if (j.isNull("skills")) return null
        val s = j.optJSONObject("skills") ?: return null
        // A missing array gives an empty list, and entries that are not objects are dropped rather
        // than failing the whole load.
        fun arr(list: JSONArray?) = (list?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()).map {
            // A JSON null "en" reaches here as the text "null" and is mapped to an empty string,
            // so SkillItem.en is never that literal.
            SkillItem(it.optString("key"), it.optString("zh"), it.optString("en").let { e -> if (e == "null") null else e } ?: "", it.optBoolean("builtin"), it.optBoolean("hidden"))
        }
        return arr(s.optJSONArray("ski")) to arr(s.optJSONArray("snowboard"))
    }

    private fun saveCoachSkillsArr(list: List<SkillItem>): JSONArray { val a = JSONArray(); list.forEach { a.put(JSONObject().put("key", it.key).put("zh", it.zh).put("en", it.en).put("builtin", it.builtin).put("hidden", it.hidden)) }; return a }

    /** Save the (hand-arranged) skill list. */
    suspend fun saveCoachSkills(ski: List<SkillItem>, board: List<SkillItem>) {
        call("/api/coach/skills", JSONObject().put("ski", saveCoachSkillsArr(ski)).put("snowboard", saveCoachSkillsArr(board)))
    }

    /** Coach sends comments + skill labels + photo ids + optional map snapshot id. */
    suspend fun courseSend(
        courseId: String,
        comments: Map<String, CourseComment>,
        skillLabels: Map<String, String>,
        photos: List<String>,
        mapImg: String?,
    ) {
        val cm = JSONObject()
        for ((k, v) in comments) cm.put(k, JSONObject().put("text", v.text).put("skills", JSONObject(v.skills)))
        call("/api/coach/course/send", JSONObject().put("courseId", courseId).put("comments", cm)
            .put("skillLabels", JSONObject(skillLabels))
            .put("photos", JSONArray(photos)).apply { if (mapImg != null) put("mapImg", mapImg) })
    }

    /** My course history. */
    suspend fun courseRecords(): List<CourseRecord> {
        val base = baseUrl()
        val arr = call("/api/course/records").optJSONArray("courses") ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
            val coach = objOrNull(o, "coach")
            CourseRecord(
                o.optString("id"), o.optString("date"), o.optString("resortName"), o.optString("role"),
                coach?.optString("nickname") ?: "",
                coach?.optString("avatar")?.let { if (it.isBlank() || it == "null") null else if (it.startsWith("http")) it else base + it },
                o.optInt("students"), parseSum(objOrNull(o, "summary")), o.optString("status"), o.optLong("start"),
            )
        }
    }

    /** Upload a course to the server. */
    suspend fun courseUpload(body: JSONObject): JSONObject =
        call("/api/course/upload", body)

    suspend fun packManifest(slug: String): JSONObject? = try {
        call("/api/public/pack?slug=${URLEncoder.encode(slug, "UTF-8")}")
    } catch (_: Throwable) { null }

    // ---------- raw downloads ----------
    /** Buffered download of a small file; false on failure. */
    suspend fun downloadSmall(url: String, out: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // The whole body is held in memory before writing, which is why this is only for small
            // files.
            val bytes = URL(url).readBytes()
            out.parentFile?.mkdirs()
            out.writeBytes(bytes)
            true
        } catch (_: Exception) { false }
    }

    /** Streamed download reporting the total size and the bytes received; false on failure. */
    suspend fun downloadFast(url: String, out: File, onTotal: (Long) -> Unit = {}, onBytes: (Long) -> Unit): Boolean =
        coroutineScope {
            withContext(Dispatchers.IO) {
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    try {
                        // A non-2xx status returns false before mkdirs or opening the output, so
                        // no file is created for it.
                        if (conn.responseCode !in 200..299) return@withContext false
                        // contentLengthLong is -1 when the server sends no length, so onTotal must
                        // accept an unknown size.
                        onTotal(conn.contentLengthLong)
                        out.parentFile?.mkdirs()
                        conn.inputStream.use { input ->
                            out.outputStream().use { output ->
                                val buf = ByteArray(64 * 1024)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    output.write(buf, 0, n)
                                    // onBytes receives each chunk's size, not a running total, so
                                    // the caller sums them for progress.
                                    onBytes(n.toLong())
                                }
                            }
                        }
                        true
                    } finally { conn.disconnect() }
                } catch (_: Exception) { false }
            }
        }

    /** Streamed single-connection download; false on failure. */
    suspend fun downloadTo(url: String, out: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                if (conn.responseCode !in 200..299) return@withContext false
                out.parentFile?.mkdirs()
                conn.inputStream.use { input -> out.outputStream().use { output -> input.copyTo(output) } }
                true
            } finally { conn.disconnect() }
        } catch (_: Exception) { false }
    }

    // ---------- groups ----------
    suspend fun groups(): List<Group> {
        // Unlike the opt* reads elsewhere, a missing "groups" array throws here instead of giving
        // an empty list.
        val arr = call("/api/groups").getJSONArray("groups")
        return List(arr.length()) { parseGroup(arr.getJSONObject(it)) }
    }
    suspend fun createGroup(name: String): Group = parseGroup(call("/api/groups", JSONObject().put("name", name)).getJSONObject("group"))
}
