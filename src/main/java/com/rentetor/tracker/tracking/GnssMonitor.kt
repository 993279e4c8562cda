/*
 * Keeps one process-wide snapshot of satellite status in a StateFlow that screens collect. start
 * registers a single GnssStatus callback on the main looper, and stateOf turns each platform
 * update into a fresh State with per-satellite rows and counts. unwatch removes that callback so
 * that a later start can register again. The LocationManager field doubles as the registered flag,
 * so start and unwatch must be called in pairs. Helpers open the app's settings page, ask the GPS
 * provider to refresh assistance data, and format a one-line summary of used and visible
 * satellites.
 */
package com.rentetor.tracker.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.rentetor.tracker.util.L
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** One satellite of the last GnssStatus; a negative elevation or azimuth means unknown. */
data class GnssSat(val label: String, val svid: Int, val used: Boolean, val presentInView: Boolean,
                   val elevationDeg: Float, val azimuthDeg: Float, val cn0: Float, val constellation: Int = 0)

/** Satellite status from the platform's GnssStatus callback, shared by the record and satellite screens. */
object GnssMonitor {
    /**
     * total is the satellite count of the last status, fixCount is how many of those were used in
     * the fix, and constellationCount is how many distinct constellation types appear. supported
     * stays false until a registration succeeds or a status arrives.
     */
    data class State(val total: Int = 0, val fixCount: Int = 0, val supported: Boolean = false,
                     val constellationCount: Int = 0, val sats: List<GnssSat> = emptyList()) {
        /** Satellites of one GnssStatus.CONSTELLATION_* in view. */
        fun inView(constellation: Int): Int = sats.count { it.constellation == constellation }
    }

    /**
     * Only this object writes to the flow; readers get the read-only view below.
     */
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable
    /**
     * Non-null exactly while the callback is registered; start checks it and unwatch clears it.
     */
    private var lm: LocationManager? = null

    private val callback = object : GnssStatus.Callback() {
        // Runs on the main thread because start passes a main-looper Handler, so the flow is
        // written from one thread only.
        override fun onSatelliteStatusChanged(status: GnssStatus) { mutable.value = stateOf(status) }
    }

    private fun stateOf(st: GnssStatus): State {
        val sats = (0 until st.satelliteCount).map { i ->
            val c = st.getConstellationType(i)
            // A satellite counts as present only when its carrier-to-noise density is above zero,
            // so a row reported at 0 dB-Hz is listed but not present.
            GnssSat(name(c), st.getSvid(i), st.usedInFix(i), st.getCn0DbHz(i) > 0,
                st.getElevationDegrees(i), st.getAzimuthDegrees(i), st.getCn0DbHz(i), c)
        }
        // Example: 3 GPS and 2 BeiDou satellites with 4 of them used give State(5, 4, true, 2,
        // sats).
        return State(sats.size, sats.count { it.used }, true, sats.map { it.constellation }.distinct().size, sats)
    }

    /**
     * Constellation types not listed here show as "?".
     */
    private fun name(c: Int) = when (c) {
        GnssStatus.CONSTELLATION_GPS -> "GPS"
        GnssStatus.CONSTELLATION_BEIDOU -> L("北斗", "BeiDou")
        GnssStatus.CONSTELLATION_GALILEO -> L("伽利略", "Galileo")
        GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
        GnssStatus.CONSTELLATION_QZSS -> "QZSS"
        GnssStatus.CONSTELLATION_SBAS -> "SBAS"
        GnssStatus.CONSTELLATION_IRNSS -> "NavIC"
        else -> "?"
    }

    fun hasPermission(ctx: Context): Boolean = ContextCompat.checkSelfPermission(ctx,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Starts listening once; repeated calls keep the running registration. */
    @SuppressLint("MissingPermission")
    fun start(ctx: Context) {
        if (lm != null) return
        // Short-circuits without touching LocationManager when fine location is not granted; any
        // exception from the lookup or the registration counts as failure.
        val ok = hasPermission(ctx) && runCatching {
            val m = ctx.getSystemService(LocationManager::class.java)
            // lm is set only when the platform reports success, so a failed attempt leaves start
            // free to retry later.
            m.registerGnssStatusCallback(callback, Handler(Looper.getMainLooper())).also { if (it) lm = m }
        }.getOrDefault(false)
        // On success the flag is raised only if no status has arrived yet; otherwise the existing
        // state already carries supported = true from stateOf.
        if (!ok) mutable.value = mutable.value.copy(supported = false)
        else if (mutable.value.total == 0) mutable.value = mutable.value.copy(supported = true)
    }

    fun watch(ctx: Context) = start(ctx)

    fun unwatch(ctx: Context) {
        // Does nothing when no callback is registered. Clearing lm lets the next start register
        // afresh, and the last State stays in the flow.
        lm?.unregisterGnssStatusCallback(callback)
        lm = null
    }

    fun openAppSettings(ctx: Context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        ctx.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", ctx.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Asks the GPS provider to refresh its time and assistance (XTRA/PSDS) data. */
    fun injectAssist(ctx: Context) {
        val m = ctx.getSystemService(LocationManager::class.java) ?: return
        // Each command is sent on its own and its failure is swallowed, so one rejected command
        // does not stop the rest.
        for (cmd in listOf("force_time_injection", "force_psds_injection", "force_xtra_injection"))
            runCatching { m.sendExtraCommand(LocationManager.GPS_PROVIDER, cmd, null) }
    }

    fun summary(s: State): String {
        // Only these four constellations are listed, and each only when at least one of its
        // satellites is in view; others still count in total. For 8 used of 20, with 9 GPS and 11
        // BeiDou in view, the English wording gives "8/20 used · GPS 9 BeiDou 11".
        val parts = listOf(GnssStatus.CONSTELLATION_GPS to "GPS", GnssStatus.CONSTELLATION_BEIDOU to L("北斗", "BeiDou"),
            GnssStatus.CONSTELLATION_GALILEO to L("伽利略", "Galileo"), GnssStatus.CONSTELLATION_GLONASS to "GLONASS")
            .filter { s.inView(it.first) > 0 }.joinToString(" ") { "${it.second} ${s.inView(it.first)}" }
        return L("在用 ${s.fixCount}/${s.total} 颗", "${s.fixCount}/${s.total} used") + if (parts.isEmpty()) "" else " · $parts"
    }
}
