package com.rentetor.tracker.account

import android.graphics.Bitmap

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.beta.Beta
import java.io.ByteArrayOutputStream
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

object Api {
    suspend fun passwordReset(username: String, code: String, password: String) {
        val j = call("/api/password/reset", JSONObject().put("username", username.trim())
            .put("code", code.filter { it.isDigit() }).put("password", password))
        saveSession(SkiApp.instance, j.getString("token"), j.getJSONObject("user"))
    }

    /** vérifie le surnom : null si libre, sinon l'erreur et les suggestions non vides */
    suspend fun nicknameCheck(n: String): Pair<String, List<String>>? {
        // Trimmed, then URL-encoded, so " a b" is sent as "a+b".
        val j = call("/api/nickname/check?n=" + URLEncoder.encode(n.trim(), "UTF-8"))
        if (j.optBoolean("ok")) return null
        // A missing array gives an empty list, and blank entries are dropped.
        val sug = j.optJSONArray("suggestions")?.let { a ->
            List(a.length()) { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        return Pair(j.optString("error"), sug)
    }

    suspend fun logout() {
        // Any failure of the server call is swallowed, so the local session and Beta are cleared
        // even when offline.
        runCatching { call("/api/logout", JSONObject()) }
        saveSession(SkiApp.instance, null, null)
        Beta.clear()
    }

    suspend fun deleteAccount(password: String?) {
        // Without a password, the literal confirm "DELETE" is sent instead.
        val body = if (password != null) JSONObject().put("password", password)
        else JSONObject().put("confirm", "DELETE")
        // If this call throws, the lines below never run and the local session and Beta are kept.
        call("/api/account/delete", body)
        saveSession(SkiApp.instance, null, null)
        Beta.clear()
    }



    suspend fun refreshMe() {
        val j = call("/api/me")
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    suspend fun updateNickname(nickname: String) {
        val j = call("/api/me", JSONObject().put("nickname", nickname))
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    /** envoie les champs du profil sur /api/me */
    suspend fun updateProfile(fields: Map<String, String>) {
        val body = JSONObject()
        fields.forEach { (k, v) -> body.put(k, v) }
        val j = call("/api/me", body)
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    /** change le mot de passe */
    suspend fun changePassword(old: String, newPassword: String) {
        call("/api/me", JSONObject().put("oldPassword", old).put("newPassword", newPassword))
    }

    suspend fun uploadAvatar(src: Bitmap) {
        // JPEG compression at quality 90 runs on the Default dispatcher, off the caller's thread.
        val jpg = withContext(Dispatchers.Default) {
            val out = ByteArrayOutputStream()
            src.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray()
        }
        val j = call("/api/avatar", jpg, "image/jpeg")
        saveSession(SkiApp.instance, null, j.getJSONObject("user"))
    }

    suspend fun search(q: String): List<User> {
        val j = call("/api/users/search?q=" + URLEncoder.encode(q, "UTF-8"))
        return users(j.getJSONArray("users"))
    }

    suspend fun friends(): Friends {
        val j = call("/api/friends")
        return Friends(
            users(j.getJSONArray("friends")),
            users(j.getJSONArray("incoming")),
            users(j.getJSONArray("outgoing")),
        )
    }

}
