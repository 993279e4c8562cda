/*
 * Runs a foreground location service that records one ski session. GPS fixes arrive in
 * onLocationChanged, get an altitude fused from GPS and the barometer, and go into both an unsaved
 * buffer and the in-memory fix list. The buffer is written to the database in batches of 15 under
 * dbLock. The fix list is re-analysed at most every 20 seconds of fix time to refresh
 * TrackingState, the notification and announcements. onStartCommand opens or resumes a session
 * before sensors and location requests start, and stopTracking flushes and runs one final analysis
 * before cleanup.
 */
package com.rentetor.tracker.tracking

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.rentetor.tracker.MainActivity
import com.rentetor.tracker.R
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.analysis.Fix
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.beta.Diag
import com.rentetor.tracker.data.TrackPoint
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.LocationHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class TrackingService : Service(), LocationListener, SensorEventListener {

    /**
     * SupervisorJob keeps one failing child (watchdog, ticker, analysis) from cancelling the
     * others, and Main.immediate runs launched code at once when already on the main thread, the
     * same thread that location callbacks use.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var lm: LocationManager
    private var sensorManager: SensorManager? = null

    /**
     * Points not yet written to the database; flush hands them off and empties it.
     */
    private val buffer = mutableListOf<TrackPoint>()
    /**
     * Every accepted point of the current session, including points reloaded on resume; analysis
     * always works on a copy of this list.
     */
    val fixes = mutableListOf<Fix>()
    internal var sessionId = 0L
    internal var startTime = 0L
    internal var running = false
    private var analyzing = false
    /**
     * Serialises batch inserts; it is public, so other code can take the same lock.
     */
    val dbLock = Mutex()
    /**
     * Fix time in ms of the newest point at the last analysis; onLocationChanged compares against
     * it for the 20 s throttle.
     */
    private var lastAnalysis = 0L
    /**
     * Last time movement was seen; it drives both the 3-minute slow-down and the 90-minute auto
     * stop.
     */
    private var lastMoveTime = 0L
    private var fastMode = true
    private var seededLastKnown = false
    private var courseTicker: Job? = null
    private var loggedFirstFix = false

    // 气压高度
    private var pressureAlt: Double? = null
    /**
     * Learned GPS-minus-barometer altitude; stays null until the first pair with good GPS
     * accuracy.
     */
    private var baroOffset: Double? = null
    private var baroSamples = 0
    /**
     * Last returned altitude, reused when no new value can be computed.
     */
    private var lastAlt = Double.NaN

    // 气压计失灵检测
    private var baroStuck = false
    /**
     * Running minimum and maximum of GPS and barometric altitude, collected only while the
     * barometer still counts as working; NaN until the first sample.
     */
    private var gpsLo = Double.NaN; private var gpsHi = Double.NaN
    private var paLo = Double.NaN; private var paHi = Double.NaN

    /**
     * ACTION_STOP is checked before permission, so the notification's Stop button still works
     * without location permission. START_STICKY asks the system to recreate the service after it
     * is killed, and a repeat start while running only re-posts the foreground notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            if (running) stopTracking() else stopSelf()
            return START_NOT_STICKY
        }
        if (!LocationHelper.hasPermission(this)) { stopSelf(); return START_NOT_STICKY }
        startInForeground()
        if (!running) {
            running = true
            scope.launch {
                openSession()
                // A stop can arrive while openSession is suspended on database work; sensors and
                // location updates are then never started.
                if (!running) return@launch
                startSensors()
                setRate(true)
            }
        }
        return START_STICKY
    }

    /**
     * The location service type is passed only on API 29+, where foreground service types exist.
     */
    private fun startInForeground() {
        val type = if (Build.VERSION.SDK_INT >= 29)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID,
            buildNotification(L("正在等待 GPS 信号…", "Waiting for GPS…")), type
        )
    }

    /**
     * A resumed session gets its stored points reloaded into fixes, so analysis continues the same
     * session. A new session's id is saved under "active" so a recreated service can find it
     * again. The 12 h limit is 43,200,000 ms.
     */
    private suspend fun openSession() {
        val db = SkiApp.db
        val prefs = getSharedPreferences("tracking", MODE_PRIVATE)
        // 只恢复短时间、且没被正常结束的进行中记录（超过 12 小时的一律开新记录）
        val activeId = prefs.getLong("active", 0L)
        val active = withContext(Dispatchers.IO) { findExistingSession(activeId, db) }
        if (active != null && active.endTime == null &&
            System.currentTimeMillis() - active.startTime < 12 * 3600 * 1000L) {
            sessionId = active.id
            startTime = active.startTime
            withContext(Dispatchers.IO) { loadOldPoints(db, this@TrackingService) }
                .also { fixes.addAll(it.map { p -> p.toFix() }) }
        } else {
            startTime = System.currentTimeMillis()
            sessionId = withContext(Dispatchers.IO) { NewSessionInsert(db, this@TrackingService)() }
            prefs.edit().putLong("active", sessionId).apply()
        }
        // Returns before publishing state or starting background loops if stopTracking ran during
        // the IO work.
        if (!running) return
        lastMoveTime = System.currentTimeMillis()
        Diag.battery(true)
        TrackingState.mutable.value = LiveState(
            recording = true, sessionId = sessionId, startTime = startTime,
            pointCount = fixes.size
        )
        // 恢复的会话：已有的定位点立即算一遍统计，别等下一次 20 秒节流
        if (fixes.size > 10) analyzeNow()
        // assisted GPS 快速启动
        try { GnssMonitor.injectAssist(this) } catch (_: Throwable) {}
        scope.launch { NoFixWatchdog(this@TrackingService)() }
        scope.launch { sessionPingLoop() }
        // Cancelling first keeps a single upload loop, which runs CourseUploadTick once a minute
        // until stopTracking or scope cancellation ends it.
        courseTicker?.cancel()
        courseTicker = scope.launch { while (true) { CourseUploadTick()(); delay(60_000) } }
    }

    /**
     * Pressure is sampled every 200,000 µs (5 Hz); without the sensor pressureAlt stays null and
     * altitude comes from GPS alone.
     */
    private fun startSensors() {
        lm = getSystemService(LocationManager::class.java)
        sensorManager = getSystemService(SensorManager::class.java)
        val press = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)
        if (press != null) {
            sensorManager?.registerListener(this, press, 200_000)
            TrackingState.mutable.update { it.copy(barometer = true) }
        }
    }

    @SuppressLint("MissingPermission")
    fun setRate(fast: Boolean) {
        if (!LocationHelper.hasPermission(this)) return
        fastMode = fast
        runCatching { lm.removeUpdates(this) }
        val interval = if (fast) 1000L else 5000L
        // 请求所有可用 provider，不只押一个；fused 与 passive 总是尝试
        var requested = 0
        val avail = runCatching { lm.allProviders }.getOrDefault(emptyList())
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER, "fused")) {
            if (p != "fused" && p != LocationManager.PASSIVE_PROVIDER && p !in avail) continue
            runCatching {
                lm.requestLocationUpdates(p, interval, 0f, this, Looper.getMainLooper())
                requested++
            }
        }
        Diag.log("location providers: ${avail}, requested=$requested")
        // 启动即抓最近一次定位做首个数字，不等第一个新鲜 fix
        if (!seededLastKnown) {
            seededLastKnown = true
            seedLastKnown()
        }
    }

    /**
     * Takes the newest last-known location from gps, network or fused that is under 20 minutes
     * old, for display only; it is never recorded. Without accuracy acc is 0, outside 0.1..50, so
     * it shows with hasFix false; acc 35 counts as a fix.
     */
    private fun seedLastKnown() {
        val now = System.currentTimeMillis()
        val loc = listOf("gps", "network", "fused")
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .filter { it.time > 0 && now - it.time < 20 * 60_000L }
            .maxByOrNull { it.time } ?: return
        val acc = if (loc.hasAccuracy()) loc.accuracy else 0f
        val usable = acc in 0.1f..50f
        TrackingState.mutable.update { st ->
            st.copy(
                hasFix = usable, accuracy = acc,
                lastFixTime = if (usable) now else st.lastFixTime,
                lat = loc.latitude, lon = loc.longitude
            )
        }
        Diag.log("seed lastKnown acc=${acc.toInt()}m age=${(now - loc.time) / 1000}s")
    }

    /**
     * Ignored while stopped or before openSession sets a session id. Fix time is preferred over
     * wall clock so gaps between points match the fixes; a zero time falls back to now.
     */
    override fun onLocationChanged(loc: Location) {
        if (!running || sessionId == 0L) return
        val now = loc.time.takeIf { it > 0 } ?: System.currentTimeMillis()
        if (loc.hasAccuracy() && loc.accuracy > 50f) {
            // 精度太差显示出来但不记录
            TrackingState.mutable.update {
                it.copy(accuracy = loc.accuracy, hasFix = false,
                    lat = loc.latitude, lon = loc.longitude)
            }
            return
        }
        val rawAlt = if (loc.hasAltitude()) loc.altitude else Double.NaN
        // loc.accuracy is 0 when absent, which fuseAltitude treats as too poor to learn the offset
        // from.
        val alt = fuseAltitude(rawAlt, loc.accuracy)
        val speed = if (loc.hasSpeed()) loc.speed else -1f
        val p = TrackPoint(
            sessionId = sessionId, time = now, lat = loc.latitude, lon = loc.longitude,
            altitude = alt, altitudeGps = if (rawAlt.isNaN()) alt else rawAlt,
            altitudeBaro = pressureAlt, speed = speed,
            accuracy = if (loc.hasAccuracy()) loc.accuracy else 0f
        )
        buffer.add(p)
        fixes.add(p.toFix())
        AnnounceContext.noteFix(this, p.lat, p.lon)

        // Example: with no speed (-1), a point 10 m from the previous one 4 s later gives 2.5 m/s
        // and counts as moving. coerceAtLeast(1) avoids dividing by zero when two fixes share a
        // timestamp.
        val moving = speed > 1.5f || run {
            // 速度不足时用相邻定位点距离估算
            if (fixes.size >= 2) {
                val prev = fixes[fixes.size - 2]
                val d = GeoMath.distance(prev.lat, prev.lon, p.lat, p.lon)
                d / ((now - prev.t).coerceAtLeast(1) / 1000.0) > 1.5
            } else false
        }
        if (moving) lastMoveTime = now
        // 3 分钟没动降频
        if (fastMode && now - lastMoveTime > IDLE_SLOWDOWN_MS) setRate(false)
        // Any movement in slow mode switches straight back to 1 s updates.
        if (!fastMode && moving) setRate(true)

        TrackingState.mutable.update {
            it.copy(
                hasFix = true, speed = speed.coerceAtLeast(0f).toDouble(),
                altitude = alt, accuracy = p.accuracy, pointCount = fixes.size,
                lastFixTime = System.currentTimeMillis(), lat = p.lat, lon = p.lon,
            )
        }
        if (!loggedFirstFix) { loggedFirstFix = true; Diag.log("first fix acc=${loc.accuracy.toInt()}m provider=${loc.provider}") }

        // Order per point: flush at 15 buffered points, analyse once 20,000 ms of fix time have
        // passed, then stop after 90 minutes without movement.
        if (buffer.size >= 15) flush()
        if (now - lastAnalysis > 20_000) analyzeNow()
        if (now - lastMoveTime > AUTO_STOP_MS) stopTracking()   // 1.5h 没动自动结束
    }

    // GPS 高度 + 气压计高度融合（以 GPS 绝对高度为锚，气压测相对变化）
    // 气压计失灵检测：GPS 高度变化超过 40m 而气压高度变化不足 3m → 转用 GPS 高度
    private fun fuseAltitude(gpsAlt: Double, gpsAcc: Float): Double {
        val gps = gpsAlt
        // Only samples with both sources present and GPS accuracy of 0.1–20 m count. Example: GPS
        // spanning 1500–1545 m (45 m) while pressure altitude spans 2 m sets baroStuck. Nothing
        // clears it, so the barometer is ignored for the rest of this service instance.
        if (!baroStuck && pressureAlt != null && !gps.isNaN() && gpsAcc in 0.1f..20f) {
            gpsLo = if (gpsLo.isNaN()) gps else minOf(gpsLo, gps)
            gpsHi = if (gpsHi.isNaN()) gps else maxOf(gpsHi, gps)
            paLo = if (paLo.isNaN()) pressureAlt!! else minOf(paLo, pressureAlt!!)
            paHi = if (paHi.isNaN()) pressureAlt!! else maxOf(paHi, pressureAlt!!)
            if (gpsHi - gpsLo > 40 && (paHi - paLo) < 3) {
                baroStuck = true
                Diag.log("barometer looks stuck (gps ${(gpsHi - gpsLo).toInt()} m, baro ${"%.1f".format(paHi - paLo)} m): using GPS altitude")
                TrackingState.mutable.update { it.copy(barometer = false) }
            }
        }
        val baro = if (baroStuck) null else pressureAlt
        val fused = when {
            baro != null && !gps.isNaN() -> {
                val off = baroOffset
                // The offset is a plain running mean for the first 60 good samples (offset 10,
                // second residual 12, alpha 0.5 gives 11). After that it follows with alpha 0.002,
                // so slow drift in the residual is tracked without jumps.
                if (gpsAcc in 0.1f..20f) {
                    // GPS 精度够好时更新偏移：前 60 个样本取平均，之后缓慢跟随
                    val resid = gps - baro
                    baroSamples += 1
                    baroOffset = if (off == null) resid else {
                        val alpha = if (baroSamples <= 60) 1.0 / baroSamples else 0.002
                        off + alpha * (resid - off)
                    }
                }
                (baroOffset ?: (gps - baro)) + baro
            }
            // Without GPS altitude: barometer plus learned offset, or the raw barometric altitude
            // while no offset exists.
            baro != null -> baro + (baroOffset ?: 0.0)
            else -> gps
        }
        // NaN only when neither source gave a value; the previous altitude repeats, or 0.0 before
        // any altitude exists.
        val result = if (fused.isNaN()) { if (lastAlt.isNaN()) 0.0 else lastAlt } else fused
        lastAlt = result
        return result
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Below, a low-pass with factor 0.2 smooths the reading: stored 1000 m and a new 1010 m
        // give 1002 m; the first reading is taken as-is.
        if (event.sensor.type != Sensor.TYPE_PRESSURE) return
        // 气压→高度：按标准大气近似（海平面 1013.25hPa）
        val alt = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
            event.values[0]).toDouble()
        // 轻微低通，过滤气压抖动
        pressureAlt = pressureAlt?.let { it + 0.2 * (alt - it) } ?: alt
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    /**
     * Disabling any single provider clears hasFix; the next accepted point sets it again.
     */
    override fun onProviderDisabled(provider: String) {
        TrackingState.mutable.update { it.copy(hasFix = false) }
        updateNotification(L("GPS 已关闭，请在系统设置中打开定位", "GPS is off. Turn on location in system settings"))
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * The buffer is copied and cleared on the main thread before the IO coroutine starts, so
     * points arriving during the insert land in the next batch.
     */
    private fun flush() {
        if (buffer.isEmpty()) return
        val batch = ArrayList(buffer)
        buffer.clear()
        Diag.battery(false)
        scope.launch(Dispatchers.IO) {
            dbLock.withLock { BatchInsertTask(batch)() }
        }
    }

    /**
     * Skipped while another analysis runs, unless onDone is given, so stopTracking always gets a
     * final run. lastAnalysis takes the newest fix time, the same clock the 20 s check uses. The
     * snapshot lets new points arrive during the background computation.
     */
    private fun analyzeNow(onDone: (() -> Unit)? = null) {
        if (analyzing && onDone == null) return
        analyzing = true
        lastAnalysis = fixes.lastOrNull()?.t ?: System.currentTimeMillis()
        val snapshot = ArrayList(fixes)
        val sid = sessionId; val st = startTime
        scope.launch {
            val analysis = withContext(Dispatchers.Default) { SnapshotAnalysis(snapshot)() }
            val day = analysis.stats
            val cur = analysis.segments.lastOrNull()?.type ?: SegType.IDLE
            TrackingState.mutable.update { it.copy(stats = day, activity = cur) }
            // Once stopped, the notification and announcer are skipped, but state and the session
            // row are still updated.
            if (running) updateNotification(summary(day, cur))
            if (running) RideAnnouncer.onAnalysis(this@TrackingService, sid, analysis)
            withContext(Dispatchers.IO) { AnalyzeNowSessionUpdate(this@TrackingService, analysis, sid, st, day)() }
            // Cleared only after the session update finishes, so throttled calls wait for the
            // whole chain.
            analyzing = false
            onDone?.invoke()
        }
    }

    /**
     * Notification text with the current activity, run count, run vertical and maximum speed.
     */
    private fun summary(s: DayStats, cur: SegType): String {
        val typeZh = when (cur) { SegType.RUN -> "滑行中"; SegType.LIFT -> "缆车上"; SegType.IDLE -> "休息" }
        val typeEn = when (cur) { SegType.RUN -> "Skiing"; SegType.LIFT -> "On a lift"; SegType.IDLE -> "Resting" }
        return L(
            "$typeZh · ${s.runCount} 趟 · 落差 ${Fmt.m(s.runVertical)} · 最高 ${Fmt.kmh(s.maxSpeed)} km/h",
            "$typeEn · ${s.runCount} runs · vert ${Fmt.m(s.runVertical)} · max ${Fmt.kmh(s.maxSpeed)} km/h")
    }

    /**
     * running is cleared first so callbacks arriving meanwhile are ignored. flush queues the
     * remaining points before the final analysis, and stopTrackingCleanup starts only after that
     * analysis has written its session update. runCatching also covers lm not yet initialised when
     * a stop comes before startSensors.
     */
    private fun stopTracking() {
        if (!running) return
        running = false
        courseTicker?.cancel(); courseTicker = null
        runCatching { lm.removeUpdates(this) }
        sensorManager?.unregisterListener(this)
        flush()
        analyzeNow {
            // 分析完成后异步结束会话
            scope.launch { stopTrackingCleanup(this@TrackingService) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * When destroyed mid-recording, the remaining points go to a separate IO scope, because scope
     * is cancelled just below and would cancel a child launched in it. Live state is reset to its
     * defaults.
     */
    override fun onDestroy() {
        if (running) {
            // 服务被销毁时仍在记录：尽量落盘剩余点
            running = false
            runCatching { lm.removeUpdates(this) }
            sensorManager?.unregisterListener(this)
            val batch = ArrayList(buffer); buffer.clear()
            if (batch.isNotEmpty()) CoroutineScope(Dispatchers.IO).launch { BatchInsertTask(batch)() }
            TrackingState.mutable.value = LiveState()
        }
        scope.cancel()
        super.onDestroy()
    }

    // —— 通知 —— //
    private fun buildNotification(text: String): Notification {
        // Request codes 0 and 1 keep the open and stop PendingIntents apart. FLAG_UPDATE_CURRENT
        // refreshes them on each rebuild, and a mutability flag is mandatory from API 31.
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopIntent = PendingIntent.getService(
            this, 1, Intent(this, TrackingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, SkiApp.CHANNEL_TRACKING)
            .setSmallIcon(R.drawable.ic_stat_ski)
            .setContentTitle(L("雪迹传说 · 正在记录", "Snowprint · Recording"))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openIntent)
            .addAction(0, L("停止记录", "Stop"), stopIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    /**
     * Posting under NOTIFICATION_ID replaces the foreground notification's text; runCatching
     * ignores a failed post.
     */
    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        runCatching { nm.notify(NOTIFICATION_ID, buildNotification(text)) }
    }

    companion object {
        /**
         * Sent by the notification's Stop action and by stop(); matched first in onStartCommand.
         */
        const val ACTION_STOP = "com.rentetor.tracker.STOP"
        private const val NOTIFICATION_ID = 42
        private const val IDLE_SLOWDOWN_MS = 3 * 60 * 1000L
        private const val AUTO_STOP_MS = 90 * 60 * 1000L

        /**
         * After startForegroundService the service must call startForeground soon, and
         * onStartCommand does so before any session work.
         */
        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, TrackingService::class.java))
        }
        /**
         * A plain startService with ACTION_STOP makes the running instance end itself through
         * stopTracking.
         */
        fun stop(ctx: Context) {
            ctx.startService(Intent(ctx, TrackingService::class.java).setAction(ACTION_STOP))
        }
    }
}
