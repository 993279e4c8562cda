package com.rentetor.tracker.group

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** Persisted group-feature options. */
object GroupPrefs {
    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("group", Context.MODE_PRIVATE)

    /** Stable per-install id, created on first use. */
    fun clientId(ctx: Context): String =
        p(ctx).getString("id", null) ?: UUID.randomUUID().toString().also {
            p(ctx).edit().putString("id", it).apply()
        }

    const val DEFAULT_SERVER = "https://server.example"

    fun server(ctx: Context): String =
        p(ctx).getString("server", DEFAULT_SERVER).let { if (it.isNullOrBlank()) DEFAULT_SERVER else it }
    fun name(ctx: Context): String   = p(ctx).getString("name", "") ?: ""
    fun lastRoom(ctx: Context): String = p(ctx).getString("room", "") ?: ""

    /** The most recently saved group as code to name, or null if none. */
    fun lastGroup(ctx: Context): Pair<String, String>? {
        // A blank stored code means no group; a missing name falls back to the code itself.
        val c = p(ctx).getString("lastGroupCode", "")?.takeIf { it.isNotBlank() } ?: return null
        return c to (p(ctx).getString("lastGroupName", "") ?: c)
    }
    fun saveLastGroup(ctx: Context, code: String, name: String) {
        // The public 000000 room isn't a real group, so it never replaces the remembered one.
        if (code == GroupService.TEST_ROOM) return
        p(ctx).edit().putString("lastGroupCode", code).putString("lastGroupName", name).apply()
    }

    /** Drop the remembered group if it is this one. */
    fun forgetLastGroup(ctx: Context, code: String) {
        // Clears only when the stored code matches, so forgetting some other group keeps the
        // remembered one.
        if (p(ctx).getString("lastGroupCode", "") == code)
            p(ctx).edit().remove("lastGroupCode").remove("lastGroupName").apply()
    }
    fun volumeKeyPtt(ctx: Context): Boolean = p(ctx).getBoolean("pttVolume", true)
    fun headsetPtt(ctx: Context): Boolean   = p(ctx).getBoolean("pttHeadset", true)

    /** Broadcast your live location to the group. ON by default. */
    fun shareLocation(ctx: Context): Boolean  = p(ctx).getBoolean("shareLocation", true)

    fun setShareLocation(ctx: Context, on: Boolean) { p(ctx).edit().putBoolean("shareLocation", on).apply() }

    /** Keep sharing while the app is backgrounded / screen off. */
    fun shareInBackground(ctx: Context): Boolean = p(ctx).getBoolean("shareBg", true)

    fun setShareInBackground(ctx: Context, on: Boolean) { p(ctx).edit().putBoolean("shareBg", on).apply() }

    /**
     * A null argument leaves that stored value unchanged; the given ones are written in a single
     * apply.
     */
    fun save(
        ctx: Context,
        server: String? = null,
        name: String? = null,
        room: String? = null,
        pttVolume: Boolean? = null,
        pttHeadset: Boolean? = null,
    ) {
        val e = p(ctx).edit()
        server?.let { e.putString("server", it) }
        name?.let { e.putString("name", it) }
        room?.let { e.putString("room", it) }
        pttVolume?.let { e.putBoolean("pttVolume", it) }
        pttHeadset?.let { e.putBoolean("pttHeadset", it) }
        e.apply()
    }

    /** Normalise whatever the user typed for the server into a ws(s)://host form.
     *  Accepts a bare host, an http(s) URL, or an explicit ws(s) URL. */
    fun normalizeUrl(s: String): String {
        var v = s.trim().trimEnd('/')
        if (v.isEmpty()) return v
        v = when {
            v.startsWith("ws://") || v.startsWith("wss://") -> v
            v.startsWith("http://") -> "ws://" + v.removePrefix("http://")
            v.startsWith("https://") -> "wss://" + v.removePrefix("https://")
            else -> "ws://$v"               // bare host
        }
        return v
    }
}
