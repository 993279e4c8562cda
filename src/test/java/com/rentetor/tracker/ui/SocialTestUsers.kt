package com.rentetor.tracker.ui

import androidx.activity.compose.setContent
import com.rentetor.tracker.account.Api
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Bob is registered first and acts over plain HTTP with his own token; Anna is the app's signed-in user. */
class TwoUsers {
    private val bobUser = runBlocking { Api.register("bob", "secret12", "Bob"); Api.token()!! to Api.me.value!!.id }
    val bobToken = bobUser.first
    val bobId = bobUser.second
    val annaId = runBlocking { Api.register("anna", "secret12", "Anna"); Api.me.value!!.id }

    /** A POST as Bob. */
    fun bob(path: String, body: JSONObject) {
        Api.http.newCall(Request.Builder().url(Api.baseUrl() + path).header("Authorization", "Bearer $bobToken")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()).execute().close()
    }

    fun befriend() {
        bob("/api/friends/request", JSONObject().put("userId", annaId))
        runBlocking { Api.acceptFriend(bobId) }
    }
}

/** Replaces the activity's content (MainActivity already set its own, so the rule's setContent refuses). */
fun <A : androidx.activity.ComponentActivity> androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, A>.show(
    content: @androidx.compose.runtime.Composable () -> Unit,
) = runOnUiThread { activity.setContent(content = content) }

/** Waits (real time) while letting the main looper's clock run, so delays in the screens pass. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitTill(cond: () -> Boolean) = waitUntil(15_000) {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
    cond()
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.waitFor(text: String, present: Boolean = true) = waitTill {
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
}
