/*
 * Holds the coach's bookings as observable state, filled once from a JSON cache in shared
 * preferences and replaced from the server by refresh. Local edits and successful refreshes
 * rewrite the whole cache, and clear wipes the list and preferences and lets loadCache run again.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.SharedPreferences
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Booking
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/** Coach dashboard data — fetches bookings from the server and caches them locally */
object CoachData {
    val bookings = MutableStateFlow<List<Booking>>(emptyList())
    val offline = MutableStateFlow(false)
    /**
     * Set before reading, so the cache is read at most once until clear resets it.
     */
    private var cacheLoaded = false

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("coach", Context.MODE_PRIVATE)

    fun loadCache(ctx: Context) {
        if (cacheLoaded) return
        cacheLoaded = true
        val raw = prefs(ctx).getString("bookings", null) ?: return
        // Unparsable cached JSON is ignored, leaving the current list unchanged.
        runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { Api.parseBooking(arr.getJSONObject(it)) }
        }.onSuccess { bookings.value = it }
    }

    private fun saveCache(ctx: Context) {
        val arr = JSONArray()
        for (b in bookings.value) arr.put(Api.bookingJson(b))
        prefs(ctx).edit().putString("bookings", arr.toString()).apply()
    }

    suspend fun refresh(ctx: Context) {
        val res = runCatching { Api.coachBookings() }
        if (res.isSuccess) { bookings.value = res.getOrThrow(); offline.value = false; saveCache(ctx) }
        // On failure the previous list stays in place and only offline is raised.
        if (res.exceptionOrNull() != null) offline.value = true
    }

    fun upsert(ctx: Context, b: Booking) {
        // Drops any booking with the same id before adding, then sorts by date, then slot.
        bookings.value = (bookings.value.filter { it.id != b.id } + b).sortedWith(compareBy({ it.date }, { it.slot }))
        saveCache(ctx)
    }

    fun remove(ctx: Context, id: String) {
        bookings.value = bookings.value.filterNot { it.id == id }
        saveCache(ctx)
    }

    fun clear(ctx: Context) { bookings.value = emptyList(); prefs(ctx).edit().clear().apply(); cacheLoaded = false }
}
