package com.rentetor.tracker.ui

import com.rentetor.tracker.account.Api
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Bob is registered first and acts over plain HTTP with his own token; Anna is the app's signed-in user. */
class TwoUsers {
    val bobToken: String
    val bobId: String
    val annaId: String

    init {
        runBlocking {
            Api.register("bob", "secret12", "Bob")
            bobToken = Api.token()!!; bobId = Api.me.value!!.id
            Api.register("anna", "secret12", "Anna")
            annaId = Api.me.value!!.id
        }
    }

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
