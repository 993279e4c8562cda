package com.rentetor.tracker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import com.rentetor.tracker.account.Api
import stubs.StubServer

/**
 * Starts stubs/ in-process on a free port and points the app's server setting at it; [dataDir] overrides stubs/data files.
 * The new server knows no account, so the signed-in user is cleared too.
 */
fun startTestServer(dataDir: File? = null): StubServer = StubServer(0, dataDir).also {
    it.start()
    val ctx = ApplicationProvider.getApplicationContext<Context>()
    ctx.getSharedPreferences("group", Context.MODE_PRIVATE).edit().putString("server", "http://127.0.0.1:${it.port}").commit()
    Api.saveSession(ctx, null, null)
}
