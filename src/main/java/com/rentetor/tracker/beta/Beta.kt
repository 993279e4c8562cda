/*
 * Keeps the local beta-tester profile (number, start date, upload switch, awards, uploaded days)
 * in SharedPreferences, mirrors it in a StateFlow, syncs it from the server and uploads daily
 * track packages. Every profile change goes through save, which publishes to the flow and then
 * persists. refresh, activate and setUpload can each end in uploadPending, which a Mutex runs one
 * at a time. It walks recent days oldest first, builds each package with payload and records each
 * accepted day so it is not sent again. diagText and feedback assemble support text and feedback
 * JSON.
 */
package com.rentetor.tracker.beta

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.analysis.RideAnalyzer
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.Lang

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.zip.GZIPOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * 体验官状态：本机缓存云端的编号、奖徽与已上传记录，并按天上传轨迹。
 */
object Beta {

    /**
     * Immutable snapshot held by the flow; uploading is never persisted by save, so it always
     * starts false after a restart.
     */
    data class State(
        val no: Int? = null,                       // 非空即体验官
        val since: String? = null,
        val upload: Boolean = false,
        val awards: List<Map<String, String>> = emptyList(),
        val uploaded: Set<String> = emptySet(),    // 已上传天 date
        val uploading: Boolean = false,
    ) {
        /**
         * A non-null number is the only tester marker; since and awards are not checked.
         */
        val isTester get() = no != null
    }

    /** 清单页，按语言分流。 */
    val checklistUrl: String get() =
        if (Lang.en) "https://beta.example/en/beta/checklist"
        else         "https://beta.example/beta/checklist"

    val applyUrl: String get() =
        if (Lang.en) "https://beta.example/en/beta"
        else         "https://beta.example/beta"

    /**
     * Re-fetched on each access; the application context is used, so it does not depend on any
     * screen's lifetime.
     */
    private val prefs get() = SkiApp.instance.getSharedPreferences("beta", Context.MODE_PRIVATE)

    /**
     * Loaded once when the object is first touched, so the migration in load runs at that moment.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<State> = _state

    /**
     * Rebuilds the State from stored keys; a malformed awards JSON falls back to an empty list
     * instead of failing startup.
     */
    private fun load(): State {
        val p = prefs
        val awards = runCatching {
            val arr = JSONArray(p.getString("awards", "[]"))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Each award object becomes a flat string map; non-string values are stringified
                // by optString.
                o.keys().asSequence().associateWith { k -> o.optString(k) }
            }
        }.getOrDefault(emptyList())
        // 一次性迁移：v2 起轨迹默认上传；之后用户主动关掉就是关。
        var upload = p.getBoolean("upload", true)
        // The up_on_v2 marker makes this run once per install: upload is forced on a single time,
        // and later user choices stick.
        if (!p.getBoolean("up_on_v2", false)) {
            upload = true
            p.edit().putBoolean("up_on_v2", true).putBoolean("upload", true).apply()
        }
        // No number is stored as an absent key, so contains distinguishes "not a tester" from a
        // stored 0.
        return State(
            no = if (p.contains("no")) p.getInt("no", 0) else null,
            since = p.getString("since", null),
            upload = upload,
            awards = awards,
            uploaded = p.getStringSet("uploaded", emptySet())?.toSet() ?: emptySet(),
        )
    }

    /**
     * The flow is updated before the asynchronous apply, so observers see the change even if the
     * disk write lags.
     */
    private fun save(s: State) {
        _state.value = s
        val e = prefs.edit()
        // Removing the key rather than writing 0 keeps load's contains check meaningful.
        if (s.no != null) e.putInt("no", s.no) else e.remove("no")
        e.putString("since", s.since)
        e.putBoolean("upload", s.upload)
        val arr = JSONArray(); for (a in s.awards) arr.put(JSONObject(a))
        e.putString("awards", arr.toString())
        // Uploaded days are stored as ISO date strings in a string set.
        e.putStringSet("uploaded", s.uploaded)
        e.apply()
    }

    /** 清空本机状态。 */
    fun clear() = save(State())

    /**
     * 从云端拉取当前账号，持久化 no/since/upload/awards。
     * 未登录不拉取；云端明确返回非体验官时清空本机编号与奖徽。
     */
    suspend fun refresh() {
        // Signed-out users skip the request, and local state is kept.
        if (Api.me.value == null) return
        // Any network or parse failure ends the refresh quietly with local state untouched.
        val me = runCatching { Api.betaMe() }.getOrNull() ?: return
        // Server values replace local no, since, upload and awards; uploaded is kept, so
        // already-sent days are not resent.
        if (me.optBoolean("tester")) {
            val awards = me.optJSONArray("awards") ?: JSONArray()
            val list = (0 until awards.length()).map { i ->
                val o = awards.getJSONObject(i)
                o.keys().asSequence().associateWith { k -> o.optString(k) }
            }
            save(_state.value.copy(
                no = me.optInt("no"),
                since = me.optString("since").ifBlank { null },
                upload = me.optBoolean("upload"),
                awards = list,
            ))
            uploadPending()
        } else if (me.has("tester")) {
            // API 成功响应但不再是体验官 → 清空本机旧数据
            save(_state.value.copy(no = null, since = null, awards = emptyList()))
        }
        // Also runs for signed-in non-testers, since uploading does not require a tester number.
        uploadPending()
    }

    /** 激活码转正，之后从云端重新同步。 */
    suspend fun activate(code: String) {
        // Normalises input, so " ab12 " is sent as "AB12".
        val c = code.trim().uppercase()
        // Not wrapped, so a rejected code throws to the caller before any local state changes.
        val r = Api.betaActivate(c)
        // The start date is set locally to today and may be overwritten by the server value during
        // refresh.
        save(_state.value.copy(no = r.optInt("no"), since = LocalDate.now().toString()))
        // 立即在服务端打开上传开关，失败忽略。
        runCatching { Api.betaSettings(true) }
        refresh()
    }

    /**
     * The local switch changes first and stays even if the server call fails.
     */
    suspend fun setUpload(on: Boolean) {
        save(_state.value.copy(upload = on))
        // 服务端同步失败不回滚。
        runCatching { Api.betaSettings(on) }
        // 开启时立刻补传未上传的天。
        if (!on) return
        uploadPending()
    }

    /**
     * Serialises uploadPending so overlapping callers cannot send the same day twice.
     */
    private val lock = Mutex()

    /**
     * 上传最近 30 天内所有未传的天（开启上传且已登录才会做）。逐天传，已传记录，失败即停。
     * 串行：等锁后执行。
     */
    suspend fun uploadPending() {
        // The early return below leaves the lambda, and withLock still releases the mutex.
        lock.withLock {
            val s = _state.value
            if (!s.upload || Api.me.value == null) return
            // The flag is cleared in finally, so a thrown error cannot leave it stuck on.
            _state.update { it.copy(uploading = true) }
            try {
                withContext(Dispatchers.IO) {
                    // ISO yyyy-MM-dd strings sort in date order, so plain string comparison picks
                    // the last 30 days.
                    val cutoff = LocalDate.now().minusDays(30).toString()
                    val todayStr = LocalDate.now().toString()
                    for (d in Honors.loadDays(SkiApp.instance).sortedBy { it.date }) {
                        val ds = d.date.toString()
                        // 只传最近 30 天。
                        if (ds < cutoff) continue
                        // 跳过演示数据。
                        if (d.demo) continue
                        // Reads the live state rather than s, so days saved earlier in this loop
                        // are seen.
                        if (ds in _state.value.uploaded) continue
                        // 正在录制的当天不传。
                        if (ds == todayStr && TrackingState.live.value.recording) continue
                        // Days with too few points are skipped without being recorded, so they are
                        // checked again on the next run.
                        val payload = payload(d) ?: continue
                        // 失败记日志并停止。
                        val r = runCatching { Api.betaUpload(payload) }
                            .onFailure { Diag.log("beta upload $ds: ${it.message}") }
                        // Stopping at the first failure leaves later days for the next call,
                        // keeping uploads in date order.
                        if (r.isFailure) break
                        // Each success is persisted at once, so a crash mid-loop does not resend
                        // finished days.
                        save(_state.value.copy(uploaded = _state.value.uploaded + ds))
                    }
                }
            } finally {
                _state.update { it.copy(uploading = false) }
            }
        }
    }

    /**
     * 一天的包：摘要 + 5 秒一个点的降采轨迹（gzip 后 Base64）+ 诊断。
     * 点的时间是相对当日第一点的秒数。少于 30 个点时返回 null。
     */
    private suspend fun payload(o: Honors.Day): JSONObject? {
        val db = SkiApp.db
        val pts = db.points().forSessions(o.sessionIds)
        // Fewer than 30 points is treated as too little to send.
        if (pts.size < 30) return null
        val st = RideAnalyzer.analyze(pts.map { it.toFix() })

        val t0 = pts.first().time
        // Starting last at -10 s ensures the first point is always kept; points at 0, 2, 5, 6 and
        // 11 s keep 0, 5 and 11.
        val ds5 = mutableListOf<JSONArray>(); var last = -10_000L
        for (p in pts) {
            if (p.time - last < 5_000L) continue; last = p.time
            ds5.add(JSONArray()
                .put(( p.time - t0) / 1000)
                .put(Math.round(p.lat * 1e6) / 1e6).put(Math.round(p.lon * 1e6) / 1e6)
                .put(Math.round(p.altitude)).put(Math.round(p.accuracy))
                .put(Math.round(p.speed * 10) / 10.0))
        }
        // t0 is absolute, and each point's first field is seconds after it.
        val ptsJson = JSONObject().put("t0", t0).put("pts", JSONArray(ds5)).toString()

        // Compressed in memory; use closes the gzip stream so its trailer is written before bytes
        // are taken.
        val gz = ByteArrayOutputStream().also { bo ->
            GZIPOutputStream(bo).use { it.write(ptsJson.toByteArray()) }
        }.toByteArray()

        // Non-positive accuracies are dropped so they do not pull the average down.
        val accs = pts.map { it.accuracy }.filter { it > 0 }
        val day = o.date.toString()
        val summary = JSONObject()
            .put("runs", st.stats.runCount).put("lifts", st.stats.liftCount)
            .put("distanceM", st.stats.runDistance.toInt())
            .put("verticalM", st.stats.runVertical.toInt())
            .put("maxKmh", Math.round(st.stats.maxSpeed * 36) / 10.0)
            .put("durationS", st.stats.totalTimeMs / 1000)
            .put("liftTimeS", st.stats.liftTimeMs / 1000)
        o.resortKey?.let { summary.put("resortId", it) }
        o.resortName?.let { summary.put("resortName", it) }

        val (b0, b1) = Diag.batteryOf(day)
        // Counts consecutive points more than 30 s apart as signal gaps.
        val gaps = pts.zipWithNext().count { (a, b) -> b.time - a.time > 30_000L }
        val diag = JSONObject()
            .put("batteryStart", b0).put("batteryEnd", b1)
            .put("gps", JSONObject()
                .put("fixes", pts.size)
                .put("avgAcc", if (accs.isEmpty()) 0L else Math.round(accs.average()))
                .put("gaps", gaps))
            .put("ptt", JSONObject(Diag.pttCounts(day)))
            .put("errors", JSONArray(Diag.lines().takeLast(200)))

        // The track goes in as one Base64 line; NO_WRAP avoids embedded newlines in the JSON
        // string.
        return JSONObject()
            .put("day", day).put("build", Diag.build)
            .put("platform", "android").put("device", Diag.device).put("os", Diag.os)
            .put("summary", summary)
            .put("track", Base64.encodeToString(gz, Base64.NO_WRAP))
            .put("diag", diag)
    }

    /** 上传诊断文本。 */
    fun diagText(): String = buildString {
        val st = _state.value
        append("上传轨迹: ")
        append(if (st.upload) "开（默认开）" else "关"); appendLine()
        append("体验官编号: "); append(st.no ?: "不是体验官（不影响上传）"); appendLine()
        append("已上传天数: ${st.uploaded.size}"); appendLine()
        // Attempt details come from the same beta preferences; a timestamp of 0 means no attempt
        // was recorded.
        val attempt = prefs.getLong("up_at", 0)
        val ok = prefs.getBoolean("up_ok", false)
        val err = prefs.getString("up_err", "") ?: ""
        if (attempt > 0) {
            append("最近上传尝试: ")
            // Locale.US keeps the digits ASCII whatever the device language.
            append(SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(attempt)))
            append(if (ok) " 成功" else " 失败")
            appendLine()
            if (!ok && err.isNotBlank()) { append("上传错误: $err"); appendLine() }
        } else {
            appendLine("最近上传尝试: 还没有")
        }
    }

    /**
     * 提交反馈。有截图时缩放、压缩后作为 image 附上。
     */
    suspend fun feedback(text: String, image: Bitmap?) {
        val body = JSONObject()
            .put("text", text).put("build", Diag.build)
            .put("platform", "android").put("device", Diag.device).put("os", Diag.os)
            .put("diag", Diag.snapshot())
        // Image work runs on Default so scaling and compressing stay off the caller's thread.
        image?.let {
            body.put("image", withContext(Dispatchers.Default) {
                // 最长边缩到 1400，JPEG 质量逐步降低直到不超过 900KB（质量不低于 20）。
                val resized = run {
                    val mx = maxOf(it.width, it.height)
                    // Keeps the aspect ratio: a 4000×3000 image becomes 1400×1050.
                    if (mx <= 1400) it
                    else Bitmap.createScaledBitmap(it, it.width * 1400 / mx, it.height * 1400 / mx, true)
                }
                // Tries qualities 75, 60, 45 and 30 at most; after 30, q drops to 15 and ends the
                // loop even if the image is still over 900 KB.
                var q = 75
                var bytes: ByteArray
                do {
                    val bo = ByteArrayOutputStream()
                    resized.compress(Bitmap.CompressFormat.JPEG, q, bo)
                    bytes = bo.toByteArray()
                    q -= 15
                } while (bytes.size > 900_000 && q > 20)
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            })
        }
        // Errors from the send are not caught and reach the caller.
        Api.betaFeedback(body)
    }
}
