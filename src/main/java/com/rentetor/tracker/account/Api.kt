/*
 * Wraps the app's HTTP JSON backend in one singleton. Most suspend methods build a path with an
 * optional JSON or byte body, send it through call on the IO dispatcher, and map the returned
 * JSONObject into app data classes. Account responses go through saveSession, which stores the
 * token and user JSON in the "account" SharedPreferences and publishes the parsed User through the
 * me StateFlow; badges and coach state sit in their own flows and are reset when the user becomes
 * null. Relative avatar and image paths are made absolute with baseUrl, which is derived from the
 * group WebSocket server setting. restore republishes the cached user without network, and the
 * blocked-user checks read me, so they reflect the last saved or locally adjusted user; the raw
 * file downloads skip call and use HttpURLConnection directly.
 */
package com.rentetor.tracker.account

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.data.ResortInfo
import com.rentetor.tracker.data.ResortStats
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.util.L
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Shared state lives in the flows below and in the "account" preferences, so every screen that
 * calls this object sees the same session and badge values.
 */
object Api {
    /** 官方账号 id（徽章/认证） */
    const val OFFICIAL_ID = "0000000000000001"

    /**
     * One client instance is shared so its connection pool is reused; a connect slower than 15 s
     * or a read stalled for more than 30 s fails the request.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Null means signed out. Only saveSession, restore and setBlockedLocal write it; callers
     * observe the read-only me view.
     */
    private val _me = MutableStateFlow<User?>(null)
    val me: StateFlow<User?> = _me
    val bannedMessage = MutableStateFlow<String?>(null)

    /**
     * Holds unread, request and live-group data filled by refreshBadges; it is reset to an empty
     * Badges() when the session is cleared or refreshBadges runs with no user.
     */
    private val _badges = MutableStateFlow(Badges())
    val badges: StateFlow<Badges> = _badges
    /** 我的教练身份；登出时清空。 */
    private val coachState = MutableStateFlow<CoachMe?>(null)

    /**
     * The "account" file stores the token, the serialized user JSON and installId, all private to
     * the app.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * Defaults to the application instance so code without a Context can read it; returns null
     * before the first login and after logout or account deletion.
     */
    fun token(ctx: Context = SkiApp.instance): String? = prefs(ctx).getString("token", null)

    /** 恢复缓存的会话（不发网络）；解析失败则置空 */
    fun restore(ctx: Context) {
        // Reads the user JSON last written by saveSession; no request is made here.
        val s = prefs(ctx).getString("user", null)
        // runCatching turns corrupt cached JSON, or a cached user without "id" (getString throws),
        // into a signed-out state instead of a crash at startup; the stored token is left as it
        // is.
        _me.value = s?.let { runCatching { parseUser(JSONObject(it), baseUrl(ctx)) }.getOrNull() }
    }

    /** 基地址（从 group WS server 推出 http） */
    fun baseUrl(ctx: Context = SkiApp.instance): String {
        // The HTTP base is taken from the group server setting, so changing that server also moves
        // every REST call and every resolved avatar URL.
        val s = GroupPrefs.normalizeUrl(GroupPrefs.server(ctx))
        // A wss scheme becomes https, ws becomes http and any other value passes through
        // unchanged; trailing slashes are trimmed so paths such as "/api/me" can be appended
        // directly.
        return when {
            s.startsWith("wss://") -> "https://" + s.removePrefix("wss://")
            s.startsWith("ws://") -> "http://" + s.removePrefix("ws://")
            else -> s
        }.trimEnd('/')
    }

    /**
     * The token and user are handled separately: a null token with a user keeps the stored token
     * (profile refreshes), while a null user removes both the user and the token (logout and
     * deletion).
     */
    internal fun saveSession(ctx: Context, token: String?, user: JSONObject?) {
        val e = prefs(ctx).edit()
        if (token != null) e.putString("token", token)
        if (user != null) e.putString("user", user.toString())
        else { e.remove("user"); e.remove("token") }
        // apply writes to disk asynchronously, but the in-memory preferences and _me below are
        // updated at once, so reads right after this call already see the new session.
        e.apply()
        // The context's baseUrl is passed so cached avatars resolve against the same server that
        // the preferences belong to.
        _me.value = if (user != null) parseUser(user, baseUrl(ctx)) else null
        // Signing out also drops user-bound data: badge counts, coach state and the stored coach
        // data, so the next account starts empty.
        if (user == null) {
            _badges.value = Badges()
            coachState.value = null
            com.rentetor.tracker.ui.CoachData.clear(ctx)   // 登出即清
        }
    }

    /** 通用 JSON 请求（IO 线程执行）：即 [callBody] */
    private suspend fun call(path: String, body: Any? = null, contentType: String? = null): JSONObject =
        withContext(Dispatchers.IO) { callBody(path, body, contentType) }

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
        // slug takes precedence over name; lat and lon are appended only when both are given, and
        // they are formatted with Kotlin's locale-independent Double.toString.
        val url = buildString {
            append("/api/public/resort?")
            if (!slug.isNullOrBlank()) append("slug=").append(java.net.URLEncoder.encode(slug, "UTF-8"))
            else append("name=").append(java.net.URLEncoder.encode(name, "UTF-8"))
            if (lat != null && lon != null) append("&lat=").append(lat).append("&lon=").append(lon)
        }
        // Any error from call, network or HTTP, turns into null here, which matches the documented
        // "null on failure" contract.
        val j = runCatching { call(url) }.getOrNull() ?: return null
        // A response without a true "ok" flag counts as "no data" rather than as an error.
        if (!j.optBoolean("ok")) return null
        val r = j.optJSONObject("resort") ?: return null
        val st = r.optJSONObject("stats")
        // stats is null both when the object is missing and when the parsed values fail hasAny, so
        // callers only see a stats block they can display.
        val stats = st?.let {
            ResortStats(
                pistes = it.optInt("pistes"), lifts = it.optInt("lifts"),
                totalKm = it.optDouble("totalKm", 0.0), longestKm = it.optDouble("longestKm", 0.0),
                beginner = it.optInt("beginner"), intermediate = it.optInt("intermediate"), advanced = it.optInt("advanced"),
            ).takeIf { s -> s.hasAny }
        }
        // Missing coordinates default to 0.0 and missing strings to "", so a sparse entry still
        // yields a ResortInfo instead of null.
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
        // With a null id, org.json's put removes the key, so the body becomes an empty object.
        call("/api/public/ads/click", JSONObject().put("id", id))
    }
    /**
     * 服务器侧天气反代 — GET /api/weather；pts 最多取前 40 个点，以 "lat,lon;..." 传递。
     */
    suspend fun weather(
        lat: Double, lon: Double, start: String, end: String, pts: List<Pair<Double, Double>>,
    ): JSONObject {
        // At most 40 points are sent. Locale.US keeps '.' as the decimal separator on devices that
        // use a comma; for example the pair (46.1234567, 7.5) becomes "46.12346,7.50000", and
        // points are joined with ';'.
        val pstr = pts.take(40).joinToString(";") { "%.5f,%.5f".format(Locale.US, it.first, it.second) }
        // Only pts is URL-encoded so its ';' and ',' arrive intact; lat, lon, start and end are
        // inserted into the query as they are.
        return call("/api/weather?lat=$lat&lon=$lon&start=$start&end=$end&pts=" +
            java.net.URLEncoder.encode(pstr, "UTF-8"))
    }

    /**
     * A null nickname is dropped from the body by put; the session is saved only if the response
     * has both "token" and "user", otherwise getString or getJSONObject throws first.
     */
    suspend fun register(username: String, password: String, nickname: String?) {
        val j = call("/api/register", JSONObject()
            .put("username", username).put("password", password).put("nickname", nickname))
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    /**
     * Creates an account from a nickname alone; the response is handled like a login.
     */
    suspend fun quickStart(nickname: String?) {
        val j = call("/api/quick", JSONObject().put("nickname", nickname))
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    /**
     * Adds or changes credentials on the current account. password is always sent, while username
     * and oldPassword are included only when non-blank, and the returned token replaces the stored
     * one.
     */
    suspend fun setLogin(username: String?, password: String, oldPassword: String?) {
        val j = call("/api/account", JSONObject().put("password", password)
            .apply { if (!username.isNullOrBlank()) put("username", username);
                     if (!oldPassword.isNullOrBlank()) put("oldPassword", oldPassword) })
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    /**
     * A failed login throws from call or from the missing keys, and the previous session stays
     * untouched.
     */
    suspend fun login(username: String, password: String) {
        val j = call("/api/login", JSONObject().put("username", username).put("password", password))
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    /** 忘记密码 — POST /api/password/forgot，按用户名 */
    suspend fun passwordForgot(username: String): ForgotResult {
        // The username is trimmed before sending, so stray spaces from the input field do not
        // break the lookup.
        val j = call("/api/password/forgot", JSONObject().put("username", username.trim()))
        // optString yields the text "null" for a JSON null, which takeIf maps to null and then to
        // "", so a missing email and an explicit null email both give "".
        return ForgotResult(
            j.optString("email").takeIf { it != "null" } ?: "",
            j.optBoolean("noEmail"), j.optLong("no"))
    }


    /**
     * The reset signs the user in directly with the returned token and user, like login.
     */
    suspend fun passwordReset(username: String, code: String, password: String) {
        // The code keeps digits only, so "12 34-56" is sent as "123456"; the username is trimmed
        // as in passwordForgot.
        val j = call("/api/password/reset", JSONObject().put("username", username.trim())
            .put("code", code.filter { it.isDigit() }).put("password", password))
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    /** vérifie le surnom : null si libre, sinon l'erreur et les suggestions non vides */
    suspend fun nicknameCheck(n: String): Pair<String, List<String>>? {
        // The trimmed name is URL-encoded, so spaces and non-ASCII characters survive the query
        // string.
        val j = call("/api/nickname/check?n=" + URLEncoder.encode(n.trim(), "UTF-8"))
        // A true "ok" means the name is free, and that is reported as null.
        if (j.optBoolean("ok")) return null
        // Blank suggestions are filtered out, and a missing array gives an empty list.
        val sug = j.optJSONArray("suggestions")?.let { a ->
            List(a.length()) { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        // When the name is taken, the pair holds the server's error text (empty if absent) and the
        // suggestions.
        return Pair(j.optString("error"), sug)
    }

    suspend fun logout() {
        // Server-side logout errors are ignored so the local sign-out below happens even offline.
        runCatching { call("/api/logout", JSONObject()) }
        saveSession(SkiApp.instance, null, null)
        // Beta state is cleared after the session so no beta data outlives the account.
        Beta.clear()
    }

    /**
     * An account with a password must send it; an account without one sends the literal
     * confirmation "DELETE" instead.
     */
    suspend fun deleteAccount(password: String?) {
        val body = if (password != null) JSONObject().put("password", password)
        else JSONObject().put("confirm", "DELETE")
        // Unlike logout, a failure here propagates before the session is cleared, so the user
        // stays signed in if deletion did not succeed.
        call("/api/account/delete", body)
        saveSession(SkiApp.instance, null, null)
        Beta.clear()
    }



    /**
     * A GET with no body; the null token keeps the stored token while the user JSON is replaced.
     */
    suspend fun refreshMe() {
        val j = call("/api/me")
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    /**
     * POSTs to the same /api/me endpoint as refreshMe; the body makes the difference.
     */
    suspend fun updateNickname(nickname: String) {
        val j = call("/api/me", JSONObject().put("nickname", nickname))
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    /** envoie les champs du profil sur /api/me */
    suspend fun updateProfile(fields: Map<String, String>) {
        // All values are sent as JSON strings; an empty map sends {}, and the server's user then
        // replaces the cached one.
        val body = JSONObject()
        fields.forEach { (k, v) -> body.put(k, v) }
        val j = call("/api/me", body)
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    /** change le mot de passe */
    suspend fun changePassword(old: String, newPassword: String) {
        // The response is not stored, so me keeps the previous user until the next refresh.
        call("/api/me", JSONObject().put("oldPassword", old).put("newPassword", newPassword))
    }

    suspend fun uploadAvatar(src: Bitmap) {
        // JPEG compression at quality 90 runs on the Default dispatcher because it is CPU work;
        // the bytes are then sent raw with the image/jpeg type rather than as JSON.
        val jpg = withContext(Dispatchers.Default) {
            val out = ByteArrayOutputStream()
            src.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray()
        }
        val j = call("/api/avatar", jpg, "image/jpeg")
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    suspend fun search(q: String): List<User> {
        // The query is URL-encoded so that spaces and symbols in a search reach the server intact.
        val j = call("/api/users/search?q=" + URLEncoder.encode(q, "UTF-8"))
        return users(j.getJSONArray("users"))
    }

    suspend fun friends(): Friends {
        val j = call("/api/friends")
        // All three arrays are required; if any is missing, getJSONArray throws and no partial
        // Friends is returned.
        return Friends(
            users(j.getJSONArray("friends")),
            users(j.getJSONArray("incoming")),
            users(j.getJSONArray("outgoing")),
        )
    }


    suspend fun requestFriend(id: String): String {
        val r = call("/api/friends/request", JSONObject().put("userId", id))
        // Returns the server's status text for the request, or "" when the response has none.
        return r.optString("status")
    }
    suspend fun acceptFriend(id: String) { call("/api/friends/accept", JSONObject().put("userId", id)) }
    suspend fun removeFriend(id: String) { call("/api/friends/remove", JSONObject().put("userId", id)) }
    /**
     * Synchronized so that two first-time callers cannot each generate and store a different id.
     */
    @Synchronized
    fun installId(ctx: Context): String {
        val p = prefs(ctx)
        // Once stored, the same id is returned for the life of the app data; logout does not
        // remove it.
        p.getString("installId", null)?.let { return it }
        val id = java.util.UUID.randomUUID().toString()
        // apply updates the in-memory preferences at once, so a later call reads this id even
        // before the disk write finishes.
        p.edit().putString("installId", id).apply()
        return id
    }
    suspend fun referralMe(): ReferralInfo {
        val j = call("/api/referral/me")
        // The base is read once and captured by the av helper for every invitee and the inviter.
        val b = baseUrl()
        // Blank or "null" avatars count as none; relative paths are resolved against the base URL
        fun av(x: String?) = x?.takeUnless { it.isBlank() || it == "null" }?.let { if (it.startsWith("http")) it else b + it }
        // The code falls back to the user's number as text, or "" when signed out; need defaults
        // to 5 when absent; an invitee counts as valid only when its status is exactly "valid".
        return ReferralInfo(
            j.optString("code").ifBlank { _me.value?.no?.toString() ?: "" },
            j.optString("link"), j.optInt("valid"), j.optInt("pending"),
            j.optInt("need", 5), j.optBoolean("referrer"),
            (j.optJSONArray("invited")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }
                .map { Invitee(it.optString("nickname"), av(it.optString("avatar")), it.optString("joined"), it.optString("status") == "valid") } }) ?: emptyList(),
            j.optJSONObject("invitedBy")?.optString("nickname"),
            j.optJSONObject("invitedBy")?.let { av(it.optString("avatar")) },
            j.optBoolean("canClaim")
        )
    }
    suspend fun claimReferral(code: String): String {
        // Only digits of the code are sent; afterwards the profile refresh runs with its errors
        // ignored, so a claim that succeeded is not reported as failed.
        val r = call("/api/referral/claim", JSONObject().put("code", code.filter { it.isDigit() }))
        runCatching { refreshMe() }
        // Returns the inviter's nickname, or "" when the response names none.
        return r.optJSONObject("inviter")?.optString("nickname") ?: ""
    }
    suspend fun userInfo(id: String): Pair<User, String> {
        val j = call("/api/user?id=${java.net.URLEncoder.encode(id, "UTF-8")}")
        // The base URL defaults through parseUser, so the avatar is resolved against the current
        // server.
        val u = parseUser(j.getJSONObject("user"))
        // The local block list is synced only when the server includes the "blocked" key; without
        // it the cached list is left alone.
        if (j.has("blocked")) setBlockedLocal(u.id, j.optBoolean("blocked"))
        // The top-level official flag can upgrade the user, and relation is "" when absent.
        return (if (j.optBoolean("official")) u.copy(official = true) else u) to j.optString("relation")
    }
    suspend fun submitReview(stars: Int, text: String, tag: String) {
        // The product field is fixed to "snow" for every review sent from this app.
        call("/api/reviews", JSONObject().put("prod", "snow").put("stars", stars).put("text", text).put("tag", tag))
    }
    suspend fun myReviews(): List<MyReview> {
        val arr = call("/api/reviews/mine").getJSONArray("items")
        // Items must be objects (getJSONObject throws otherwise); missing fields become "" or 0.
        return (0 until arr.length()).map { i -> arr.getJSONObject(i).let { MyReview(
            it.optString("id"), it.optInt("stars"), it.optString("text"), it.optString("tag"),
            it.optLong("ts"), it.optString("status"), it.optString("reply")) } }
    }
    suspend fun refreshBadges() {
        // With no signed-in user the badges are cleared and no request is made.
        if (_me.value == null) { _badges.value = Badges(); return }
        val j = call("/api/badges")
        // A missing "live" array is treated as no live groups rather than as an error.
        val arr = j.optJSONArray("live") ?: org.json.JSONArray()
        // Maps both a missing course and the text "null" to "".
        fun s(x: String?) = if (x == "null" || x == null) "" else x
        val live = (0 until arr.length()).map { i -> arr.getJSONObject(i).let {
            LiveGroup(it.optString("id"), it.optString("code"), it.optString("name"),
                it.optInt("online"), s(it.optString("course"))) } }
        // Replaces the whole Badges value at once, so observers never see a mix of old counts and
        // new groups.
        _badges.value = Badges(j.optInt("unread"), j.optInt("requests"), live)
    }
    suspend fun deleteThread(with: String) {
        // Badge refresh errors are swallowed, so a delete that succeeded is never reported as
        // failed.
        call("/api/messages/delete", JSONObject().put("with", with))
        runCatching { refreshBadges() }
    }


    /** Chat threads without blocked users, sorted by last message, newest first. */
    suspend fun threads(): List<ChatThread> {
        // Each thread needs "user" and "last" objects; a missing one throws and fails the whole
        // list.
        val arr = call("/api/messages/threads").getJSONArray("threads")
        val out = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ChatThread(
                user = parseUser(o.getJSONObject("user")),
                last = parseMsg(o.getJSONObject("last")),
                unread = o.optInt("unread"),
                friend = o.optBoolean("friend"),
                official = o.optBoolean("official")
            )
        }
        // Blocking is checked against the local me list. sortedByDescending is stable, so threads
        // with the same timestamp keep the server's order.
        return out.filter { !isBlocked(it.user.id) }.sortedByDescending { it.last.ts }
    }

    suspend fun report(userId: String, kind: String, targetId: String?, reason: String, note: String?): String? {
        // A null note is dropped by put, and targetId is added only when given.
        val body = JSONObject().put("userId", userId).put("kind", kind).put("reason", reason).put("note", note)
        if (targetId != null) body.put("targetId", targetId)
        val msg = call("/api/report", body).optString("message")
        // A blank message is turned into null, so callers can tell "no text to show" from a real
        // reply.
        return msg.ifBlank { null }
    }

    /** Blocks the user on the server, marks them blocked locally and refreshes the profile, ignoring refresh errors. */
    suspend fun block(userId: String) {
        // The server call runs first, so the local block flag is set only after the server
        // accepted it.
        call("/api/block", JSONObject().put("userId", userId))
        setBlockedLocal(userId, true)
        runCatching { refreshMe() }
    }

    suspend fun unblock(userId: String) {
        call("/api/unblock", JSONObject().put("userId", userId))
        // Same order as block: the local list changes only after the server call returns.
        setBlockedLocal(userId, false)
        runCatching { refreshMe() }
    }

    /**
     * Returns the block list as fresh User objects from the server, independent of me.
     */
    suspend fun blocks(): List<User> = users(call("/api/blocks").getJSONArray("users"))

    /**
     * Returns false when signed out, since there is no blocked list.
     */
    fun isBlocked(id: String) = _me.value?.blocked?.contains(id) == true

    private fun setBlockedLocal(id: String, on: Boolean) {
        // No-op when signed out.
        val m = _me.value ?: return
        // Skips the update when the list already matches: blocking an id that is already in the
        // list returns here without a new emission.
        if (on == m.blocked.contains(id)) return
        // Copies the user with the changed list, so StateFlow observers receive a new value.
        _me.value = m.copy(blocked = if (on) m.blocked + id else m.blocked - id)
    }

    /** Messages exchanged with [with]; [since] is sent as the `since` query parameter. */
    suspend fun messages(with: String, since: Long = 0): List<Msg> {
        // The peer id is URL-encoded; since is sent as the raw number and defaults to 0.
        val arr = call("/api/messages?with=${URLEncoder.encode(with, "UTF-8")}&since=$since")
            .getJSONArray("messages")
        return (0 until arr.length()).map { parseMsg(arr.getJSONObject(it)) }
    }

    suspend fun sendMessage(to: String, text: String): Msg {
        // Returns the stored message from the server's reply, so timestamps come from the server
        // rather than the device.
        return parseMsg(
            call("/api/messages/send", JSONObject().put("to", to).put("text", text))
                .getJSONObject("message")
        )
    }

    /**
     * The server uses one-letter keys (f, k, gc, gn, t, h, u, b); missing ones become "" and a
     * missing ts becomes 0.
     */
    private fun parseMsg(o: JSONObject) = Msg(
        from = o.optString("f"), ts = o.optLong("ts"),
        kind = o.optString("k"),
        groupCode = o.optString("gc"), groupName = o.optString("gn"),
        text = o.optString("t"), title = o.optString("h"), url = o.optString("u"),
        button = o.optString("b")
    )

    /** Beta program requests. */
    suspend fun betaMe() = call("/api/beta/me")

    /**
     * The beta helpers hand back the raw JSON so the beta code can read fields this object does
     * not model.
     */
    suspend fun betaActivate(code: String) =
        call("/api/beta/activate", JSONObject().put("code", code))

    /**
     * Sends the upload switch as a JSON boolean.
     */
    suspend fun betaSettings(upload: Boolean) =
        call("/api/beta/settings", JSONObject().put("upload", upload))

    /** Sends [body] to the beta upload endpoint. */
    suspend fun betaUpload(body: JSONObject) = call("/api/beta/upload", body)

    /**
     * Passes the caller's feedback JSON through unchanged and returns the raw response.
     */
    suspend fun betaFeedback(body: JSONObject) = call("/api/beta/feedback", body)

    /**
     * Returns null for a missing object or a blank url; isNull is true for both a missing and a
     * JSON-null exp, which becomes 0.
     */
    private fun parseQr(o: JSONObject?): QrCode? {
        if (o == null) return null
        // ifBlank's block returns from parseQr itself, so a blank url ends parsing early.
        val url = o.optString("url").ifBlank { return null }
        return QrCode(url, o.optString("short"), if (o.isNull("exp")) 0L else o.optLong("exp"), o.optString("token"))
    }

    /**
     * !! throws NullPointerException when the response lacks a url, so callers get an exception
     * rather than null.
     */
    suspend fun qrMy() = parseQr(call("/api/qr/my"))!!


    // ===== 二维码 =====

    /** 生成/重置我的二维码。 */
    suspend fun qrReset(): QrCode {
        // The empty object makes this a POST; the reply is parsed with the same QR shape as qrMy.
        val qr = call("/api/qr/my/reset", JSONObject())
        return parseQr(qr)!!
    }

    /** 圈主生成/重置本册邀请码 */
    suspend fun groupQr(groupId: String, days: Int = 7): QrCode {
        // days defaults to 7 and is sent as a number together with the group id.
        val r = call("/api/groups/qr", JSONObject().put("groupId", groupId).put("days", days))
        return parseQr(r)!!
    }
    /** 圈主关闭邀请码 */
    suspend fun groupQrOff(groupId: String) { call("/api/groups/qr/off", JSONObject().put("groupId", groupId)) }

    /** 扫码解析：得到信息卡（谁的也人卡 / 去惠哪本册 / 来自课程）。 */
    suspend fun qrResolve(token: String?, sc: String?): QrInfo {
        // A token takes precedence; otherwise the short code is reduced to digits, and a null code
        // sends an empty "s=".
        val q = if (token != null) "t=" + java.net.URLEncoder.encode(token, "UTF-8") else "s=" + (sc ?: "").filter { it.isDigit() }
        val r = call("/api/qr/resolve?$q")
        val base = baseUrl()
        // The from, group and course objects are each optional; the fields below fall back to "",
        // 0 or null when they are absent.
        val from = r.optJSONObject("from"); val gr = r.optJSONObject("group"); val co = r.optJSONObject("course")
        // A JSON-null kind becomes "" rather than "null", and a null or missing exp becomes 0.
        return QrInfo(
            if (r.isNull("kind")) "" else r.optString("kind"), r.optBoolean("valid"), r.optString("reason"),
            from?.optString("nickname").orEmpty(),
            from?.optString("avatar")?.takeIf { it.isNotBlank() && it != "null" }?.let { if (it.startsWith("http")) it else base + it },
            gr?.optString("name").orEmpty(), gr?.optInt("memberCount") ?: 0,
            co?.optString("coachNickname").orEmpty(), co?.optString("resortName").orEmpty(), co?.optString("date").orEmpty(),
            if (r.isNull("exp")) 0L else r.optLong("exp"),
        )
    }

    /** 扫码确认：加上也人，或加入册 */
    suspend fun qrAccept(token: String?, sc: String?): QrResult {
        // Uses the same choice as qrResolve: the "t" key carries the token, otherwise "s" carries
        // the digits-only short code.
        val body = JSONObject().put(if (token != null) "t" else "s", if (token != null) token else (sc ?: "").filter { it.isDigit() })
        val r = call("/api/qr/accept", body)
        // friend and group are parsed only when present, so a result has at most the object that
        // matches its kind.
        return QrResult(r.optString("kind"), r.optBoolean("already"),
            r.optJSONObject("friend")?.let { parseUser(it) },
            r.optJSONObject("group")?.let { parseGroup(it) },
            r.optString("courseId"))
    }

    // ===== 我的资料：邮箱 =====

    /** 改邮箱（/api/me 返回 {user}） */
    suspend fun updateEmail(email: String) {
        // The trimmed email is sent, and the returned user replaces the cached one like other
        // profile edits.
        val r = call("/api/me", JSONObject().put("email", email.trim()))
        saveSession(SkiApp.instance, null, r.getJSONObject("user"))
    }

    // ===== 教练：状态、资格证书 =====


    private fun optStringList(a: org.json.JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    /** 教练档案（服务端形为 {realName, resortId, resortName, discipline, levels[], certs[{org,level,images[]}], email, phone, since}）。 */
    private fun parseCoachProfile(o: JSONObject?): CoachProfile? {
        // Returns null when there is no profile object, so parseCoachMe can pass a missing profile
        // through.
        if (o == null) return null
        // email, phone and since map the text "null" to "", and a missing levels or images array
        // becomes an empty list.
        return CoachProfile(
            o.optString("realName"), o.optString("resortId"), o.optString("resortName"),
            o.optString("discipline"), optStringList(o.optJSONArray("levels")),
            o.optJSONArray("certs")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                // Non-object entries in certs are skipped by mapNotNull rather than failing the
                // parse.
                CoachCert(it.optString("org"), it.optString("level"), optStringList(it.optJSONArray("images")))
            } } ?: emptyList(),
            o.optString("email").takeIf { it != "null" }.orEmpty(), o.optString("phone").takeIf { it != "null" }.orEmpty(),
            o.optString("since").takeIf { it != "null" }.orEmpty())
    }

    /**
     * A blank status becomes "none", a null reason becomes "", and a missing fee becomes 0.0.
     */
    private fun parseCoachMe(o: JSONObject): CoachMe {
        val me = CoachMe(o.optBoolean("eligible"), o.optString("status").ifBlank { "none" },
            o.optString("reason").takeIf { it != "null" }.orEmpty(),
            if (o.isNull("profile")) null else parseCoachProfile(o.optJSONObject("profile")),
            o.optDouble("fee", 0.0))
        // Every successful parse also updates the shared coach state, so coachMe and coachApply
        // both refresh it.
        coachState.value = me
        return me
    }

    /**
     * Fetches the coach state and caches it through parseCoachMe.
     */
    suspend fun coachMe(): CoachMe = parseCoachMe(call("/api/coach/me"))

    /** 上传一张教练资格证（image/jpeg），返回 {id}。 */
    suspend fun coachCert(bytes: ByteArray): String = call("/api/coach/cert", bytes, "image/jpeg").getString("id")



    suspend fun coachCertImage(id: String): Bitmap? {
        // The image id is URL-encoded; the reply carries the image as a string in "data".
        val d = call("/api/coach/cert?id="
                + URLEncoder.encode(id, "UTF-8")).optString("data")
        // Keeps only the text after the "base64," marker; with no marker the result is "" and the
        // function returns null.
        val b64 = d.substringAfter("base64,", "")
        if (b64.isBlank()) return null
        // Decoding runs off the caller's thread
        return withContext(Dispatchers.Default) {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // decodeByteArray returns null when the bytes are not a decodable image, and that null
            // is passed to the caller.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    suspend fun coachApply(p: CoachProfile): CoachMe {
        // Each cert becomes {org, level, images}, with the image ids copied into a JSON array.
        val certs = JSONArray().also { arr ->
            p.certs.forEach {
                arr.put(JSONObject().put("org", it.org).put("level", it.level)
                    .put("images", JSONArray(it.images)))
            }
        }
        // realName and email are trimmed; resortId, resortName and discipline are sent as given.
        val body = JSONObject()
            .put("realName", p.realName.trim())
            .put("resortId", p.resortId).put("resortName", p.resortName)
            .put("discipline", p.discipline)
            .put("levels", JSONArray(p.levels))
            .put("certs", certs)
            .put("email", p.email.trim())
        // Phone is optional: a blank phone leaves the key out.
        if (p.phone.isNotBlank()) body.put("phone", p.phone.trim())
        // Parsing the reply also stores the new coach state.
        val coach = parseCoachMe(call("/api/coach/apply", body))
        runCatching { refreshMe() }  // a failed refresh does not fail the application
        return coach
    }

    /**
     * Used for server replies and for bookingJson's non-upload form, which writes the same keys.
     */
    fun parseBooking(o: JSONObject): Booking {
        val base = baseUrl()
        // Missing values and the text "null" both become "".
        fun s(jo: JSONObject, k: String) = jo.optString(k).takeIf { it != "null" } ?: ""
        val students = (o.optJSONArray("students")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        } ?: emptyList()).map { x ->
            BookingStudent(
                userId = s(x, "userId"),
                nickname = s(x, "nickname"),
                avatar = s(x, "avatar").takeIf { it.isNotBlank() }?.let {
                    // Relative avatar paths are prefixed with the server base; a blank avatar
                    // stays null.
                    if (it.startsWith("http")) it else base + it
                },
                gone = x.optBoolean("gone"),
                name = s(x, "name"),
                phone = s(x, "phone"),
                email = s(x, "email"),
            )
        }
        // Defaults fill empty fields: slot "full", tz "Asia/Shanghai", currency "CNY", status
        // "pending", and a NaN price becomes 0.0.
        return Booking(
            id = s(o, "id"), date = s(o, "date"),
            slot = s(o, "slot").ifBlank { "full" },
            tz = s(o, "tz").ifBlank { "Asia/Shanghai" },
            students = students,
            type = s(o, "type"),
            resortId = s(o, "resortId"),
            resortName = s(o, "resortName"),
            price = o.optDouble("price", 0.0).let { if (it.isNaN()) 0.0 else it },
            currency = s(o, "currency").ifBlank { "CNY" },
            deposit = o.optBoolean("deposit"),
            note = s(o, "note"),
            status = s(o, "status").ifBlank { "pending" },
            courseId = s(o, "courseId"),
        )
    }

    /**
     * With forUpload false the JSON keeps display fields and courseId so parseBooking can read it
     * back; with true they are removed for the server.
     */
    fun bookingJson(b: Booking, forUpload: Boolean = false): JSONObject {
        val arr = JSONArray()
        b.students.forEach { x ->
            val jo = if (x.isUser) {
                JSONObject().put("userId", x.userId).also {
                    // Nickname, avatar and gone are for display only, so uploads send just the
                    // userId.
                    if (!forUpload) {
                        it.put("nickname", x.nickname)
                        it.put("avatar", x.avatar ?: "")
                        it.put("gone", x.gone)
                    }
                }
            } else {
                // A guest always has a name, while phone and email are added only when non-blank.
                JSONObject().put("name", x.name)
                    .also { o -> if (x.phone.isNotBlank()) o.put("phone", x.phone) }
                    .also { o -> if (x.email.isNotBlank()) o.put("email", x.email) }
            }
            arr.put(jo)
        }
        // id is left out when blank, so a new booking has no id until the server returns one; type
        // is treated the same way.
        val body = JSONObject()
            .also { if (b.id.isNotBlank()) it.put("id", b.id) }
            .put("date", b.date).put("slot", b.slot).put("tz", b.tz).put("students", arr)
            .also { if (b.type.isNotBlank()) it.put("type", b.type) }
            .put("resortId", b.resortId).put("resortName", b.resortName)
            .put("price", b.price).put("currency", b.currency).put("deposit", b.deposit)
            .put("note", b.note).put("status", b.status)
        // courseId is left out of uploads
        if (!forUpload && b.courseId.isNotBlank()) {
            body.put("courseId", b.courseId)
        }
        return body
    }

    suspend fun coachBookings(): List<Booking> {
        // A missing bookings array gives an empty list.
        val list = call("/api/coach/bookings").optJSONArray("bookings") ?: JSONArray()
        return (0 until list.length()).map { parseBooking(list.getJSONObject(it)) }
    }

    suspend fun saveBooking(b: Booking): Booking {
        // Always sends the upload form, and returns the server's version of the booking, which
        // carries the id for a new booking.
        val r = call("/api/coach/bookings", bookingJson(b, forUpload = true))
        return parseBooking(r.getJSONObject("booking"))
    }

    suspend fun deleteBooking(id: String) {
        // Only the booking id is sent; nothing is returned.
        call("/api/coach/bookings/delete", JSONObject().put("id", id))
    }

    /**
     * Missing, JSON-null and the text "null" all become "".
     */
    private fun parseCourseField(o: JSONObject, key: String): String =
        o.optString(key).takeIf { it != "null" }.orEmpty().let { if (o.isNull(key)) "" else it }

    /**
     * end is 0 when the server sends null, and a blank status becomes "live".
     */
    fun parseCourse(o: JSONObject) = CourseInfo(
        id = parseCourseField(o, "id"),
        coach = parseCourseField(o, "coach"),
        bookingId = parseCourseField(o, "bookingId"),
        date = parseCourseField(o, "date"),
        tz = parseCourseField(o, "tz"),
        resortId = parseCourseField(o, "resortId"),
        resortName = parseCourseField(o, "resortName"),
        groupId = parseCourseField(o, "groupId"),
        start = o.optLong("start"),
        end = if (o.isNull("end")) 0L else o.optLong("end"),
        night = o.optBoolean("night"),
        autoEnd = o.optLong("autoEnd"),
        students = (o.optJSONArray("students")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()),
        status = parseCourseField(o, "status").ifBlank { "live" },
    )

    suspend fun courseStart(bookingId: String?, resortId: String?, resortName: String?):
            Triple<CourseInfo, Group, QrCode?> {
        // tz is the device's default zone id; null resort fields are dropped by put.
        val body = JSONObject()
            .put("resortId", resortId).put("resortName", resortName)
            .put("tz", TimeZone.getDefault().id)
        // A blank bookingId starts a course that is not tied to any booking.
        if (!bookingId.isNullOrBlank()) body.put("bookingId", bookingId)
        val r = call("/api/coach/course/start", body)
        // course and group are required (get* throws); qr is null when absent, null, or without a
        // url.
        return Triple(
            parseCourse(r.getJSONObject("course")),
            parseGroup(r.getJSONObject("group")),
            if (r.isNull("qr")) null else parseQr(r.optJSONObject("qr")),
        )
    }



    /** 结束课程, 返回更新后的 CourseInfo. */
    suspend fun courseEnd(courseId: String): CourseInfo {
        // Returns the course as the server reports it after ending.
        val j = call("/api/coach/course/end", JSONObject().put("courseId", courseId))
        return parseCourse(j.getJSONObject("course"))
    }

    suspend fun courseGet(id: String): CourseLive {
        // The id is URL-encoded into the path itself, not into the query.
        val j = call("/api/course/" + URLEncoder.encode(id, "UTF-8"))
        val base = baseUrl()
        // Returns null for a missing object, a blank avatar or "null"; relative paths get the
        // base.
        fun url(o: JSONObject?): String? {
            val u = o?.optString("avatar")?.takeIf { it.isNotBlank() && it != "null" } ?: return null
            return if (u.startsWith("http")) u else base + u
        }
        val coach = j.optJSONObject("coach")
        val arr = j.optJSONArray("members")
        // Non-object members are skipped.
        val rows = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
        val members = rows.map { j2 ->
            val u   = j2.optJSONObject("user")
            val pts = j2.optJSONArray("pts")
            // A blank or missing nickname shows the localized deleted-account label.
            val raw = u?.optString("nickname") ?: ""
            CourseMember(
                userId = j2.optString("userId"),
                role = j2.optString("role"),
                color = j2.optInt("color"),
                nickname = raw.ifBlank { L("已注销", "Deleted") },
                avatar = url(u),
                hasData = (pts?.length() ?: 0) > 0 ||
                    (!j2.isNull("summary") && j2.optJSONObject("summary") != null)
            )
        }
        // course is required; the full response is kept as raw so that courseDetail can read
        // tracks and drafts without a second request.
        val course = j.getJSONObject("course")
        return CourseLive(
            course = parseCourse(course),
            coachName = coach?.optString("nickname") ?: "",
            coachAvatar = url(coach),
            members = members,
            qr = if (j.isNull("qr")) null else parseQr(j.optJSONObject("qr")),
            raw = j
        )
    }

    /* ---- 课程结算 (轨迹/草稿/已发布邮件) ---- */

    fun parseSum(o: JSONObject?): CourseSum? = o?.let {
        // Every figure defaults to 0.0 when missing; a null object gives a null sum.
        CourseSum(
            it.optDouble("runs", 0.0), it.optDouble("lifts", 0.0),
            it.optDouble("distanceM", 0.0), it.optDouble("verticalM", 0.0),
            it.optDouble("maxKmh", 0.0), it.optDouble("durationS", 0.0)
        )
    }

    /**
     * Treats a JSON null like a missing key, so callers receive null instead of JSONObject.NULL.
     */
    private fun objOrNull(o: JSONObject, k: String): JSONObject? =
        if (o.isNull(k)) null else o.optJSONObject(k)

    private fun parseDraftStudent(s: JSONObject): DraftStudent {
        // The previous session is optional; without it prevDate is "" and prevSum is null.
        val prev = objOrNull(s, "prev")
        return DraftStudent(
            userId       = s.optString("userId"),
            sum          = parseSum(objOrNull(s, "summary")),
            prevDate     = prev?.optString("date") ?: "",
            prevSum      = parseSum(prev?.let { objOrNull(it, "summary") }),
            diff         = parseSum(objOrNull(s, "diff")),
            verified     = s.optBoolean("verified")
        )
    }

    private fun parseImgs(a: JSONArray?): List<Pair<String, String>> {
        // Each image becomes a pair of id and absolute URL; relative URLs are prefixed with the
        // base.
        val base = baseUrl()
        return (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }.map {
            val id = it.optString("id")
            val url = it.optString("url")
            id to (if (url.startsWith("http")) url else base + url)
        }
    }

    suspend fun courseDetail(id: String): CourseDetail {
        // Builds on courseGet, then reads the extra sections from its raw JSON.
        val live = courseGet(id)
        val j = live.raw
        val base = baseUrl()
        val tracks = (0 until (j.optJSONArray("members")?.length() ?: 0))
            .mapNotNull { j.optJSONArray("members")?.optJSONObject(it) }
            .map { m ->
                val u   = objOrNull(m, "user")
                val pa  = m.optJSONArray("pts") ?: JSONArray()
                // Points are arrays whose index 1 and 2 are taken as lat and lon; an entry that is
                // not an array leaves 0.0, and a short array gives NaN from optDouble.
                val la = DoubleArray(pa.length()); val lo = DoubleArray(pa.length())
                for (i in 0 until pa.length()) {
                    pa.optJSONArray(i)?.let { p -> la[i] = p.optDouble(1); lo[i] = p.optDouble(2) }
                }
                // The nickname uses the same deleted-account fallback as courseGet.
                val raw = u?.optString("nickname") ?: ""
                // verified is three-state: null when the key is missing or null, otherwise the
                // boolean.
                CourseTrack(
                    userId      = m.optString("userId"),
                    role        = m.optString("role"),
                    color       = m.optInt("color"),
                    nickname    = raw.ifBlank { L("已注销", "Deleted") },
                    avatar      = u?.optString("avatar")?.takeIf { it.isNotBlank() && it != "null" }
                                    ?.let { if (it.startsWith("http")) it else base + it },
                    sum         = parseSum(objOrNull(m, "summary")),
                    lats        = la, lons = lo,
                    verified    = if (m.has("verified") && !m.isNull("verified"))
                                      m.optBoolean("verified") else null
                )
            }
        // 草稿
        val draft = objOrNull(j, "draft")?.let { d ->
            val exts = d.optJSONArray("ext")
            // The draft holds the coach's sum, one entry per student with previous-session data
            // and diff, and extras keyed by key with a hasEmail flag.
            CourseDraft(
                coachSum     = parseSum(objOrNull(d, "coach")),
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
            // Comments are keyed by user id; each skills object maps skill keys to ints, and
            // missing parts become empty objects.
            val comments = cm.keys().asSequence().associate { uid ->
                val e = cm.optJSONObject(uid) ?: JSONObject()
                val sk = e.optJSONObject("skills") ?: JSONObject()
                uid to CourseComment(
                    text   = e.optString("text"),
                    skills = sk.keys().asSequence().associate { it to sk.optInt(it) }
                )
            }
            // A missing skillLabels object becomes an empty map.
            val labelsObj = s.optJSONObject("skillLabels") ?: JSONObject()
            val mail = objOrNull(s, "mail")
            CourseSent(
                auto = s.optBoolean("auto"),
                comments     = comments,
                skillLabels  = labelsObj.keys().asSequence().associate { it to labelsObj.optString(it) },
                photos       = parseImgs(s.optJSONArray("photos")),
                mapUrl       = objOrNull(s, "mapImg")?.optString("url")
                                    ?.let { if (it.startsWith("http")) it else base + it },
                mailTotal    = mail?.optInt("total") ?: 0,
                mailOk       = mail?.optInt("ok") ?: 0,
                mailFailed   = mail?.optInt("failed") ?: 0
            )
        }
        // Photos come from the top level, separate from the photos in the sent section; mine is
        // the caller's own draft entry when present.
        return CourseDetail(
            live     = live,
            tracks   = tracks,
            draft    = draft,
            sent     = sent,
            photos   = parseImgs(j.optJSONArray("photos")),
            mine     = objOrNull(j, "mine")?.let { parseDraftStudent(it) }
        )
    }



    /** Upload one coaching photo for courseId (raw JPEG); returns its id and absolute url. */
    suspend fun coursePhoto(courseId: String, bs: ByteArray): Pair<String, String> {
        // Raw JPEG bytes are the body and the course id goes in the query; a relative returned URL
        // is made absolute.
        val j = call("/api/coach/course/photo?courseId=${URLEncoder.encode(courseId, "UTF-8")}", bs, "image/jpeg")
        val url = j.optString("url")
        return j.optString("id") to if (url.startsWith("http")) url else (baseUrl() + url)
    }

    /** Upload a map snapshot (PNG) for a course, returns its id. */
    suspend fun courseMapImg(courseId: String, png: ByteArray): String {
        // Sends the PNG bytes raw; returns "" when the reply has no id.
        val j = call("/api/coach/course/mapimg?courseId=${URLEncoder.encode(courseId, "UTF-8")}", png, "image/png")
        return j.optString("id")
    }

    /** Load the coach's custom skill list (null when the server has none).
     *  Returns Pair(ski, snowboard) lists of SkillItem. */
    suspend fun coachSkills(): Pair<List<SkillItem>, List<SkillItem>>? {
        // A null or non-object "skills" value returns null.
        val j = call("/api/coach/skills")
        if (j.isNull("skills")) return null
        val s = j.optJSONObject("skills") ?: return null
        // Non-object entries are skipped; an "en" of "null" becomes "", and builtin and hidden
        // default to false.
        fun arr(list: JSONArray?) = (list?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()).map {
            SkillItem(it.optString("key"), it.optString("zh"), it.optString("en").let { e -> if (e == "null") null else e } ?: "", it.optBoolean("builtin"), it.optBoolean("hidden"))
        }
        // The first list is ski and the second is snowboard, matching the argument order of
        // saveCoachSkills.
        return arr(s.optJSONArray("ski")) to arr(s.optJSONArray("snowboard"))
    }

    /**
     * Only builds the JSON array; it writes the same five keys that coachSkills reads back.
     */
    private fun saveCoachSkillsArr(list: List<SkillItem>): JSONArray { val a = JSONArray(); list.forEach { a.put(JSONObject().put("key", it.key).put("zh", it.zh).put("en", it.en).put("builtin", it.builtin).put("hidden", it.hidden)) }; return a }

    /** Save the (hand-arranged) skill list. */
    suspend fun saveCoachSkills(ski: List<SkillItem>, board: List<SkillItem>) {
        // Sends both lists in full, so the server's copy is replaced by the given order.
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
        // Each comment is sent as {text, skills}, keyed by user id.
        val cm = JSONObject()
        for ((k, v) in comments) cm.put(k, JSONObject().put("text", v.text).put("skills", JSONObject(v.skills)))
        // mapImg is added only when non-null; photos are sent as ids, not URLs.
        call("/api/coach/course/send", JSONObject().put("courseId", courseId).put("comments", cm)
            .put("skillLabels", JSONObject(skillLabels))
            .put("photos", JSONArray(photos)).apply { if (mapImg != null) put("mapImg", mapImg) })
    }

    /** My course history. */
    suspend fun courseRecords(): List<CourseRecord> {
        val base = baseUrl()
        // A missing array gives no records; non-object entries are skipped.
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

    /**
     * Any failure, including a bad slug or a network error, gives null instead of an exception.
     */
    suspend fun packManifest(slug: String): JSONObject? = try {
        call("/api/public/pack?slug=${URLEncoder.encode(slug, "UTF-8")}")
    } catch (_: Throwable) { null }

    // ---------- raw downloads ----------
    /** Buffered download of a small file; false on failure. */
    suspend fun downloadSmall(url: String, out: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // Reads the whole body into memory before writing, so it suits small files; an HTTP
            // error surfaces as an exception and returns false.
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
                        // A non-2xx status returns false before the file is created or opened.
                        if (conn.responseCode !in 200..299) return@withContext false
                        // contentLengthLong is -1 when the server sends no length.
                        onTotal(conn.contentLengthLong)
                        out.parentFile?.mkdirs()
                        conn.inputStream.use { input ->
                            out.outputStream().use { output ->
                                val buf = ByteArray(64 * 1024)
                                var got = 0L
                                while (true) {
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    output.write(buf, 0, n)
                                    // onBytes receives the running total of bytes received.
                                    got += n
                                    // Callbacks run on the IO thread. For chunks of 65536 and then
                                    // 1000 bytes, the calls are onBytes(65536) and onBytes(66536).
                                    onBytes(got)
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
                // Same status check as downloadFast, but copyTo streams the body without progress
                // callbacks.
                if (conn.responseCode !in 200..299) return@withContext false
                out.parentFile?.mkdirs()
                conn.inputStream.use { input -> out.outputStream().use { output -> input.copyTo(output) } }
                true
            } finally { conn.disconnect() }
        } catch (_: Exception) { false }
    }

    // ---------- groups ----------
    suspend fun groups(): List<Group> {
        val arr = call("/api/groups").getJSONArray("groups")
        // Every entry must be a group object; a missing id or code throws from parseGroup.
        return List(arr.length()) { parseGroup(arr.getJSONObject(it)) }
    }
    /**
     * Returns the new group as parsed from the reply.
     */
    suspend fun createGroup(name: String): Group = parseGroup(call("/api/groups", JSONObject().put("name", name)).getJSONObject("group"))


    /* ---------------- 群组 ---------------- */

    suspend fun joinGroup(code: String): Group =
        parseGroup(call("/api/groups/join", JSONObject().put("code", code)).getJSONObject("group"))

    /**
     * Returns the updated group from the reply, so callers can replace their copy.
     */
    suspend fun addToGroup(groupId: String, userId: String): Group =
        parseGroup(
            call("/api/groups/add", JSONObject().put("groupId", groupId).put("userId", userId))
                .getJSONObject("group")
        )

    /**
     * As with addToGroup, the reply replaces the caller's copy.
     */
    suspend fun renameGroup(groupId: String, name: String): Group =
        parseGroup(
            call("/api/groups/rename", JSONObject().put("groupId", groupId).put("name", name))
                .getJSONObject("group")
        )

    suspend fun leaveGroup(groupId: String) {
        // Nothing is returned; the caller drops the group locally.
        call("/api/groups/leave", JSONObject().put("groupId", groupId))
    }

    /** 开关禁言（on=true 禁言 / false 解除） */
    suspend fun setMuted(groupId: String, userId: String, on: Boolean): Group =
        parseGroup(
            call("/api/groups/mute", JSONObject().put("groupId", groupId).put("userId", userId).put("on", on))
                .getJSONObject("group")
        )

    /** 解散群组 */
    suspend fun deleteGroup(groupId: String) {
        // The server deletes the whole group; nothing is returned.
        call("/api/groups/delete", JSONObject().put("groupId", groupId))
    }

    /**
     * The id is required (getString throws when it is missing); a blank or "null" avatar becomes
     * null, and a relative one is prefixed with base.
     */
    fun parseUser(o: JSONObject, base: String = baseUrl()): User {
        val avatarRaw = o.optString("avatar").takeIf { it.isNotBlank() && it != "null" }
        // hasPassword defaults to true when absent. Each award keeps only its non-null values as
        // strings, and an email or emailSuggest of "null" becomes "".
        return User(
            id = o.getString("id"),
            username = o.optString("username"),
            nickname = o.optString("nickname"),
            // 非 http 开头的相对路径补全为绝对地址
            avatar = avatarRaw?.let { if (it.startsWith("http")) it else "$base$it" },
            no = o.optLong("no"),
            // 未下发 hasPassword 时默认 true
            hasPassword = o.optBoolean("hasPassword", true),
            bio = o.optString("bio"),
            gender = o.optString("gender"),
            region = o.optString("region"),
            official = o.optBoolean("official") || o.optString("id") == OFFICIAL_ID,
            awards = o.optJSONArray("awards")?.let { a ->
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { ao ->
                    ao.keys().asSequence().associateWith { k ->
                        if (ao.isNull(k)) null else ao.optString(k)
                    }.filterValues { it != null }.mapValues { it.value!! }
                }
            } ?: emptyList(),
            privileges = o.optJSONArray("privileges")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList(),
            birthday = o.optString("birthday"),
            email = o.optString("email").let { if (it == "null") null else it } ?: "",
            emailSuggest = o.optString("emailSuggest").let { if (it == "null") null else it } ?: "",
            blocked = o.optJSONArray("blocked")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList(),
        )
    }

    /**
     * Every element must be an object; getJSONObject throws otherwise.
     */
    private fun users(array: JSONArray): List<User> =
        (0 until array.length()).map { parseUser(array.getJSONObject(it)) }

    /**
     * id and code are required and throw JSONException when missing; a null course becomes "", and
     * qr, onlineIds and muted fall back to null or empty lists.
     */
    @Throws(JSONException::class)
    fun parseGroup(o: JSONObject): Group = Group(
        id = o.getString("id"),
        code = o.getString("code"),
        name = o.optString("name"),
        owner = o.optString("owner"),
        members = users(o.optJSONArray("members") ?: JSONArray()),
        online = o.optInt("online"),
        onlineIds = o.optJSONArray("onlineIds")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList(),
        qr = if (o.isNull("qr")) null else parseQr(o.optJSONObject("qr")),
        course = o.optString("course").let { if (o.isNull("course")) "" else it },
        muted = o.optJSONArray("muted")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?: emptyList(),
    )

    /** 日记包开关，恒为开启。 */
    val hasDiaryPack: Boolean
        get() = true

}
