package com.rentetor.tracker.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.provider.MediaStore
import com.rentetor.tracker.util.Lang

/**
 * Renders a fixed-size roadbook card onto a bitmap and saves such a bitmap to the shared image
 * collection. render draws its parts in a fixed order: the background, the header and badge, the
 * timeline rows, the optional narrative box, then the footer. Later drawing sits on top of earlier
 * drawing. save takes any bitmap and is independent of render.
 */
object RoadbookCard {
    /**
     * Every coordinate below is an absolute pixel value for this 1080×1620 canvas. Only the badge
     * and the narrative box's right edge follow W, so changing W or H alone leaves most elements
     * in place.
     */
    private const val W = 1080
    private const val H = 1620

    // Palette
    private val PAPER = Color.rgb(247, 249, 250)
    private val INK = Color.rgb(26, 34, 42)
    private val MUTED = Color.rgb(125, 140, 155)
    private val GREEN = Color.rgb(46, 158, 79)
    private val BLUE = Color.rgb(36, 99, 235)
    private val BLACK = Color.rgb(26, 34, 42)
    private val ORANGE = Color.rgb(234, 140, 30)
    private val GRAY = Color.rgb(140, 152, 165)

    /**
     * Each call allocates a new ARGB_8888 bitmap, which the caller receives and keeps. Nothing is
     * cached between calls.
     */
    fun render(resort: String, level: RbLevel, halfDay: Boolean, plan: RbPlan): Bitmap {
        val b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(PAPER)
        val bold = Typeface.create("sans-serif", Typeface.BOLD)
        val reg = Typeface.create("sans-serif", Typeface.NORMAL)

        // Header
        c.drawText("$resort · 一日路书", 60f, 112f, paint(bold, reg, 48f, INK, true))
        // Only the level label switches with Lang.en; the other fragments are fixed. totalKm is
        // rounded to one decimal, so 12.34 shows as 12.3, and totalDrop must be an integer type or
        // %d throws.
        val meta = ("${if (Lang.en) level.en else level.zh} · ${if (halfDay) "半天" else "全天"}" +
                " · 约 %.1f km · 累计下降 %d m").format(plan.totalKm, plan.totalDrop)
        c.drawText(meta, 60f, 168f, paint(bold, reg, 26f, MUTED))
        // Level badge
        val badge = when (level) {
            // Any level other than NOVICE or EXPERT falls through to the else label here and to
            // the else colour below.
            RbLevel.NOVICE -> "新手友好"; RbLevel.EXPERT -> "挑战"; else -> "进阶"
        }
        val bTxt = paint(bold, reg, 26f, Color.WHITE, true)
        val bw = bTxt.measureText(badge)
        val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = when (level) {
                RbLevel.NOVICE -> GREEN; RbLevel.EXPERT -> BLACK; else -> BLUE
            }
        }
        // The pill is right-aligned to x 1020 and is the text width plus 22 px of padding per
        // side. For bw 104 it spans 872 to 1020, and the text starts at 894.
        c.drawRoundRect(RectF(W - 60f - bw - 44f, 70f, W - 60f, 124f), 28f, 28f, badgeBg)
        c.drawText(badge, W - 60f - bw - 22f, 108f, bTxt)

        // Timeline, at most 11 steps
        val bTitle = paint(bold, reg, 32f, INK, true)
        val bNote = paint(bold, reg, 24f, MUTED)
        val bTime = paint(bold, reg, 24f, MUTED, true)
        var y = 260f
        // Steps after the eleventh, or rows that would reach the narrative box at y 1350, are not drawn.
        val seg = plan.steps.take(11)
        for (s in seg) {
            // A row with a note is 118 px tall and one without is 96.
            val stepH = if (s.note.isNotBlank()) 118f else 96f
            // The break ends the loop, so a shorter row after a tall one is never tried. With
            // notes on every row, nine rows fit: after nine, y is 1322, and 1322 + 118 exceeds
            // 1350. Without notes, all eleven fit, ending at 1316.
            if (y + stepH > 1350f) break
            // time rail
            val rail = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(222, 230, 238); strokeWidth = 3f
            }
            // The rail runs vertically through x 152, which is the centre of the 136–168 bubble,
            // so the icon letter below is centred on it too.
            c.drawLine(152f, y + 30f, 152f, y + 84f, rail)
            c.drawText(s.time, 46f, y + 52f, bTime)
            // icon bubble
            val bubbleColor = when (s.kind) {
                RbStepKind.LIFT -> Color.rgb(229, 72, 77)
                RbStepKind.REST -> ORANGE
                RbStepKind.END -> GRAY
                // Difficulty is matched as exact strings; any other value, including different
                // casing, gets the dark gray.
                RbStepKind.RUN -> when (s.diff) {
                    "beginner" -> GREEN; "advanced" -> BLACK; "intermediate" -> BLUE
                    else -> Color.rgb(63, 74, 82)
                }
            }
            val bb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bubbleColor }
            c.drawRoundRect(RectF(136f, y + 26f, 168f, y + 62f), 10f, 10f, bb)
            c.drawText(
                when (s.kind) {
                    RbStepKind.LIFT -> "L"; RbStepKind.REST -> "吃"; RbStepKind.END -> "终"
                    RbStepKind.RUN -> "滑"
                },
                152f, y + 54f, paint(bold, reg, 22f, Color.WHITE, true, Paint.Align.CENTER),
            )
            // texts
            val label = if (s.title.length > 16) s.title.take(16) + "…" else s.title
            c.drawText(label, 196f, y + 50f, bTitle)
            if (s.note.isNotBlank()) c.drawText(s.note, 196f, y + 88f, bNote)
            y += stepH
        }

        // Narrative box (two wrapped lines max)
        if (plan.narrative.isNotBlank()) {
            val nb = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(226, 236, 255) }
            c.drawRoundRect(RectF(60f, 1350f, (W - 60f), 1460f), 20f, 20f, nb)
            val nt = paint(bold, reg, 24f, BLUE)
            // The narrative is split by character count, not measured width: 34 characters on line
            // one and the next 32 on line two. Anything beyond 66 characters is dropped without an
            // ellipsis.
            c.drawText(plan.narrative.take(34), 86f, 1396f, nt)
            if (plan.narrative.length > 34) {
                c.drawText(plan.narrative.drop(34).take(32), 86f, 1434f, nt)
            }
        }

        // Footer
        c.drawText(
            "雪迹传说 · 一日路书 | 按水平自动生成",
            60f, 1540f, paint(bold, reg, 22f, MUTED),
        )
        return b
    }

    /**
     * onBg picks the bold typeface, otherwise the regular one; each call builds a new Paint.
     */
    private fun paint(
        bold: Typeface, reg: Typeface, size: Float, color: Int, onBg: Boolean = false,
        align: Paint.Align = Paint.Align.LEFT,
    ): Paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.textSize = size; it.color = color; it.textAlign = align
        it.typeface = if (onBg) bold else reg
    }

    /**
     * Returns a confirmation message, or null when the insert yields no Uri or any step throws,
     * since runCatching turns exceptions into null.
     */
    fun save(ctx: Context, bmp: Bitmap): String? = runCatching {
        val name = "Snowprint-roadbook-${System.currentTimeMillis()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH is set only on API 29 and above; on older versions the media store
            // picks the location.
            if (Build.VERSION.SDK_INT >= 29)
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Snowprint")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null
        ctx.contentResolver.openOutputStream(uri)?.use {
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, it)
        }
        "已存到 相册/Pictures/Snowprint"
    }.getOrNull()
}
