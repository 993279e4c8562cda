package com.rentetor.tracker.account

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Api {

    /* ---------------- 群组 ---------------- */

    suspend fun joinGroup(code: String): Group =
        parseGroup(call("/api/groups/join", JSONObject().put("code", code)).getJSONObject("group"))

    /**
     * The group is rebuilt from the response's "group" object, which must be present.
     */
    suspend fun addToGroup(groupId: String, userId: String): Group =
        parseGroup(
            call("/api/groups/add", JSONObject().put("groupId", groupId).put("userId", userId))
                .getJSONObject("group")
        )

    suspend fun renameGroup(groupId: String, name: String): Group =
        parseGroup(
            call("/api/groups/rename", JSONObject().put("groupId", groupId).put("name", name))
                .getJSONObject("group")
        )

    suspend fun leaveGroup(groupId: String) {
        // The response body is not read; only whether call throws matters.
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
        // The response body is not read, as in leaveGroup.
        call("/api/groups/delete", JSONObject().put("groupId", groupId))
    }

    fun parseUser(o: JSONObject, base: String = baseUrl()): User {
        // Blank avatars and a literal "null" become null. Relative paths get the base prefixed, so
        // "/u/1.png" becomes base + "/u/1.png".
        val avatarRaw = o.optString("avatar").takeIf { it.isNotBlank() && it != "null" }
        // Null values inside each award object are dropped. Missing award, privilege and blocked
        // arrays become empty lists, and an email of "null" becomes "".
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
            official = o.optBoolean("official") || o.optString("id") == "0000000000000001",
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
     * getJSONObject throws on any non-object element, so one bad member fails the whole group
     * parse.
     */
    private fun users(array: JSONArray): List<User> =
        (0 until array.length()).map { parseUser(array.getJSONObject(it)) }

    /**
     * A missing id or code throws JSONException. Missing or null members, onlineIds and muted
     * become empty lists. A missing or null course becomes "".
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
        courseJson = o.optString("course").let { if (o.isNull("course")) "" else it },
        muted = o.optJSONArray("muted")?.let { a -> (0 until a.length()).map { a.optString(it) } }
            ?: emptyList(),
    )

    /** 日记包开关，恒为开启。 */
    val hasDiaryPack: Boolean
        get() = true

}
