package com.rentetor.tracker.account

import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object Api {
    private val _me = MutableStateFlow<User?>(null)

    /** Chat threads without blocked users, sorted by last message, newest first. */
    suspend fun threads(): List<ChatThread> {
        val arr = call("/api/messages/threads").getJSONArray("threads")
        val out = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            ChatThread(
                user = parseUser(o.getJSONObject("user")),
                msg = parseMsg(o.getJSONObject("last")),
                unread = o.optInt("unread"),
                friend = o.optBoolean("friend"),
                official = o.optBoolean("official")
            )
        }
        // isBlocked reads the cached profile, so nothing is filtered while it is unloaded.
        return out.filter { !isBlocked(it.user.id) }.sortedByDescending { it.msg.ts }
    }

    suspend fun report(userId: String, kind: String, targetId: String?, reason: String, note: String?): String? {
        val body = JSONObject().put("userId", userId).put("kind", kind).put("reason", reason).put("note", note)
        // The key is sent only when a target is given.
        if (targetId != null) body.put("targetId", targetId)
        val msg = call("/api/report", body).optString("message")
        // An absent or blank message yields null.
        return msg.ifBlank { null }
    }

    /** Blocks the user on the server, marks them blocked locally and refreshes the profile, ignoring refresh errors. */
    suspend fun block(userId: String) {
        call("/api/block", JSONObject().put("userId", userId))
        setBlockedLocal(userId, true)
        runCatching { refreshMe() }
    }

    suspend fun unblock(userId: String) {
        call("/api/unblock", JSONObject().put("userId", userId))
        setBlockedLocal(userId, false)
        runCatching { refreshMe() }
    }

    suspend fun blocks(): List<User> = users(call("/api/blocks").getJSONArray("users"))

    /**
     * False when no profile is loaded.
     */
    fun isBlocked(id: String) = _me.value?.blocked?.contains(id) == true

    private fun setBlockedLocal(id: String, on: Boolean) {
        // Without a loaded profile the local flag is not set; only a later refresh can supply it.
        val m = _me.value ?: return
        // Skips the write when the state already matches, so collectors of _me see no redundant
        // emission.
        if (on == m.blocked.contains(id)) return
        _me.value = m.copy(blocked = if (on) m.blocked + id else m.blocked - id)
    }

    /** Messages exchanged with [with]; [since] is sent as the `since` query parameter. */
    suspend fun messages(with: String, since: Long = 0): List<Msg> {
        // with is URL-encoded since it goes into the query string.
        val arr = call("/api/messages?with=${URLEncoder.encode(with, "UTF-8")}&since=$since")
            .getJSONArray("messages")
        return (0 until arr.length()).map { parseMsg(arr.getJSONObject(it)) }
    }

    suspend fun sendMessage(to: String, text: String): Msg {
        return parseMsg(
            call("/api/messages/send", JSONObject().put("to", to).put("text", text))
                .getJSONObject("message")
        )
    }

    private fun parseMsg(o: JSONObject) = Msg(
        from = o.optString("f"), to = o.optString("x"), ts = o.optLong("ts"),
        kind = o.optString("k"),
        groupId = o.optString("gc"), groupName = o.optString("gn"),
        text = o.optString("t"), deletedBy = o.optString("u"),
        clientId = o.optString("b")
    )

    /** Beta program requests. */
    suspend fun betaMe() = call("/api/beta/me")

    suspend fun betaActivate(code: String) =
        call("/api/beta/activate", JSONObject().put("code", code))

    suspend fun betaSettings(upload: Boolean) =
        call("/api/beta/settings", JSONObject().put("upload", upload))

    /** Sends [body] to the beta upload endpoint. */
    suspend fun betaUpload(body: JSONObject) = call("/api/beta/upload", body)

    suspend fun betaFeedback(body: JSONObject) = call("/api/beta/feedback", body)

    private fun parseQr(o: JSONObject?): QrCode? {
        if (o == null) return null
        // A missing or blank url makes the whole code null, whatever the other fields hold.
        val url = o.optString("url").ifBlank { return null }
        // isNull is true for both an absent and a JSON null exp, so either gives 0.
        return QrCode(url, o.optString("short"), if (o.isNull("exp")) 0L else o.optLong("exp"), o.optString("token"))
    }

    /**
     * Throws a NullPointerException when the response has no non-blank url.
     */
    suspend fun qrMy() = parseQr(call("/api/qr/my"))!!
}
