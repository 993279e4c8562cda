/*
 * Turns recorded voice into a stream of length-prefixed ADPCM blocks and back. normalize boosts
 * quiet recordings. encode cuts the PCM into chunk-sized blocks that share one Adpcm.State and
 * writes a little-endian 16-bit byte count before each block. decode reads those counts, decodes
 * each block separately and joins the results.
 */
package com.rentetor.tracker.group

import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

/**
 * 喊话录音。
 * 格式:[u16le 该块 ADPCM 字节数][ADPCM 数据],块与块首尾相接。
 */
object Clip {
    /**
     * 录前自动增益:峰值提到 26000,增益限制在 1~6 倍;
     * 放大后超过 24000 的部分按 0.25 的斜率压缩,最后钳到 32767。
     */
    fun normalize(s: ShortArray): ShortArray {
        // Starting at 1 avoids division by zero; all-silent input gets gain 6 and stays silent.
        var peak = 1
        for (v in s) { val a = abs(v.toInt()); if (a > peak) peak = a }
        val target = 26000.0
        val knee = 24000.0
        // Example: a peak of 5000 gives gain 5.2, so that sample becomes 26000, above the knee,
        // and is squeezed to 24000 + 2000 × 0.25 = 24500.
        val gain = (target / peak).coerceIn(1.0, 6.0)
        // A peak of 25743 or more gives a gain of at most 1.01, and the input array itself is
        // returned.
        if (gain <= 1.01) return s
        val out = ShortArray(s.size)
        for (i in s.indices) {
            val x = s[i] * gain
            val a = abs(x)
            val y = if (a <= knee) a else knee + (a - knee) * 0.25
            out[i] = (sign(x) * y.coerceAtMost(32767.0)).toInt().toShort()
        }
        return out
    }

    @Throws(IOException::class)
    fun encode(pcm: ShortArray, chunk: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val st = Adpcm.State()
        var i = 0
        while (i < pcm.size) {
            // The last block may be shorter than chunk.
            val n = min(chunk, pcm.size - i)
            val adpcm = Adpcm.encode(pcm.copyOfRange(i, i + n), n, st)
            out.write(adpcm.size and 0xff); out.write(adpcm.size shr 8)
            out.write(adpcm)
            i += chunk
        }
        return out.toByteArray()
    }

    fun decode(d: ByteArray): ShortArray {
        val parts = ArrayList<ShortArray>()
        var p = 0; var total = 0
        while (p + 2 <= d.size) {
            val len = (d[p].toInt() and 0xff) or ((d[p + 1].toInt() and 0xff) shl 8); p += 2
            // A zero length or a block running past the end stops decoding, and any remaining
            // bytes are dropped.
            if (len <= 0 || p + len > d.size) break
            val dec = Adpcm.decode(d, p, len); p += len
            parts.add(dec); total += dec.size
        }
        val out = ShortArray(total); var o = 0
        for (a in parts) { a.copyInto(out, o); o += a.size }
        return out
    }
}
