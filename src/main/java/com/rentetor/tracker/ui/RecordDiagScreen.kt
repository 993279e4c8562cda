/*
 * Builds a plain-text check of whether GPS recording can work and shows it in a scrollable
 * monospace panel with copy and re-check buttons. A local suspend function gathers everything on
 * the IO dispatcher: permissions, location providers, GnssMonitor, battery optimization, live
 * tracking state, stored sessions and points, server reachability, then recent Diag lines. A
 * LaunchedEffect runs it once when the screen enters composition. The re-check button runs it
 * again in the remembered scope after a best-effort Beta.uploadPending call. The loading flag
 * switches between spinner and report.
 */
package com.rentetor.tracker.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.beta.Diag
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.util.Days
import com.rentetor.tracker.util.L
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Material3 TopAppBar is experimental, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordDiagScreen(nav: NavController) {
    val ctx = LocalContext.current
    // Collected as Compose state, so the report reads whatever TrackingState.live holds when
    // buildReport runs.
    val live by TrackingState.live.collectAsState()
    // Empty until the first report finishes.
    var text by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    // Never reset here, so after one copy the label keeps saying copied even after a re-check.
    var copied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // 把“录制应该能用”的每一道闸都过一遍，输出人话
    suspend fun buildReport(): String = withContext(Dispatchers.IO) {
        val sb = StringBuilder()
        // Appends one "key: value" line; the returned StringBuilder is ignored.
        fun line(k: String, v: String) = sb.append(k).append(": ").append(v).append('\n')

        // Locale.US keeps the timestamp digits ASCII whatever the device language.
        line("时间", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
        line("版本", "${Diag.build}  (${Diag.device} / ${Diag.os})")
        sb.append('\n')

        // —— 定位权限 ——
        val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Below Android 10 background location is not a separate permission, so it counts as
        // granted there.
        val bg = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Fine is checked first, so a fine grant reports as good whatever coarse says.
        line("定位权限", when {
            fine -> "精确（好）"
            coarse -> "只有大致位置（会导致记录断/漂移，需要改成精确）"
            else -> "未授权"
        })
        line("后台定位权限", if (bg) "有" else "没有（锁屏后可能断）")

        // —— 系统定位开关 + 是否拿得到定位 ——
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val gpsOn = lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
        line("系统定位开关", if (gpsOn) "开" else "关（必须打开）")
        line("GPS 提供者", if (gpsOn) "可用" else "不可用")
        // One exception anywhere in this block drops its remaining lines, and the report goes on
        // with battery optimization.
        runCatching {
            val now = System.currentTimeMillis()
            // Each provider is wrapped on its own, so a missing provider or a refused call just
            // omits that entry. A fix 12400 ms old shows as 12s. A timestamp in the future is
            // clamped to 0s, and a missing accuracy prints -1.
            val cached = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused")
                .mapNotNull { p -> runCatching { lm?.getLastKnownLocation(p) }.getOrNull()?.let {
                    "$p ${((now - it.time) / 1000).coerceAtLeast(0)}s前 精度${if (it.hasAccuracy()) it.accuracy.toInt() else -1}m"
                } }
            line("系统原始定位", if (cached.isEmpty()) "没有任何缓存定位（GPS 还没定上位）" else cached.joinToString("；"))
            line("GPS 大概要多久", "室外开阔处 10~60 秒；室内/地下车库基本定不上")

            // —— 卫星 ——
            GnssMonitor.start(ctx)
            val gs = GnssMonitor.state.value
            line("卫星", if (gs.total == 0) "还没收到卫星" else "在视野 ${gs.total} 颗（GPS ${gs.inView(GnssStatus.CONSTELLATION_GPS)}、北斗 ${gs.inView(GnssStatus.CONSTELLATION_BEIDOU)}），参与定位 ${gs.fixCount} 颗")
        }

        // —— 电池优化 ——
        val pm = ctx.getSystemService(PowerManager::class.java)
        // A null PowerManager counts as optimization still on.
        val ignoring = pm?.isIgnoringBatteryOptimizations(ctx.packageName) == true
        line("电池优化", if (ignoring) "已关闭（好）" else "仍开启（建议关闭）")
        sb.append('\n')

        // —— 录制状态 ——
        line("正在记录", if (live.recording) "是" else "否")
        // A NaN latitude is treated as no fix yet.
        if (!live.lat.isNaN()) line("当前定位", "%.6f, %.6f  精度 %.0fm".format(Locale.US, live.lat, live.lon, 0f))
        else line("当前定位", "还没有定位（GPS 没定上位）")

        // —— 今天 / 最近 的录制记录 ——
        val all = runCatching { SkiApp.db.sessions().between(0, Long.MAX_VALUE) }.getOrDefault(emptyList())
        // Today means sessions whose start time gives the same Days.of value as now.
        val todayDay = Days.of(System.currentTimeMillis())
        val today = all.filter { Days.of(it.startTime) == todayDay }
        line("今天会话", "${today.size} 个")
        // The point query is skipped when there are no sessions today.
        val pts = if (today.isEmpty()) emptyList() else runCatching { SkiApp.db.points().forSessions(today.map { it.id }) }.getOrDefault(emptyList())
        line("今天轨迹点", "${pts.size} 个")
        // Picked from all sessions, not just today's.
        val last = all.maxByOrNull { it.startTime }
        line("最近一次记录", last?.let {
            val t = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(it.startTime))
            "$t  ${it.runCount} 趟 / ${it.runVertical.toInt()} m / 雪场 id=${it.resortId ?: "-"}"
        } ?: "没有记录")
        sb.append('\n')
        sb.append(Beta.diagText()).append('\n')

        // —— 服务器 ——
        val base = Api.baseUrl()
        line("服务器", base)
        line("登录状态", if (Api.me.value != null) "已登录" else "未登录（未登录不会上传）")
        val t0 = System.currentTimeMillis()
        // Any 2xx response counts as reachable. An exception, including the cast or a timeout,
        // yields false. With 8 s connect and read timeouts, a dead server can hold the report for
        // up to about 16 s.
        val reachable = runCatching {
            val conn = URL("$base/api/public/pack?slug=wanlong").openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // finally disconnects even when reading responseCode throws.
            try { conn.responseCode in 200..299 } finally { conn.disconnect() }
        }.getOrDefault(false)
        // Elapsed time is measured from before opening the connection, so it includes connect and
        // response.
        line("服务器连通", if (reachable) "正常（${System.currentTimeMillis() - t0} ms）" else "连不上 / 超时（会表现为无法登录、上传失败）")
        line("服务器备用地址", "https://server.example")
        sb.append('\n')

        // —— 最近遇到的错误（关键）——
        val logs = Diag.lines().takeLast(15)
        sb.append("最近错误日志(").append(logs.size).append("条):\n")
        logs.ifEmpty { listOf("（无）") }.forEach { sb.append("  ").append(it).append('\n') }

        sb.toString()
    }

    // A Unit key runs this once per entry into composition. Any throw replaces the report with the
    // failure message.
    LaunchedEffect(Unit) {
        loading = true
        text = runCatching { buildReport() }
            .getOrElse { "诊断失败：${it.message}" }
        loading = false
    }

    Scaffold(topBar = {
        TopAppBar(
            title = {},
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { Text("←", fontSize = 20.sp, color = Color.Black) } },
        )
    }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(horizontal = 14.dp)) {
            // While loading, the spinner replaces the report, so earlier text is hidden but still
            // held for copying.
            if (loading) {
                Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
            } else {
                // weight(1f) gives the report all the leftover height, which keeps the button row
                // pinned at the bottom.
                Text(
                    text, Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .background(Color(0xFF101826), RoundedCornerShape(10.dp)).padding(12.dp),
                    color = Color(0xFFD6E2F0), fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 17.sp,
                )
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Copies whatever text holds right now, which is an empty string before the first
                // report finishes.
                Button(
                    onClick = {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("diag", text))
                        copied = true
                    },
                    modifier = Modifier.weight(1f),
                ) { Text(L(if (copied) "已复制" else "复制诊断信息", if (copied) "Copied" else "Copy report")) }
                // Disabled while loading, so taps cannot start overlapping runs from this button.
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            loading = true
                            // An upload failure is swallowed so the re-check still runs.
                            runCatching { Beta.uploadPending() }     // 顺手再试一次上传
                            text = runCatching { buildReport() }.getOrElse { "诊断失败：${it.message}" }
                            loading = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !loading,
                ) { Text(L("重新检测", "Re-check")) }
            }
        }
    }
}
