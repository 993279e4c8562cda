/*
 * Renders the referral card body: a heading, a QR image of the invite link when one exists, the
 * formatted short code, a row with copy and QR-screen buttons, and bilingual instructions. The
 * class holds the referral info, an Android context, a NavController and a message state shared
 * with the caller. Copying writes shareText(info) to the clipboard and reports back by setting
 * that message state. The QR button leaves the card by navigating to the "myqr" route.
 */
package com.rentetor.tracker.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.rentetor.tracker.account.ReferralInfo
import com.rentetor.tracker.qr.prettyShort
import com.rentetor.tracker.util.L

// Card body showing the invite QR code, the short code and the share actions.
internal class ReferralCardContent(private val info: ReferralInfo, private val context: Context, private val controller: NavController, private val msg: MutableState<String?>) {
    /**
     * As an operator extension on ColumnScope, this can only be called with a ColumnScope
     * receiver, such as inside a parent Column's content. It then adds its own nested, centered
     * Column with 8.dp gaps between children.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = L("我的邀请二维码", "My invite QR code"),
                style = MaterialTheme.typography.labelLarge
            )
            // A blank link drops the QR image instead of encoding an empty string. The code,
            // buttons and text below still show.
            if (info.link.isNotBlank()) {
                QrImage(info.link, 200.dp)
            }
            // Shown whether or not a link exists. prettyShort only changes how info.code is
            // displayed; the raw code is what shareText receives.
            Text(
                text = prettyShort(info.code),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Copies the share text and tells the user it is ready to paste.
                val onCopy = remember(context, info) {
                    {
                        // The clipboard service is looked up on each click, not held by the class,
                        // so the lambda keeps only context and info.
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // "invite" is only the clip's label. The pasted content is whatever
                        // shareText(info) builds.
                        clipboard.setPrimaryClip(ClipData.newPlainText("invite", shareText(info)))
                        // Any composable reading msg recomposes with this confirmation.
                        msg.value = L("邀请码已复制，去微信粘贴发送", "Invite code copied")
                    }
                }
                OutlinedButton(onClick = onCopy) {
                    Text(L("复制邀请", "Copy invite"))
                }
                // Keyed on controller alone, because the click needs no other state.
                val onShowQr = remember(controller) {
                    { controller.navigate("myqr") }
                }
                // navigate("myqr") throws IllegalArgumentException if the current nav graph has no
                // destination with that route.
                Button(onClick = onShowQr) {
                    Text(L("二维码", "QR code"))
                }
            }
            // The 6-digit and 7-day rules are only described here. Nothing in this card checks the
            // code length or counts days.
            Text(
                text = L(
                    "朋友用手机相机或雪迹「扫一扫」扫这个码，装好 App 后自动加你为好友；也可以在「我 → 填写邀请码」输入上面的 6 位邀请码。注册 7 天内的新朋友，在两个不同的日子打开过 App，就算一位有效雪友。",
                    "Friends scan this with their phone camera or Snowprint’s scanner and are added as your friend once they install the app — or they can enter the 6-digit code under Me → Enter invite code. New users (within 7 days of signing up) count once they’ve opened the app on two different days."
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
