/*
 * Shows the lesson QR card: a title, then either the QR image with its formatted invite code and a
 * validity time, or an expired notice when no code is given. A note about booked students always
 * closes the card. Every string is passed to L in Chinese and English.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.account.CourseInfo
import com.rentetor.tracker.account.QrCode
import com.rentetor.tracker.qr.prettyShort
import com.rentetor.tracker.util.L

@Composable
fun ColumnScope.CourseQrContent(code: QrCode?, info: CourseInfo) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L("课程码", "Lesson QR code"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // A null code is treated as expired, and the validity line appears only together with a
        // code.
        if (code != null) {
            // The image encodes code.url, while the text below shows code.short, so what is
            // scanned and what is read aloud come from different fields.
            QrImage(code.url, 220.dp)
            // The Chinese label ends with a space, so both languages leave a gap before the code.
            // The 2sp letter spacing spreads out its characters.
            Text(L("邀请码 ", "Code ") + prettyShort(code.short), fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Text(
                L("学员扫一扫就能进课程群，有效到 ${hhmm(info.autoEnd)}", "Students scan to join the lesson group. Valid until ${hhmm(info.autoEnd)}"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(L("课程码已失效", "The lesson code has expired"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // This note sits outside the if/else, so it is shown both when a code exists and when it
        // has expired.
        Text(L("预约里的雪迹学员已经自动进群啦 ✨", "Snowprint students from the booking are already in the group ✨"),
            color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
    }
}
