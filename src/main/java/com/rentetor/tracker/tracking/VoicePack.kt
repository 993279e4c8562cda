package com.rentetor.tracker.tracking

import android.content.Context
import com.rentetor.tracker.group.Clip
import org.json.JSONObject

/**
 * A multi-word voice pack: voice/voice_<lang>.spv = "SPV1" magic, u32 LE JSON-manifest length,
 * the JSON {"rate","clips":{key:[offset,length]},"gap","pause"}, then the concatenated Clip
 * streams. Announcements are rendered here as ONE PCM buffer with a [gapMs] silence after each
 * clip; "|" in the key list is a sentence break (a [pauseMs] silence).
 */
class VoicePack private constructor(
    val rate: Int,
    private val data: ByteArray,        // whole bundle
    private val base: Int,              // offset of the clip streams within data
    private val index: Map<String, Pair<Int, Int>>,   // key -> (offset, length) relative to base
    private val gapMs: Int,
    private val pauseMs: Int,
) {
    /** Render an announcement as one contiguous clip stream; null when any key is missing or out of range. */
    fun render(keys: List<String>): ShortArray? {
        val parts = ArrayList<ShortArray>()
        // At 16000 Hz, 45 ms gives 720 samples and a 280 ms pause gives 4480; one zeroed array is
        // reused for every gap.
        val gap = ShortArray(rate * gapMs / 1000)
        val sentBreak = ShortArray(rate * pauseMs / 1000)
        for (k in keys) {
            if (k == "|") { parts.add(sentBreak); continue }
            val (off, len) = index[k] ?: return null
            if (base + off + len > data.size) return null
            parts.add(Clip.decode(data.copyOfRange(base + off, base + off + len)))
            // A gap follows every clip, including the last, so the buffer always ends in silence.
            parts.add(gap)
        }
        return parts.flatMap { it.asIterable() }.toShortArray()
    }

    companion object {
        private val cache = HashMap<String, VoicePack?>()

        /** Load the lang's voice pack; null when the asset is missing or invalid. */
        @Synchronized
        fun load(ctx: Context, lang: String): VoicePack? = cache.getOrPut(lang) {
            runCatching {
                val data = ctx.assets.open("voice/voice_$lang.spv").use { it.readBytes() }
                if (data.size < 8 || String(data, 0, 4, Charsets.US_ASCII) != "SPV1") return@runCatching null
                // Bytes 4..7 are a little-endian u32; for example 0x10 0x02 0x00 0x00 gives 528.
                val jsonLen = (data[4].toInt() and 0xFF) or ((data[5].toInt() and 0xFF) shl 8) or
                    ((data[6].toInt() and 0xFF) shl 16) or ((data[7].toInt() and 0xFF) shl 24)
                val man = JSONObject(String(data, 8, jsonLen, Charsets.UTF_8))
                val clips = man.getJSONObject("clips")
                val index = LinkedHashMap<String, Pair<Int, Int>>()
                for (k in clips.keys()) {
                    val a = clips.getJSONArray(k)
                    index[k] = a.getInt(0) to a.getInt(1)
                }
                // Clip offsets count from the end of the manifest, so the streams start at 8 +
                // jsonLen.
                VoicePack(man.optInt("rate", 16000), data, 8 + jsonLen, index,
                    man.optInt("gap", 45), man.optInt("pause", 280))
            }.getOrNull()
        }
    }
}
