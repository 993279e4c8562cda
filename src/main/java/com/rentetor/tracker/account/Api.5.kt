package com.rentetor.tracker.account

import com.rentetor.tracker.SkiApp
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

// QR code, group, email and coach calls, plus the parsing of coach profiles and coach state.
object Api {

    // ===== 二维码 =====

    /** 生成/重置我的二维码。 */
    suspend fun qrReset(): QrCode {
        val qr = call("/api/qr/my/reset", JSONObject()) as JSONObject
        // Throws if parseQr returns null.
        return parseQr(qr)!!
    }

    /** 圈主生成/重置本册邀请码 */
    suspend fun groupQr(groupId: String, days: Int = 7): QrCode {
        val r = call("/api/groups/qr", JSONObject().put("groupId", groupId).put("days", days)) as JSONObject
        return parseQr(r)!!
    }
    /** 圈主关闭邀请码 */
    suspend fun groupQrOff(groupId: String) { call("/api/groups/qr/off", JSONObject().put("groupId", groupId)) }

    /** 扫码解析：得到信息卡（谁的也人卡 / 去惠哪本册 / 来自课程）。 */
    suspend fun qrResolve(token: String?, sc: String?): QrInfo {
        // A token takes precedence over sc. Only the digits of sc are kept and null counts as
        // empty, so "12-34 5" becomes "s=12345". The token is URL-encoded because it goes into the
        // query string.
        val q = if (token != null) "t=" + java.net.URLEncoder.encode(token, "UTF-8") else "s=" + (sc ?: "").filter { it.isDigit() }
        val r = call("/api/qr/resolve?$q") as JSONObject
        val base = baseUrl()
        val from = r.optJSONObject("from"); val gr = r.optJSONObject("group"); val co = r.optJSONObject("course")
        // A null kind becomes "" and a null exp becomes 0. A blank or "null" avatar is dropped,
        // and a relative avatar gets baseUrl in front, so "/a.png" becomes base + "/a.png".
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
        // Same choice as qrResolve: "t" with the raw token, otherwise "s" with only the digits of
        // sc.
        val body = JSONObject().put(if (token != null) "t" else "s", if (token != null) token else (sc ?: "").filter { it.isDigit() })
        val r = call("/api/qr/accept", body) as JSONObject
        return QrResult(r.optString("kind"), r.optBoolean("already"),
            r.optJSONObject("friend")?.let { parseUser(it) },
            r.optJSONObject("group")?.let { parseGroup(it) },
            r.optString("courseId"))
    }

    // ===== 我的资料：邮箱 =====

    /** 改邮箱（/api/me 返回 {user}） */
    suspend fun updateEmail(email: String) {
        val r = call("/api/me", JSONObject().put("email", email.trim())) as JSONObject
        saveSession(SkiApp.instance, null, r.getJSONObject("user"))
    }

    // ===== 教练：状态、资格证书 =====

    /** 我的教练状态的本地镜像；解析 /api/coach/me 时更新。 */
    val coachState = MutableStateFlow<CoachMe?>(null)

    /**
     * A missing array gives an empty list.
     */
    private fun optStringList(a: org.json.JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    /** 教练档案（服务端形为 {realName, resortId, resortName, discipline, levels[], certs[{org,level,images[]}], email, phone, since}）。 */
    private fun parseCoachProfile(o: JSONObject?): CoachProfile? {
        if (o == null) return null
        return CoachProfile(
            o.optString("realName"), o.optString("resortId"), o.optString("resortName"),
            o.optString("discipline"), optStringList(o.optJSONArray("levels")),
            o.optJSONArray("certs")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                // Entries in certs that are not JSON objects are skipped.
                CoachCert(it.optString("org"), it.optString("level"), optStringList(it.optJSONArray("images")))
            } } ?: emptyList(),
            o.optString("email").takeIf { it != "null" }.orEmpty(), o.optString("phone").takeIf { it != "null" }.orEmpty(),
            o.optString("since").takeIf { it != "null" }.orEmpty())
    }

    private fun parseCoachMe(o: JSONObject): CoachMe {
        // A blank status reads as "none", and a missing fee reads as 0.0.
        val me = CoachMe(o.optBoolean("eligible"), o.optString("status").ifBlank { "none" },
            o.optString("reason").takeIf { it != "null" }.orEmpty(),
            if (o.isNull("profile")) null else parseCoachProfile(o.optJSONObject("profile")),
            o.optDouble("fee", 0.0))
        // Every parse replaces coachState, so each coachMe() call refreshes the mirror.
        coachState.value = me
        return me
    }

    suspend fun coachMe(): CoachMe = parseCoachMe(call("/api/coach/me") as JSONObject)

    /** 上传一张教练资格证（image/jpeg），返回 {id}。 */
    suspend fun coachCert(bytes: ByteArray): String = (call("/api/coach/cert", bytes, "image/jpeg") as JSONObject).getString("id")

}
