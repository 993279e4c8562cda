/*
 * Checks location permission and fetches one current fix from the platform LocationManager as a
 * suspend call. current registers one shared listener on every enabled provider, out of GPS and
 * network, at once. The first fix from any provider unregisters the listener and resumes the
 * coroutine. If no provider is enabled, or nothing arrives before the timeout, it returns the
 * newest last-known location among those providers. It returns null if there is none.
 */
package com.rentetor.tracker.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** 定位权限与一次性取当前位置（平台 LocationManager）。 */
object LocationHelper {
    /**
     * Either grant passes, so coarse permission alone is enough.
     */
    fun hasPermission(ctx: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }

    /** 一次新定位；超时则用最近的已知位置；无权限或都没有时为 null。 */
    @SuppressLint("MissingPermission")
    suspend fun current(ctx: Context, timeoutMillis: Long = 15_000): Location? {
        // Returns before any LocationManager call, which is why the MissingPermission lint is
        // suppressed.
        if (!hasPermission(ctx)) return null
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        // On timeout, withTimeoutOrNull cancels the inner coroutine and yields null. The
        // cancellation handler below then unregisters the listener. The default timeout is 15 s.
        val fresh = if (providers.isEmpty()) null else withTimeoutOrNull(timeoutMillis) {
            suspendCancellableCoroutine<Location> { cont ->
                val l = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        // Unregistering first stops the other provider's fixes. The isActive check
                        // keeps a callback that is already queued, or that arrives after
                        // cancellation, from resuming a second time.
                        lm.removeUpdates(this)
                        if (cont.isActive) cont.resume(loc)
                    }
                }
                // A minimum time of 0 and a minimum distance of 0 ask for fixes as soon as
                // possible. Callbacks run on the main looper, so they arrive only while the main
                // thread is free.
                providers.forEach { lm.requestLocationUpdates(it, 0L, 0f, l, Looper.getMainLooper()) }
                // Covers both the timeout and cancellation by the caller.
                cont.invokeOnCancellation { lm.removeUpdates(l) }
            }
        }
        // Lookups that throw are skipped, and the newest fix by Location.time wins. With no
        // enabled providers the list is empty and the result is null.
        return fresh ?: providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }
}
