/*
 * Sends one request to the configured server and returns its reply parsed as JSON, turning every
 * failure into an ApiException. A null body means GET, a ByteArray or JSONObject means POST, and
 * any other type keeps OkHttp's default GET. If the connection fails, it retries once on the
 * swapped host. Error statuses also clear the session on 401 or record a ban message on 403, and
 * the server's error text and suggestions are passed through.
 */
package com.rentetor.tracker.account

import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.Lang
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 真正发请求的地方。失败统一变成"人话"错误提示。 */
internal fun Api.callBody(path: String, reqBody: Any?, mime: String?): JSONObject {
    val ctx = SkiApp.instance
    val base = baseUrl(ctx)
    // A blank address fails with code 0 before any network work.
    if (base.isBlank()) throw ApiException(
        0,
        L("请先填写服务器地址", "Please enter the server address first")
    )
    val req = Request.Builder().url(base + path)
    token(ctx)?.let { req.header("Authorization", "Bearer $it") }
    req.header("Accept-Language", Lang.tag)
    req.header("X-Install-Id", installId(ctx))
    when (reqBody) {
        null -> req.get()
        is ByteArray -> req.post(reqBody.toRequestBody((mime ?: "application/octet-stream").toMediaType()))
        is JSONObject -> req.post(reqBody.toString().toRequestBody(JSON_TYPE))
    }

    val resp = runCatching { http.newCall(req.build()).execute() }.getOrElse { e ->
        // 连接失败时在两个域名之间切换，再试一次
        val alt = when {
            // The cn check must come first, since "cn.tracker.example" also contains
            // "tracker.example"; the second branch alone would turn it into
            // "cn.cn.tracker.example".
            base.contains("cn.tracker.example") -> base.replace("cn.tracker.example", "tracker.example")
            base.contains("tracker.example") -> base.replace("tracker.example", "cn.tracker.example")
            else -> null
        }
        // The retry reuses the same builder, so headers and body stay and only the URL changes; if
        // it also fails, the first exception's message is reported.
        val retry = alt?.let { a ->
            runCatching { http.newCall(req.url(a + path).build()).execute() }.getOrNull()
        }
        retry ?: throw ApiException(
            0,
            L(
                "连不上服务器：${e.message}",
                "Cannot reach the server: ${e.message}"
            )
        )
    }
    resp.use {
        val text = it.body?.string().orEmpty()
        // An empty or non-JSON body becomes an empty object, so a success returns {} and an error
        // falls back to the status-code message.
        val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        if (!it.isSuccessful) {
            // token 失效：清除本地会话
            if (it.code == 401 && path != "/api/login") saveSession(ctx, null, null)
            // 被封：记录服务器返回的封禁原因
            if (it.code == 403 && (path == "/api/me" || path == "/api/badges" || path == "/api/login")) {
                json.optString("error").takeIf(String::isNotBlank)?.let { msg -> bannedMessage.value = msg }
            }
            // Blank entries are dropped, and a missing array gives an empty list.
            val sugg = json.optJSONArray("suggestions")
                ?.let { arr -> List(arr.length()) { i -> arr.optString(i) }.filter(String::isNotBlank) }
            throw ApiException(
                it.code,
                json.optString("error").ifBlank { L("请求失败（${it.code}）", "Request failed (${it.code})") },
                sugg ?: emptyList()
            )
        }
        // Returning inside use still closes the response.
        return json
    }
}
