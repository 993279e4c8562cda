package com.rentetor.tracker.account

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object Api {
    private val _me = MutableStateFlow<User?>(null)
    private val _badges = MutableStateFlow(Badges())
    suspend fun requestFriend(id: String): String {
        val r = call("/api/friends/request", JSONObject().put("userId", id))
        return r.optString("status")
    }
    suspend fun acceptFriend(id: String) { call("/api/friends/accept", JSONObject().put("userId", id)) }
    suspend fun removeFriend(id: String) { call("/api/friends/remove", JSONObject().put("userId", id)) }
    /**
     * Synchronized so two first-time callers cannot each generate and return a different id; after
     * the first call the stored value is always reused.
     */
    @Synchronized
    fun installId(ctx: Context): String {
        val p = prefs(ctx)
        p.getString("installId", null)?.let { return it }
        val id = java.util.UUID.randomUUID().toString()
        p.edit().putString("installId", id).apply()
        return id
    }
    suspend fun referralMe(): ReferralInfo {
        val j = call("/api/referral/me")
        val b = baseUrl()
        // Blank or "null" avatars count as none; relative paths are resolved against the base URL
        fun av(x: String?) = x?.takeUnless { it.isBlank() || it == "null" }?.let { if (it.startsWith("http")) it else b + it }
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
        // Only digits are sent, so "12-34 5" goes out as "12345".
        val r = call("/api/referral/claim", JSONObject().put("code", code.filter { it.isDigit() }))
        // A failed profile refresh is ignored so a completed claim still reports the inviter.
        runCatching { refreshMe() }
        return r.optJSONObject("inviter")?.optString("nickname") ?: ""
    }
    suspend fun userInfo(id: String): Pair<User, String> {
        val j = call("/api/user?id=${java.net.URLEncoder.encode(id, "UTF-8")}")
        val u = parseUser(j.getJSONObject("user"))
        // Local block state is changed only when the response carries the field.
        if (j.has("blocked")) setBlockedLocal(u.id, j.optBoolean("blocked"))
        return (if (j.optBoolean("official")) u.copy(official = true) else u) to j.optString("relation")
    }
    suspend fun submitReview(stars: Int, text: String, tag: String) {
        call("/api/reviews", JSONObject().put("prod", "snow").put("stars", stars).put("text", text).put("tag", tag))
    }
    suspend fun myReviews(): List<MyReview> {
        val arr = call("/api/reviews/mine").getJSONArray("items")
        return (0 until arr.length()).map { i -> arr.getJSONObject(i).let { MyReview(
            it.optString("id"), it.optInt("stars"), it.optString("text"), it.optString("tag"),
            it.optLong("ts"), it.optString("status"), it.optString("reply")) } }
    }
    suspend fun refreshBadges() {
        // Signed out clears all counts without a request.
        if (_me.value == null) { _badges.value = Badges(); return }
        val j = call("/api/badges")
        val arr = j.optJSONArray("live") ?: org.json.JSONArray()
        fun s(x: String?) = if (x == "null" || x == null) "" else x
        val live = (0 until arr.length()).map { i -> arr.getJSONObject(i).let {
            LiveGroup(it.optString("id"), it.optString("code"), it.optString("name"),
                it.optInt("online"), s(it.optString("course"))) } }
        _badges.value = Badges(j.optInt("unread"), j.optInt("requests"), live)
    }
    suspend fun deleteThread(with: String) {
        call("/api/messages/delete", JSONObject().put("with", with))
        // Badge refresh errors are swallowed; the delete has already succeeded.
        runCatching { refreshBadges() }
    }
}
