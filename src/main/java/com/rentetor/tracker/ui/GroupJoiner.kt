package com.rentetor.tracker.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.util.LocationHelper

/**
 * Joins a walkie-talkie group by code: asks for location and microphone first when location is not
 * granted (as the help screen's test room does), remembers the group, then joins its channel.
 * [onJoined] runs after a join, [onOpenGroup] after every attempt.
 */
@Composable
fun rememberGroupJoiner(onOpenGroup: () -> Unit = {}, onJoined: () -> Unit = {}): (String, String) -> Unit {
    val ctx = LocalContext.current
    val pending = remember { arrayOfNulls<String>(2) }
    fun join(c: Context, code: String, name: String) {
        GroupPrefs.saveLastGroup(c, code, name)
        if (runCatching { GroupService.join(c, GroupPrefs.server(c), code) }.isSuccess) onJoined()
        onOpenGroup()
    }
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val code = pending[0] ?: return@rememberLauncherForActivityResult
        if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) { GnssMonitor.start(ctx); join(ctx, code, pending[1] ?: code) }
        pending[0] = null
    }
    return { code, name ->
        if (LocationHelper.hasPermission(ctx)) join(ctx, code, name)
        else {
            pending[0] = code; pending[1] = name
            perm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.RECORD_AUDIO))
        }
    }
}
