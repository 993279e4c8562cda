/*
 * Shows the beta-upload settings from a Beta.State read through s, and changes them only through
 * Beta suspend calls launched on the caller's scope. Neither the switch nor the button changes
 * local state, so the screen updates only when s changes. After a manual upload finishes, a
 * confirmation goes into msg for the caller to show.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.util.L

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content of BetaScreen: upload toggle, uploaded-day count, manual upload and what gets uploaded.
@Composable
internal fun BetaUploadBlock(scope: CoroutineScope, s: State<Beta.State>, msg: MutableState<String>) {
    Column(Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                L("体验数据上传", "Upload ride data"), Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
            )
            // The switch position comes from s.value.upload, so it moves only when the state
            // exposed through s changes, not at the moment of the tap.
            Switch(
                s.value.upload,
                onCheckedChange = { on -> scope.launch { Beta.setUpload(on) } },
            )
        }
        // The count is the size of the uploaded collection; with three entries the English text
        // reads "Uploaded 3 day(s)".
        Text(
            L("已上传 ${s.value.uploaded.size} 天", "Uploaded ${s.value.uploaded.size} day(s)"),
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // msg is set only after uploadPending returns in the same coroutine, so it is skipped
            // if that call throws. The button is enabled only when upload is true and uploading is
            // false.
            TextButton(
                onClick = { scope.launch { Beta.uploadPending(); msg.value = L("已上传到最新", "Up to date") } },
                enabled = s.value.upload && !s.value.uploading,
            ) { Text(L("立即上传", "Upload now")) }
            if (s.value.uploading) CircularProgressIndicator(Modifier.size(20.dp))
        }
        // Both language strings describe the same uploaded data, so edit them together.
        Text(
            L(
                "每个滑雪日结束后自动上传一次：滑行摘要、轨迹（5 秒一个点）、GPS 质量、耗电、对讲成功率和错误记录。只用来改进 App，随时可以关闭；注销账号时一起删除。",
                "After each ski day we upload once: summary, track (one point per 5 s), GPS quality, battery use, walkie-talkie success rate and error log. Used only to improve the app; you can turn it off any time; deleted with your account.",
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
