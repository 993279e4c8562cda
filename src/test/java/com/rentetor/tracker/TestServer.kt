package com.rentetor.tracker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import stubs.StubServer

/** Starts stubs/ in-process on a free port and points the app's server setting at it; [dataDir] overrides stubs/data files. */
fun startTestServer(dataDir: File? = null): StubServer = StubServer(0, dataDir).also {
    it.start()
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("group", Context.MODE_PRIVATE)
        .edit().putString("server", "http://127.0.0.1:${it.port}").commit()
}
