package com.rentetor.tracker.group

import android.content.Context
import kotlin.math.abs
import kotlin.math.sign

/**
 * The walkie-talkie's own loudness — a tracking gain on the mic and a boost on
 * playback.
 */
object Loud {
    private const val TARGET = 26000.0        // ~80% full scale
    private const val MAX_GAIN = 6.0
    @Volatile private var gain = 2.0

    fun resetMic() { gain = 2.0 }

    /** Boost the mic PCM in place to a steady level. Below a 600 peak the gain is held;
     *  it drops at once and rises slowly. */
    fun mic(buf: ShortArray, n: Int) {
        // Starting at 1 keeps the division below finite on silence or when n is 0.
        var peak = 1
        for (i in 0 until n) { val a = abs(buf[i].toInt()); if (a > peak) peak = a }
        // E.g. peak 13000 gives 2.0, while peak 2000 would give 13 but is capped at 6; loud input
        // never goes below 1.0, so it is never attenuated.
        val desired = (TARGET / peak).coerceIn(1.0, MAX_GAIN)
        // Rising closes 15% of the gap per buffer.
        gain = if (peak < 600) gain else if (desired < gain) desired else gain + (desired - gain) * 0.15
        for (i in 0 until n) buf[i] = soft(buf[i] * gain)
    }

    /** Loudness boost for received/played PCM. boost == 1.0 passes through. */
    fun play(pcm: ShortArray, boost: Float) {
        if (boost <= 1.001f) return
        for (i in pcm.indices) pcm[i] = soft(pcm[i] * boost.toDouble())
    }

    private fun soft(x: Double): Short {
        val a = abs(x)
        // Above 24000 only a quarter of the excess passes, so 32000 becomes 26000; the clamp then
        // keeps it within Short range.
        val v = if (a <= 24000) a else 24000 + (a - 24000) * 0.25     // soft-knee, no hard clip
        return (sign(x) * v.coerceAtMost(32767.0)).toInt().toShort()
    }

    // ---- persisted playback boost (1.0 = off) ----
    fun boost(ctx: Context): Float = ctx.getSharedPreferences("group", Context.MODE_PRIVATE)
        .getFloat("boost", 2.5f)
    fun setBoost(ctx: Context, v: Float) {
        ctx.getSharedPreferences("group", Context.MODE_PRIVATE).edit().putFloat("boost", v).apply()
    }
}
