package com.rentetor.tracker.ui

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.State
import androidx.core.content.FileProvider
import com.rentetor.tracker.account.QrCode
import com.rentetor.tracker.account.User
import com.rentetor.tracker.qr.prettyShort
import com.rentetor.tracker.qr.qrBitmap
import com.rentetor.tracker.util.L
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** My QR as a picture to save or share: my nickname, the code and its short code; null without a code. */
suspend fun poster(q: State<QrCode?>, me: State<User?>): Bitmap? =
    q.value?.let { posterOf(it, me.value?.nickname.orEmpty()) }

/** A white card with [title] above the QR of [code] and its short code below. */
suspend fun posterOf(code: QrCode, title: String): Bitmap = withContext(Dispatchers.Default) {
    val qr = qrBitmap(code.url, 720)
    val w = qr.width + 120
    val out = Bitmap.createBitmap(w, qr.height + 340, Bitmap.Config.ARGB_8888)
    val c = Canvas(out)
    c.drawColor(Color.WHITE)
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textAlign = Paint.Align.CENTER; textSize = 48f; isFakeBoldText = true }
    c.drawText(title, w / 2f, 110f, p)
    c.drawBitmap(qr, 60f, 160f, null)
    p.textSize = 72f
    c.drawText(prettyShort(code.short), w / 2f, qr.height + 270f, p)
    out
}

/** Saves [bmp] to the album (Pictures/Snowprint); the message to show, or null when it failed. */
suspend fun saveQrImage(ctx: Context, bmp: Bitmap, name: String): String? = withContext(Dispatchers.IO) {
    runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "$name-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Snowprint")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching null
        ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        L("已存到 相册/Pictures/Snowprint", "Saved to Pictures/Snowprint")
    }.getOrNull()
}

/** Shares [bmp] with [text] through the system share sheet titled [title]. */
suspend fun shareQrImage(ctx: Context, bmp: Bitmap, text: String, title: String) {
    val f = withContext(Dispatchers.IO) {
        File(File(ctx.cacheDir, "export").apply { mkdirs() }, "qr.png").also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
    val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
    val i = Intent(Intent.ACTION_SEND).setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, text)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    ctx.startActivity(Intent.createChooser(i, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The text sent along with my QR: the link and the short code. */
fun friendShareText(q: QrCode): String = L(
    "扫码或打开链接加我为好友：${q.url}\n也可以在「扫一扫」里输入邀请码 ${prettyShort(q.short)}",
    "Scan or open the link to add me as a friend: ${q.url}\nOr type the invite code ${prettyShort(q.short)} under Scan",
)
