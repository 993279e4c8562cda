/*
 * Decides when a ride summary should be spoken, builds the words for it and plays them aloud.
 * onAnalysis and preview feed announce, which either plays an offline script straight away or
 * builds a keyed script on a background coroutine. That script then returns to the main thread for
 * play. play stitches voice-pack clips into a static AudioTrack, and finish tears that track down.
 * Whenever rendering yields nothing or throws, play falls back to speak/say on TextToSpeech. All
 * playback paths share the tts, ready, pending, focus and track fields under the object's monitor,
 * and release is the single place that gives audio focus back.
 */
package com.rentetor.tracker.tracking

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.DayStats
import com.rentetor.tracker.analysis.SegType
import com.rentetor.tracker.analysis.Segment
import com.rentetor.tracker.util.Lang
import com.rentetor.tracker.util.L
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语音播报：滑完一趟、坐上缆车后播一句总结；也可随时预览。
 * 优先用预制语音包（见 [VoicePack]）拼接播放，取不到时退回 TextToSpeech。
 */
object RideAnnouncer {

    /**
     * Besides "on" and "brief", this file also stores the dedup keys "sid", "runs" and "at" used
     * by onAnalysis.
     */
    private const val PREFS = "announce"

    private var tts: TextToSpeech? = null
    /**
     * Becomes true only inside a successful TextToSpeech init callback.
     */
    private var ready = false
    /**
     * Holds only the latest text requested before the engine is ready; earlier requests are
     * overwritten.
     */
    private var pending: String? = null
    /**
     * The single outstanding focus request; release abandons it and clears it.
     */
    private var focus: AudioFocusRequest? = null
    /**
     * The track currently playing; finish compares against it by identity, so a stale timer cannot
     * release a newer track.
     */
    private var track: AudioTrack? = null

    fun enabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("on", true)

    fun setEnabled(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("on", on).apply()

    /** 简洁模式（离线脚本）；默认关 */
    fun brief(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("brief", false)

    fun setBrief(ctx: Context, on: Boolean) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("brief", on).apply()

    /**
     * 分析完成回调：仅当最后一段是刚结束的缆车、已有完成的滑行、
     * 且本趟未播过同样的滑行数并过了 5 分钟防抖时播报。
     */
    fun onAnalysis(ctx: Context, sessionId: Long, a: Analysis) {
        if (!enabled(ctx)) return
        val lastSeg = a.segments.lastOrNull() ?: return
        if (lastSeg.type != SegType.LIFT) return
        val now = System.currentTimeMillis()
        // 缆车段须在 90 秒内结束
        if (now - lastSeg.endTime > 90_000) return
        // 缆车段至少 2 分钟
        if (lastSeg.endTime - lastSeg.startTime < 2 * 60_000L) return
        // 至少完成一程滑行
        val runCount = a.stats.runCount
        if (runCount <= 0) return

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastSid = prefs.getLong("sid", -1)
        val lastRuns = prefs.getInt("runs", 0)
        // 同一趟追踪只在完成的滑行数增加时播一次
        if (sessionId == lastSid && runCount <= lastRuns) return
        val last = prefs.getLong("at", 0)
        // The timestamp is shared across sessions, so switching sessions does not bypass the
        // 5-minute debounce.
        if (now - last < 5 * 60_000) return  // 5 分钟防抖
        // The dedup state is saved before playback starts, so a playback that later fails still
        // counts as announced.
        prefs.edit().putLong("sid", sessionId).putInt("runs", runCount)
            .putLong("at", now).apply()
        // Null when the analysis has no fixes.
        val startMs = a.fixes.firstOrNull()?.t
        // The application context is passed because the work continues asynchronously, after this
        // caller may be gone.
        announce(ctx.applicationContext, a.stats, a.segments.findLast { it.type == SegType.RUN }, startMs, false)
    }

    /**
     * 随时预览：有滑行数据时用真实数据；否则用虚构的一天当样片。
     */
    fun preview(ctx: Context, s: DayStats) {
        // 未开始追踪时不传起始时刻
        val startMs = TrackingState.live.value.startTime.takeIf { it > 0 }
        val hasReal = s.runCount > 0
        if (hasReal) {
            // Passing last = null makes textOf fall back to the greeting line rather than a run
            // summary.
            announce(ctx.applicationContext, s, null, startMs, true)
        } else {
            // 无数据：虚构的 6 滑一天
            announce(ctx.applicationContext, DayStats(
                liftCount = 6, runCount = 6, runVertical = 1820.0,
                runDistance = 9400.0, maxSpeed = 17.5,
            ), null, System.currentTimeMillis() - 165 * 60_000, true)
        }
    }

    /**
     * 播报入口：简洁模式直接用离线脚本播放；否则在后台准备地点上下文、
     * 组装本趟脚本，再切回主线程播放。
     */
    fun announce(ctx: Context, s: DayStats, last: Segment?,
                 startMs: Long?, preview: Boolean) {
        if (brief(ctx)) {
            // The brief path runs on the caller's thread, with textOf supplying the TTS fallback
            // text.
            play(ctx, if (Lang.en) AnnounceScript.en(s, last)
                else AnnounceScript.zh(s, last), textOf(s, last))
            return
        }
        SkiApp.scope.launch {
            // 地点上下文准备失败不影响播报
            runCatching {
                AnnounceContext.prepare(ctx, AnnounceContext.lastLat, AnnounceContext.lastLon, preview)
            }
            val ai = AnnounceContext.input(ctx, s, last, startMs, preview)
            val en = Lang.en
            val keys = if (en) Announce.en(ai) else Announce.zh(ai)
            // 语音包对应的文本；取不到时用本地拼出的文本
            val spoken = AnnounceText.text(ctx, keys, if (en) "en" else "zh") ?: textOf(s, last)
            // Switches to the main thread before play touches the shared audio state.
            withContext(Dispatchers.Main) { play(ctx, keys, spoken) }
        }
    }

    /** 播报：有包就用干音拼播；拼不了（合成空/抛异常/无包）退单句 TTS 念 fallback。 */
    private fun play(ctx: Context, keys: List<String>, fallback: String) {
        val pack = VoicePack.load(ctx, if (Lang.en) "en" else "zh")
        val pcm = pack?.render(keys)
        // A missing pack, a null render or an empty buffer all go straight to TTS.
        if (pack == null || pcm == null || pcm.isEmpty()) { speak(ctx, fallback); return }
        runCatching {
            synchronized(this) {
                // Stops any track and utterance still playing, and abandons their focus, before
                // starting a new one.
                track?.let { runCatching { it.stop() }; it.release() }
                tts?.stop()
                release(ctx)
                val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                val track = AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(pack.rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(pcm.size * 2).build()
                track.write(pcm, 0, pcm.size)
                // 申请可压低其他声音的临时焦点；念完即放
                val am = ctx.getSystemService(AudioManager::class.java)
                val fr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .build()
                runCatching { am?.requestAudioFocus(fr) }
                focus = fr
                // 播到末尾即收尾；标记回调丢失时由定时器兜底
                track.notificationMarkerPosition = pcm.size
                track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
                    override fun onMarkerReached(t: AudioTrack) { finish(ctx, t) }
                    override fun onPeriodicNotification(t: AudioTrack) {}
                }, Handler(Looper.getMainLooper()))
                this.track = track
                track.play()
                // Example: 48000 samples at 24000 Hz give 2000 ms plus 1500 ms of slack, so the
                // timer fires at 3500 ms.
                Handler(Looper.getMainLooper()).postDelayed(
                    { finish(ctx, track) }, pcm.size * 1000L / pack.rate + 1500)
            }
        }.onFailure { speak(ctx, fallback) }
    }

    /** 收尾（标记与定时器竞态时只收一次）：停止并释放音轨，再放掉音频焦点 */
    @Synchronized
    private fun finish(ctx: Context, track: AudioTrack) {
        // Whichever of the marker or the timer arrives second finds track already cleared, or
        // replaced, and does nothing.
        if (this.track !== track) return
        this.track = null
        runCatching { track.stop() }
        track.release()
        release(ctx)
    }

    /** 把分析结果拼成播报文本（取最后一趟滑行） */
    fun text(a: Analysis): String =
        textOf(a.stats, a.segments.findLast { it.type == SegType.RUN })

    /** 没有真实数据时的样片 = 虚构的一天 */
    fun sample(s: DayStats): String = if (s.runCount > 0) textOf(s, null)
        else textOf(DayStats(liftCount = 6, runVertical = 1820.0,
            runDistance = 9400.0, maxSpeed = 17.5), null)

    /**
     * Example: vertical 312.4, distance 2300 and maxSpeed 15 m/s give "Snowprint. Last run: 312
     * meters of vertical, 2.3 kilometers skied, top speed 54 kilometers per hour. ".
     */
    fun textOf(s: DayStats, last: Segment?): String {
        if (last == null) return L(
            "雪迹传说。祝你今天滑得开心。",
            "Snowprint. Have a great day on the snow."
        )
        val sb = StringBuilder(L("雪迹传说：刚才这一趟，", "Snowprint. Last run: "))
        sb.append(L("落差${last.vertical.roundToInt()}米，", "${last.vertical.roundToInt()} meters of vertical, "))
        // Runs of 50 m or less leave out the distance clause.
        if (last.distance > 50) sb.append(L("滑行${km(last.distance)}，", "${km(last.distance)} skied, "))
        sb.append(L("最高速度每小时${(last.maxSpeed * 3.6).roundToInt()}公里",
            "top speed ${(last.maxSpeed * 3.6).roundToInt()} kilometers per hour"))
        // The 0.01 m/s tolerance absorbs floating-point differences, and a single-run day never
        // claims "fastest".
        if (last.maxSpeed >= s.maxSpeed - 0.01 && s.runCount > 1)
            sb.append(L("，是今天最快的一趟", ", your fastest today"))
        sb.append(L("。", ". "))
        return sb.toString()
    }

    /**
     * Distances below 1000 m are given in whole meters; longer ones in kilometers with one
     * decimal, formatted in Locale.US.
     */
    private fun km(m: Double): String = if (m < 1000) L("${m.roundToInt()}米", "${m.roundToInt()} meters")
        else String.format(Locale.US, L("%.1f公里", "%.1f kilometers"), m / 1000)

    /** TTS 直念：引擎未就绪时先记下最后一句，初始化成功后再念 */
    @Synchronized
    fun speak(ctx: Context, text: String) {
        val engine = tts
        // While the engine is missing or still initializing, only the newest text is kept.
        if (engine == null || !ready) {
            pending = text
            // The engine is created only when none exists, so repeated calls during init do not
            // create duplicates.
            if (engine == null) tts = TextToSpeech(ctx) { status ->
                synchronized(this) {
                    val e = tts ?: return@synchronized
                    // On failure the engine is dropped so a later speak retries, and pending stays
                    // set for that retry.
                    if (status != TextToSpeech.SUCCESS) { e.shutdown(); tts = null; return@synchronized }
                    setLang(e)
                    e.setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    e.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) {}
                        // Focus is returned once an utterance finishes or errors.
                        override fun onDone(id: String?) { release(ctx) }
                        @Deprecated("Deprecated in Java")
                        override fun onError(id: String?) { release(ctx) }
                    })
                    ready = true
                    // Speaks the queued text once the engine is ready.
                    pending?.let { say(ctx, e, it) }
                    pending = null
                }
            }
            return
        }
        say(ctx, engine, text)
    }

    private fun setLang(e: TextToSpeech) {
        // 引擎缺该语言数据时退回通用的英语/中文
        if (Lang.en) {
            val r = e.setLanguage(Locale.US)
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                e.setLanguage(Locale.ENGLISH)
        } else {
            val r = e.setLanguage(Locale.SIMPLIFIED_CHINESE)
            if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
                e.setLanguage(Locale.CHINESE)
        }
    }

    private fun say(ctx: Context, engine: TextToSpeech, text: String) {
        // The language is set again on every call, because Lang.en may have changed since init.
        setLang(engine)
        val am = ctx.getSystemService(AudioManager::class.java)
        val fr = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).build())
            .build()
        // Any earlier request is abandoned first, so focus only ever holds one request.
        release(ctx)
        runCatching { am?.requestAudioFocus(fr) }
        focus = fr
        // QUEUE_FLUSH drops any utterance still queued in favour of this one.
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), "ride")
    }

    private fun release(ctx: Context) {
        // Does nothing when no focus is held, so it is harmless to call repeatedly.
        val fr = focus ?: return
        focus = null
        runCatching {
            ctx.getSystemService(AudioManager::class.java)?.abandonAudioFocusRequest(fr)
        }
    }
}
