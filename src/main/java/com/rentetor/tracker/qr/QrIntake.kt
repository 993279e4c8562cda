package com.rentetor.tracker.qr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Intake of QR references from VIEW intents and the clipboard.
 * Shapes that can never be a token (wrong scheme/host/path/length) return null.
 */
object QrIntake {
    private const val CLIP_PREFIX = "snowprint-q:"
    private val TOKEN = Regex("^[A-Za-z0-9_-]{10,64}$")
    private val HOSTS = setOf("tracker.example", "www.tracker.example")

    // The pending reference is persisted so it survives a process death.
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("qr", Context.MODE_PRIVATE)

    private val _pending = MutableStateFlow<QrRef?>(null)
    val pending: StateFlow<QrRef?> = _pending

    fun parse(raw: String?, allowShort: Boolean = false): QrRef? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Clipboard form: prefix followed by the token.
        if (s.startsWith(CLIP_PREFIX)) {
            val token = s.removePrefix(CLIP_PREFIX).trim()
            return if (TOKEN.matches(token)) QrRef(token = token) else null
        }
        // Manual entry: the 6-digit short code, spaces tolerated (only when allowed).
        if (allowShort) {
            // "428 173" becomes "428173".
            val digits = s.filterNot(Char::isWhitespace)
            if (digits.length == 6 && digits.all(Char::isDigit)) return QrRef(short = digits)
        }
        val uri = runCatching { Uri.parse(s) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase().orEmpty()
        val host = uri.host?.lowercase()
        val seg = uri.pathSegments.orEmpty()
        val token = when {
            (scheme == "https" || scheme == "http") && host in HOSTS &&
                seg.size >= 2 && seg[0] == "q" -> seg[1]
            scheme == "snowprint" && host == "q" -> seg.getOrNull(0)
            else -> null
        }
        return token?.takeIf { TOKEN.matches(it) }?.let { QrRef(token = it) }
    }

    /** Whether [raw] parses as one of our references (short codes not accepted). */
    fun isOurs(raw: String?): Boolean = parse(raw, allowShort = false) != null

    fun offer(ctx: Context, ref: QrRef) {
        _pending.value = ref
        // A null value removes that key, so restore only sees the fields this reference set.
        prefs(ctx).edit().putString("t", ref.token).putString("s", ref.short).apply()
    }

    fun clear(ctx: Context) {
        _pending.value = null
        prefs(ctx).edit().remove("t").remove("s").apply()
    }

    /** Re-hydrate a persisted pending reference if none is pending in memory. */
    fun restore(ctx: Context) {
        if (_pending.value != null) return
        val sp = prefs(ctx)
        val t = sp.getString("t", null)
        val s = sp.getString("s", null)
        // Either key alone is enough, because a reference may carry only a token or only a short
        // code.
        if (t != null || s != null) _pending.value = QrRef(token = t, short = s)
    }

    /** Offers the reference carried by a VIEW intent; returns whether one was found. */
    fun fromIntent(ctx: Context, intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW) return false
        val ref = parse(intent.data?.toString(), allowShort = false) ?: return false
        offer(ctx, ref)
        return true
    }

    /** One-shot: detects a reference in the clipboard and clears it so an ordinary copy
     *  can't re-trigger it. Only under our prefix. */
    fun checkClipboardOnce(ctx: Context) {
        val sp = prefs(ctx)
        if (sp.getBoolean("clipChecked", false)) return
        // The flag is saved before the clipboard is read, so a failed or empty read still counts
        // and the check does not run again while this preference is stored.
        sp.edit().putBoolean("clipChecked", true).apply()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val text = runCatching {
            cm.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(ctx)?.toString()
        }.getOrNull() ?: return
        // Only the prefixed form is accepted here. A copied link would also pass parse, but it
        // must not trigger an offer.
        if (!text.trim().startsWith(CLIP_PREFIX)) return
        val ref = parse(text) ?: return
        // API 28 added clearPrimaryClip, and older versions overwrite the clip with empty text
        // instead. Clearing keeps the same copy from being picked up again.
        runCatching { if (Build.VERSION.SDK_INT >= 28) cm.clearPrimaryClip() else cm.setPrimaryClip(ClipData.newPlainText("", "")) }
        // A reference that is already pending, for instance from a VIEW intent, is kept rather
        // than replaced.
        if (_pending.value == null) offer(ctx, ref)
    }
}
