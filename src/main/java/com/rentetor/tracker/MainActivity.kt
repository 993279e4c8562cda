package com.rentetor.tracker

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.rentetor.tracker.qr.QrIntake

/** The app's one activity: the whole UI is AppNav. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A reference offered before the process died comes back first; a new one replaces it.
        QrIntake.restore(this)
        handle(intent)
        QrIntake.checkClipboardOnce(this)
        setContent { SkiTheme { AppNav() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    override fun onStart() {
        super.onStart()
        AppVisible.visible = true
    }

    override fun onStop() {
        AppVisible.visible = false
        super.onStop()
    }

    /** Notifications put "open" (chat:<id>, friends); links come as VIEW intents. */
    private fun handle(intent: Intent?) {
        intent?.getStringExtra("open")?.let { PendingOpen.target.value = it }
        if (intent?.action == Intent.ACTION_VIEW && !QrIntake.fromIntent(this, intent)) {
            intent.data?.toString()?.let { PendingOpen.target.value = it }
        }
    }
}
