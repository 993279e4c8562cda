package com.rentetor.tracker.group

/**
 * 4-bit IMA ADPCM. Each encoded block starts with the state it was encoded from
 * ([s16le predictor][u8 step index][u8 padding nibbles]) and then two samples a byte, low nibble
 * first, so a block decodes on its own while the encoder's state runs on across blocks.
 */
object Adpcm {
    class State { var pred = 0; var index = 0 }

    private val STEPS = intArrayOf(
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97,
        107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
        876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428,
        4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350,
        22385, 24623, 27086, 29794, 32767)
    private val INDEX = intArrayOf(-1, -1, -1, -1, 2, 4, 6, 8)
    private const val HEADER = 4

    /** Applies one nibble to the state and returns the new sample. */
    private fun step(st: State, code: Int): Int {
        val s = STEPS[st.index]
        var diff = s shr 3
        if (code and 4 != 0) diff += s
        if (code and 2 != 0) diff += s shr 1
        if (code and 1 != 0) diff += s shr 2
        st.pred = (if (code and 8 != 0) st.pred - diff else st.pred + diff).coerceIn(-32768, 32767)
        st.index = (st.index + INDEX[code and 7]).coerceIn(0, STEPS.size - 1)
        return st.pred
    }

    fun encode(pcm: ShortArray, n: Int, st: State): ByteArray {
        val out = ByteArray(HEADER + (n + 1) / 2)
        out[0] = st.pred.toByte(); out[1] = (st.pred shr 8).toByte(); out[2] = st.index.toByte(); out[3] = (n and 1).toByte()
        for (i in 0 until n) {
            var diff = pcm[i] - st.pred
            var code = 0
            if (diff < 0) { code = 8; diff = -diff }
            var s = STEPS[st.index]
            if (diff >= s) { code = code or 4; diff -= s }
            s = s shr 1
            if (diff >= s) { code = code or 2; diff -= s }
            s = s shr 1
            if (diff >= s) code = code or 1
            step(st, code)
            val b = HEADER + i / 2
            out[b] = (out[b].toInt() or (if (i and 1 == 0) code else code shl 4)).toByte()
        }
        return out
    }

    /** Decodes one block of [len] bytes at [off]. */
    fun decode(d: ByteArray, off: Int, len: Int): ShortArray {
        if (len < HEADER) return ShortArray(0)
        val st = State()
        st.pred = ((d[off].toInt() and 0xff) or (d[off + 1].toInt() shl 8))
        st.index = (d[off + 2].toInt() and 0xff).coerceIn(0, STEPS.size - 1)
        val out = ShortArray(((len - HEADER) * 2 - (d[off + 3].toInt() and 1)).coerceAtLeast(0))
        for (i in out.indices) {
            val b = d[off + HEADER + i / 2].toInt()
            out[i] = step(st, if (i and 1 == 0) b and 15 else (b shr 4) and 15).toShort()
        }
        return out
    }
}
