/*
 * Drives the live recording screen. It merges the live tracking fix with the squad's last known
 * position. That position feeds an area lookup, a map pack, the map with the session track and
 * squad members, and a row of live stats. Effects tied to the screen's lifetime do three things:
 * they register a rotation-vector listener for the compass arrow, switch off the light status-bar
 * appearance with a restore on dispose, and tick a shared clock every five seconds. The start
 * button goes through the permission launcher, and stopping goes through a confirm dialog. When
 * recording ends, the screen may open a star-rating prompt. The squad panel and its dialogs share
 * state holders that this screen creates and owns.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.navigation.NavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.data.rememberPackNearest
import com.rentetor.tracker.group.AutoJoin
import com.rentetor.tracker.group.GroupGeo
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.group.VoiceClip
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.tracking.TrackingService
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.Days
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 记录页：开始/结束记录、实时数据、地图、卫星、指南针，以及对讲小队面板。 */
@Composable
fun RecordScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val live by TrackingState.live.collectAsState()
    val uiState = GroupState.ui.collectAsState()
    val ui = uiState.value
    // Only a granted fine-location permission starts GnssMonitor and then TrackingService. A
    // denial, or a grant without fine location, does nothing here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) { GnssMonitor.start(ctx); TrackingService.start(ctx) }
    }
    val batteryDismissed = remember { mutableStateOf(false) }
    val heading = remember { mutableStateOf<Float?>(null) }
    // This is the shared clock for the recording duration and the squad panel. The loop below
    // refreshes it every five seconds, so displayed durations advance in five-second steps.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val areaState = remember { mutableStateOf<GroupGeo.Area?>(null) }
    // The map frames the user together with a member only when that member's id equals this value.
    val findId = remember { mutableStateOf("") }
    // Holds the clip whose block/mute menu is open. Null hides the dialog.
    val clipMenu = remember { mutableStateOf<VoiceClip?>(null) }
    val askLeave = remember { mutableStateOf(false) }
    var askStop by remember { mutableStateOf(false) }
    // Null hides the rating dialog. Zero shows it with no star chosen, which keeps Rate disabled.
    // Values 1 to 5 are the tapped star count.
    var reviewStars by remember { mutableStateOf<Int?>(null) }
    // Each zoom tap increments a counter rather than setting a flag, so every tap hands the map a
    // new zoomStepFrom/zoomStepTo value.
    var zoomIn by remember { mutableIntStateOf(0) }
    var zoomOut by remember { mutableIntStateOf(0) }
    val joined by AutoJoin.joined.collectAsState()

    // The rotation buffers are allocated once for the listener. Without a SensorManager or a
    // rotation-vector sensor nothing is registered, heading stays null and the compass arrow is
    // never drawn. The sm/listener pair is returned as this effect's dispose result.
    DisposableEffect(Unit) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val listener = HeadingListener(FloatArray(9), FloatArray(3), heading)
        sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        HeadingDisposable(sm, listener)
    }
    // The previous appearance is read before it is changed, so StatusBarRestore receives the value
    // to put back. When ctx is not an Activity nothing is changed and disposal does nothing.
    DisposableEffect(Unit) {
        val win = (ctx as? Activity)?.window
        val ctrl = win?.let { WindowCompat.getInsetsController(it, it.decorView) }
        val prev = ctrl?.isAppearanceLightStatusBars
        ctrl?.isAppearanceLightStatusBars = false
        if (ctrl != null) StatusBarRestore(prev, ctrl) else onDispose { }
    }
    LaunchedEffect(Unit) { while (true) { nowState.longValue = System.currentTimeMillis(); delay(5_000) } }

    // 自己的位置：记录中用实时定位，否则用小队里最后一次定位
    val myLat = if (!live.lat.isNaN()) live.lat else ui.myLat
    val myLon = if (!live.lon.isNaN()) live.lon else ui.myLon
    // Rounding to two decimals keys the area lookup and the pack, so they reload only when the
    // position crosses a 0.01° cell. For example, 46.0149 rounds to 46.01 and 46.0151 rounds to
    // 46.02. With no position both keys are 0.0.
    val keyLat = myLat?.let { Math.round(it * 100) / 100.0 } ?: 0.0
    val keyLon = myLon?.let { Math.round(it * 100) / 100.0 } ?: 0.0
    // This reruns only when a rounded key changes, but it queries with the unrounded position.
    // Without a position it is skipped and the previous area stays.
    LaunchedEffect(keyLat, keyLon) { if (myLat != null && myLon != null) areaState.value = GroupGeo.areaNear(ctx, myLat, myLon) }
    // With no position, the pack is requested for the 0.0, 0.0 key.
    val pack = rememberPackNearest(keyLat, keyLon)
    // 本次记录的轨迹：先读库里已存的点，再接上之后的实时定位
    val track = remember(live.sessionId) { mutableStateListOf<Pair<Double, Double>>() }
    LaunchedEffect(live.sessionId) {
        // Stored points go in at index 0, ahead of any live fixes already appended by the effect
        // below. Session id 0 loads nothing.
        if (live.sessionId != 0L) track.addAll(0, SkiApp.db.points().forSessions(listOf(live.sessionId)).map { it.lat to it.lon })
    }
    // This is keyed on the fix time, so a repeated position reported at a new time is still
    // appended. Fixes that arrive while not recording are ignored.
    LaunchedEffect(live.lastFixTime) { if (live.recording && !live.lat.isNaN()) track.add(live.lat to live.lon) }
    // 结束后今天滑行够多就邀请好评（结束时 live 已清零，次数从已存的记录里数）
    var wasRecording by remember { mutableStateOf(live.recording) }
    // wasRecording keeps the previous value, so only a recording-to-stopped transition can ask;
    // the first run only stores the state. Today's runs are summed from saved sessions; for
    // example, sessions with 3 and 5 runs give 8 for shouldAsk. Setting 0 opens the rating dialog.
    LaunchedEffect(live.recording) {
        val today = java.time.LocalDate.now()
        if (wasRecording && !live.recording && ReviewPrompt.shouldAsk(ctx, SkiApp.db.sessions().between(Days.startMs(today), Days.endMs(today)).sumOf { it.runCount })) { ReviewPrompt.asked(ctx); reviewStars = 0 }
        wasRecording = live.recording
    }
    // This is read once while the screen stays composed. Returning from settings without leaving
    // the screen keeps the old answer.
    val batteryOk = remember { (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName) }

    Column(Modifier.fillMaxSize().background(Color(0xFF0E1622)).statusBarsPadding()) {
        joined?.let { name ->
            Row(Modifier.fillMaxWidth().background(Color(0xFF256A4C)).padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(L("已自动加入「$name」", "Auto-joined “$name”"), Modifier.weight(1f), color = Color.White, fontSize = 13.sp)
                TextButton(onClick = { AutoJoin.clearBanner() }) { Text(L("知道了", "OK"), color = Color.White) }
            }
        }
        // Once dismissed, the banner stays hidden for as long as this screen instance lives.
        if (!batteryOk && !batteryDismissed.value) BatteryOptimizationBanner(ctx, batteryDismissed)
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Members without coordinates and the user's own entry are excluded. This is what lets
            // the lat/lon reads below use !! on values already checked as non-null.
            val members = ui.members.values.filter { it.id != ui.myId && it.lat != null && it.lon != null }
            val found = members.firstOrNull { it.id == findId.value }
            val me = if (myLat != null && myLon != null) myLat to myLon else null
            // A line is drawn only once the track has at least two points. fitPoints pairs the
            // user with the found member only when both positions exist; otherwise it is null.
            OsmMapView(Modifier.fillMaxSize(), data = areaState.value?.data, scheme = areaState.value?.scheme ?: com.rentetor.tracker.osm.PisteScheme.EUROPE,
                mapLines = listOfNotNull(if (track.size > 1) MapLine(track.map { it.first }.toDoubleArray(), track.map { it.second }.toDoubleArray(), 0xFF3DDC84.toInt(), 4f) else null),
                markers = members.map { MapMarker(it.lat!!, it.lon!!, it.color, label = it.name) },
                end = me, fitPoints = if (found != null && me != null) listOf(me, found.lat!! to found.lon!!) else null,
                zoomStepFrom = zoomIn, zoomStepTo = zoomOut, trail = true, pack = pack.png, packBounds = pack.bbox)
            Column(Modifier.align(Alignment.CenterEnd).padding(10.dp)) {
                // Each button loops repeatTapStep forever inside its pointer scope. Keying by the
                // label gives the two buttons separate handlers.
                for ((t, step) in listOf<Pair<String, () -> Unit>>("+" to { zoomIn++ }, "−" to { zoomOut++ })) {
                    Box(Modifier.padding(vertical = 4.dp).size(40.dp).clip(CircleShape).background(Color(0xCC0E1622))
                        .pointerInput(t) { awaitPointerEventScope { while (true) repeatTapStep(step) } }, contentAlignment = Alignment.Center) {
                        Text(t, color = Color.White, fontSize = 20.sp)
                    }
                }
            }
            // The arrow is rotated by minus the heading in degrees; for example, a heading of 90
            // turns it 90 degrees counter-clockwise.
            heading.value?.let { h ->
                Text("↑", Modifier.align(Alignment.TopEnd).padding(12.dp).size(36.dp).clip(CircleShape).background(Color(0xCC0E1622)).rotate(-h).padding(6.dp),
                    color = Color(0xFFFF5A5A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            SatelliteChip(nav, Modifier.align(Alignment.TopStart).padding(12.dp))
        }
        // 实时数据
        val st = live.stats
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            for ((v, label) in listOf(Fmt.kmh(live.speed) to L("速度 km/h", "Speed km/h"), Fmt.m(live.altitude) to L("海拔 m", "Alt m"),
                "${st.runCount}" to L("滑行", "Runs"), Fmt.m(st.runVertical) to L("落差 m", "Vert m"), Fmt.kmh(st.maxSpeed) to L("最高 km/h", "Max km/h"))) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(v, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(label, color = Dim, fontSize = 11.sp)
                }
            }
        }
        // Duration is the shared clock minus the start time, so it moves in five-second steps.
        // When not recording, the satellite card shows only if no squad is active.
        if (live.recording) Text(L("已记录 ${Fmt.duration(nowState.longValue - live.startTime)} · ${live.pointCount} 点", "Recording ${Fmt.duration(nowState.longValue - live.startTime)} · ${live.pointCount} pts"),
            Modifier.padding(horizontal = 14.dp), color = Dim, fontSize = 12.sp)
        else if (!ui.active) SatelliteCard(nav)
        if (ui.active) SquadPanel(ctx, ui, nowState, areaState, findId, clipMenu, askLeave)
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(onClick = { nav.popBackStack() }) { Text(L("返回", "Back")) }
            // While recording, this button only opens the stop confirmation. Otherwise recording
            // starts through startRecording with the permission launcher.
            Button(onClick = { if (live.recording) askStop = true else startRecording(ctx, launcher) }, Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = if (live.recording) Color(0xFFD8453E) else Color(0xFF3DDC84))) {
                Text(if (live.recording) L("结束记录", "Stop recording") else L("开始记录", "Start recording"), fontWeight = FontWeight.Bold)
            }
        }
    }

    // Confirming stops the service. When the recording flag then turns false, the effect above may
    // open the rating prompt.
    if (askStop) AlertDialog(onDismissRequest = { askStop = false },
        title = { Text(L("结束今天的记录？", "Stop recording?")) },
        text = { Text(L("轨迹会保存到滑雪日志。", "The track is saved to your ski log.")) },
        confirmButton = { TextButton(onClick = { askStop = false; TrackingService.stop(ctx) }) { Text(L("结束", "Stop")) } },
        dismissButton = { TextButton(onClick = { askStop = false }) { Text(L("继续记录", "Keep going")) } })
    if (askLeave.value) AlertDialog(onDismissRequest = { askLeave.value = false },
        title = { Text(L("退出小队？", "Leave the squad?")) },
        confirmButton = { LeaveButton(ctx, askLeave) },
        dismissButton = { TextButton(onClick = { askLeave.value = false }) { Text(L("取消", "Cancel")) } })
    // The mute option exists only for the group owner. Its g!! relies on isOwner having already
    // required a non-null group. muted reflects whether the sender is in the group's muted set,
    // and the action sends the opposite. Both actions close the menu before calling the API in the
    // screen scope. Any failure shows a short toast.
    clipMenu.value?.let { clip ->
        val g = ui.group
        val isOwner = g != null && g.owner == ui.myId
        val muted = g?.muted?.contains(clip.from) == true
        val failed: (Throwable) -> Unit = { Toast.makeText(ctx, L("操作失败，请重试", "Failed, please try again"), Toast.LENGTH_SHORT).show() }
        AlertDialog(onDismissRequest = { clipMenu.value = null }, title = { Text(clip.name) },
            text = {
                Column {
                    TextButton(onClick = { clipMenu.value = null; scope.launch { runCatching { Api.block(clip.from) }.onFailure(failed) } }) { BlockButtonText(clip)(this) }
                    if (isOwner) TextButton(onClick = { clipMenu.value = null; scope.launch { runCatching { Api.setMuted(g!!.id, clip.from, !muted) }.onFailure(failed) } }) { MuteButtonText(muted)(this) }
                }
            },
            confirmButton = { TextButton(onClick = { clipMenu.value = null }) { Text(L("关闭", "Close")) } })
    }
    // Tapping a star sets the count. Rate passes it in the route, for example review?stars=4.
    // Don't ask again closes the dialog and calls ReviewPrompt.never.
    reviewStars?.let { stars ->
        AlertDialog(onDismissRequest = { reviewStars = null },
            title = { Text(L("今天滑得开心吗？", "Enjoyed today?")) },
            text = {
                Row { for (i in 1..5) Text(if (i <= stars) "★" else "☆", Modifier.padding(4.dp).pointerInput(i) { detectTapGestures { reviewStars = i } }, fontSize = 30.sp, color = Color(0xFFF5A524)) }
            },
            confirmButton = { TextButton(enabled = stars > 0, onClick = { reviewStars = null; nav.navigate("review?stars=$stars") }) { Text(L("去评价", "Rate")) } },
            dismissButton = { TextButton(onClick = { reviewStars = null; ReviewPrompt.never(ctx) }) { Text(L("不再提醒", "Don't ask again")) } })
    }
}

/** 对讲小队面板：成员、最近语音、按住说话、退出。 */
@Composable
private fun ColumnScope.SquadPanel(ctx: Context, ui: com.rentetor.tracker.group.GroupUi, nowState: MutableLongState,
                                   areaState: MutableState<GroupGeo.Area?>, findId: MutableState<String>,
                                   clipMenu: MutableState<VoiceClip?>, askLeave: MutableState<Boolean>) {
    // Height is capped at 260dp. The member list's weight does not fill, so it shrinks to its
    // content and scrolls only when longer.
    Column(Modifier.fillMaxWidth().heightIn(max = 260.dp).padding(horizontal = 10.dp).clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)) {
        Row(Modifier.fillMaxWidth().padding(start = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The title falls back from the group name to the room and then to a generic label.
            Text(ui.group?.name ?: ui.room ?: L("小队", "Squad"), Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1)
            TextButton(onClick = { askLeave.value = true }) { Text(L("退出小队", "Leave")) }
        }
        ui.message?.let { Text(it, Modifier.padding(horizontal = 14.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // The recent-clips row appears only when clips exist. Items are keyed by clip id so rows
        // keep identity as clips arrive.
        if (ui.recent.isNotEmpty()) {
            val clipItem = ClipItemContent(ui, clipMenu)
            LazyRow(contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(ui.recent.size, key = { ui.recent[it].id }) { clipItem(this, it) }
            }
        }
        // The user's own entry gets a sort key placed ahead of every name, so it leads the list.
        // Everyone else is ordered by name.
        val items = ui.members.values.sortedBy { if (it.id == ui.myId) "" else it.name }
        val memberItem = GroupMemberItem(items, ui, nowState, areaState, findId)
        LazyColumn(Modifier.weight(1f, fill = false)) { items(items.size, key = { items[it].id }) { memberItem(this, it) } }
        Box(Modifier.fillMaxWidth().padding(10.dp).height(50.dp).clip(RoundedCornerShape(14.dp))
            .background(if (ui.meTalking) Color(0xFFD8453E) else Color(0xFF3DDC84))
            .pointerInput(Unit) { detectTapGestures(onPress = { awaitPttPress() }) }, contentAlignment = Alignment.Center) {
            Text(if (ui.meTalking) L("说话中…", "Talking…") else L("按住说话", "Hold to talk"), color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}
