/*
 * Draws the QR card inside the caller's column: the avatar and nickname, then one of three views
 * picked from caller-owned state, then a fixed hint. When q holds a code, the card shows its QR
 * image and the short invite code; when q is null and err is set, it shows the error and a retry
 * button; when both are null, it shows a spinner. The retry button only increments tries, so the
 * caller has to react to that counter to load again and fill q or err.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentetor.tracker.account.QrCode
import com.rentetor.tracker.account.User
import com.rentetor.tracker.qr.prettyShort
import com.rentetor.tracker.util.L

@Composable
internal fun ColumnScope.MyQrScreenCardContent(
    user: User,
    q: MutableState<QrCode?>,
    err: MutableState<String?>,
    tries: MutableIntState,
) {
    Column(
        Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 头像 + 昵称
        AvatarImage(user.avatar, user.nickname, 64.dp)
        Text(user.nickname, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)

        // Each branch ends in a composable that returns a non-null Unit, so the Elvis chain falls
        // through only on null state. A code in q wins even if err is also set; q null with err
        // "timeout" shows the error; both null shows the spinner.
        q.value?.let { code ->
            QrImage(code.url, 250.dp)
            Text(
                L("邀请码", "Invite code"),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                prettyShort(code.short),
                fontSize = 34.sp,
                fontWeight = FontWeight.Black,
                color = MaterialTheme.colorScheme.primary
            )
        } ?: err.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center
            )
            // This changes only the counter and does not clear err, so the error stays shown until
            // the caller's reload writes new state.
            TextButton({ tries.intValue++ }) { Text(L("重试", "Retry")) }
        } ?: CircularProgressIndicator()

        // The hint sits outside the three-way choice, so it shows in every state.
        Text(
            L(
                "朋友用手机相机或雪迹「扫一扫」扫这个码，就直接成为雪迹好友。还没装 App 的，装好后会自动加你。",
                "Friends scan this with their phone camera or Snowprint’s scanner and you’re instantly friends. If they don’t have the app yet, it adds you once they install it."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
