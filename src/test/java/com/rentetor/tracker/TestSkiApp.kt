package com.rentetor.tracker

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication

/**
 * Robolectric runs every test on this subclass of SkiApp (it takes "Test" + the manifest's application name).
 * After a test, once its activity is closed, a Compose state write (from a coroutine finishing on another thread)
 * may have queued Compose's snapshot dispatch on the main looper. Robolectric then drops the queue, and
 * AndroidUiDispatcher.Main, which outlives the test, waits for that dispatch for the rest of the JVM: later screen
 * tests whose effects run on Dispatchers.Main never get idle. Running the queue here, while it still exists, ends it.
 * A write that lands after that (a thread still finishing while the test is torn down) is dropped all the same, so
 * each test begins by posting AndroidUiDispatcher's own dispatch callback on the new queue: it runs what waits.
 */
class TestSkiApp : SkiApp(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val dispatch = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui)
        Handler(Looper.getMainLooper()).post(dispatch as Runnable)
    }
    override fun prepareTest(test: Any) {}
    override fun afterTest(method: Method) = shadowOf(Looper.getMainLooper()).idle()
}
