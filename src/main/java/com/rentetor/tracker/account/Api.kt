package com.rentetor.tracker.account

import android.content.Context
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.data.ResortInfo
import com.rentetor.tracker.data.ResortStats
import com.rentetor.tracker.group.GroupPrefs
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object Api {
    /** 官方账号 id（徽章/认证） */
    const val OFFICIAL_ID = "0000000000000001"

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    private val _me = MutableStateFlow<User?>(null)
    val me: StateFlow<User?> = _me
    val bannedMessage = MutableStateFlow<String?>(null)

    private val _badges = MutableStateFlow(Badges())
    val badges: StateFlow<Badges> = _badges
    /** 我的教练身份；登出时清空。 */
    private val coachState = MutableStateFlow<CoachMe?>(null)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)

    fun token(ctx: Context = SkiApp.instance): String? = prefs(ctx).getString("token", null)

    /** 恢复缓存的会话（不发网络）；解析失败则置空 */
    fun restore(ctx: Context) {
        val s = prefs(ctx).getString("user", null) ?: return
        // An unparsable cached user leaves me as null but keeps the stored string.
        _me.value = runCatching { parseUser(JSONObject(s), baseUrl(ctx)) }.getOrNull()
    }

    /** 基地址（从 group WS server 推出 http） */
    fun baseUrl(ctx: Context = SkiApp.instance): String {
        val s = GroupPrefs.normalizeUrl(GroupPrefs.server(ctx))
        return when {
            s.startsWith("wss://") -> "https://" + s.removePrefix("wss://")
            s.startsWith("ws://") -> "http://" + s.removePrefix("ws://")
            else -> s
        }.trimEnd('/')
    }

    internal fun saveSession(ctx: Context, token: String?, user: JSONObject?) {
        val e = prefs(ctx).edit()
        // A null token with a non-null user keeps the previously stored token.
        if (token != null) e.putString("token", token)
        if (user != null) e.putString("user", user.toString())
        else { e.remove("user"); e.remove("token") }
        e.apply()
        _me.value = if (user != null) parseUser(user, baseUrl(ctx)) else null
        if (user == null) {
            _badges.value = Badges()
            coachState.value = null
            com.rentetor.tracker.ui.CoachData.clear(ctx)   // 登出即清
        }
    }

    /** 通用 JSON 请求（IO 线程执行） */
    private suspend fun call(path: String, body: Any? = null, contentType: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(baseUrl() + path)
            // Without a stored token the request goes out with no Authorization header.
            token()?.let { req.header("Authorization", "Bearer $it") }
            if (body != null) {
                // A body is always POSTed; with no contentType it is sent as JSON.
                val type = contentType?.toMediaType() ?: JSON_TYPE
                req.post(body.toString().toRequestBody(type))
            }
            // HTTP status is never checked, so error replies are parsed like successes; an empty
            // body becomes an empty object, and a non-JSON body throws JSONException.
            http.newCall(req.build()).execute().use { resp -> JSONObject(resp.body?.string() ?: "{}") }
        }

    /** GET /api/public/transport */
    suspend fun transport(): JSONObject = call("/api/public/transport")
    /** GET /api/public/ads */
    suspend fun ads(): JSONObject = call("/api/public/ads")
    /** 雪场头图 — GET /api/public/resort-covers */
    suspend fun resortCovers(): JSONObject = call("/api/public/resort-covers")
    /**
     * 雪场百科 — GET /api/public/resort?slug= 或 ?name=，可附 &lat=&lon=
     * 失败返回 null。
     */
    @Suppress("LongParameterList")
    suspend fun resortInfo(name: String, lat: Double?, lon: Double?, slug: String? = null): ResortInfo? {
        val url = buildString {
            append("/api/public/resort?")
            // A non-blank slug wins over name; lat/lon are added only when both are present.
            if (!slug.isNullOrBlank()) append("slug=").append(java.net.URLEncoder.encode(slug, "UTF-8"))
            else append("name=").append(java.net.URLEncoder.encode(name, "UTF-8"))
            if (lat != null && lon != null) append("&lat=").append(lat).append("&lon=").append(lon)
        }
        // Network or parse failures return null instead of throwing.
        val j = runCatching { call(url) }.getOrNull() ?: return null
        if (!j.optBoolean("ok")) return null
        val r = j.optJSONObject("resort") ?: return null
        val st = r.optJSONObject("stats")
        // Stats become null when the parsed values fail hasAny.
        val stats = st?.let {
            ResortStats(
                piste = it.optInt("pistes"), lift = it.optInt("lifts"),
                totalKm = it.optDouble("totalKm", 0.0), longestKm = it.optDouble("longestKm", 0.0),
                easy = it.optInt("beginner"), mid = it.optInt("intermediate"), hard = it.optInt("advanced"),
            ).takeIf { s -> s.hasAny }
        }
        return ResortInfo(
            slug = r.optString("slug"),
            zh = r.optString("zh"), en = r.optString("en"),
            intro = r.optString("intro"), cc = r.optString("cc"),
            lat = r.optDouble("lat", 0.0), lon = r.optDouble("lon", 0.0),
            stats = stats,
            webUrl = r.optString("webUrl"),
            updatedAt = j.optLong("updatedAt"),   // 取自顶层
        )
    }
    /**
     * 广告点击上报 — POST /api/public/ads/click，body {id}。
     */
    suspend fun adClick(id: String?) {
        call("/api/public/ads/click", JSONObject().put("id", id))
    }
    /**
     * 服务器侧天气反代 — GET /api/weather；pts 最多取前 40 个点，以 "lat,lon;..." 传递。
     */
    suspend fun weather(
        lat: Double, lon: Double, start: String, end: String, pts: List<Pair<Double, Double>>,
    ): JSONObject {
        // Locale.US keeps '.' as the decimal separator; (46.5, 7.25) becomes "46.50000,7.25000".
        // Points after the 40th are dropped.
        val pstr = pts.take(40).joinToString(";") { "%.5f,%.5f".format(Locale.US, it.first, it.second) }
        return call("/api/weather?lat=$lat&lon=$lon&start=$start&end=$end&pts=" +
            java.net.URLEncoder.encode(pstr, "UTF-8"))
    }

    suspend fun register(username: String, password: String, nickname: String?) {
        val j = call("/api/register", JSONObject()
            .put("username", username).put("password", password).put("nickname", nickname))
        // getString/getJSONObject throw when the reply lacks token or user, so a failed call
        // leaves the stored session untouched.
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    suspend fun quickStart(nickname: String?) {
        val j = call("/api/quick", JSONObject().put("nickname", nickname))
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    suspend fun setLogin(username: String?, password: String, oldPassword: String?) {
        val j = call("/api/account", JSONObject().put("password", password)
            .apply { if (!username.isNullOrBlank()) put("username", username);
                     if (!oldPassword.isNullOrBlank()) put("oldPassword", oldPassword) })
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    suspend fun login(username: String, password: String) {
        val j = call("/api/login", JSONObject().put("username", username).put("password", password))
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    /** 忘记密码 — POST /api/password/forgot，按用户名 */
    suspend fun passwordForgot(username: String): ForgotResult {
        val j = call("/api/password/forgot", JSONObject().put("username", username.trim()))
        return ForgotResult(
            j.optString("email").takeIf { it != "null" } ?: "",
            j.optBoolean("noEmail"), j.optLong("no"))
    }

}
