/*
 * Draws the chat message at a given index of the shared message list. It first shows a centred
 * time header when needed, then a row with the message bubble on the sender's side and an avatar
 * next to it. Whether a message is the current user's is decided by comparing its sender id with
 * the id of the user held in me. Long-pressing another person's ordinary message writes a
 * SafetyTarget into the caller-owned report state. Button taps go to joinGroup or openLink.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Msg
import com.rentetor.tracker.account.User
import com.rentetor.tracker.openLink
import com.rentetor.tracker.util.L

/**
 * 聊天消息列表项。
 *
 * [id] 是当前会话的 id。
 */
internal class ChatMessageItem(
    private val msgs: SnapshotStateList<Msg>,
    private val me: State<User?>,
    private val other: User?,
    private val id: String,
    private val report: MutableState<SafetyTarget?>,
    private val joinGroup: (code: String, name: String) -> Unit,
    private val nav: NavController,
    private val ctx: Context,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in msgs, and the time check below also reads the entry
        // just before it.
        val m = msgs[index]
        // When no user is loaded, the sender id is compared against null.
        val mine = m.from == me.value?.id
        // A time header starts the list and any message more than 5 × 60,000 = 300,000 after the
        // previous one: a gap of 300,001 shows a header, while exactly 300,000 does not.
        if (index == 0 || m.ts - msgs[index - 1].ts > 5 * 60_000L) {
            Text(
                msgTime(m.ts),
                Modifier.fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Own messages are pushed to the end edge and others' to the start edge, with avatar and
        // bubble aligned at their tops.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The other person's avatar uses "?" when no nickname is known, and gets the official
            // mark only when other.official is true.
            if (!mine) AvatarImage(
                other?.avatar,
                other?.nickname ?: "?",
                36.dp,
                Modifier.padding(end = 8.dp),
                official = other?.official == true,
            )
            // The bubble is capped at 260dp wide, and its rounded clip is applied before the
            // background so the fill follows the corners.
            Column(
                Modifier
                    .widthIn(max = 260.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
                    .then(
                        if (!mine && m.kind.isBlank() && id != Api.OFFICIAL_ID && (other == null || !other.official)) {
                            // 对方发来的普通消息（非官方账号）可长按举报
                            Modifier.pointerInput(m.ts) {
                                // The long-press handler reports the other user's id, or the
                                // conversation id if the user is unknown, and an empty nickname if
                                // none is known. The message timestamp, as a string, identifies
                                // the message.
                                detectTapGestures(onLongPress = {
                                    report.value = SafetyTarget(
                                        other?.id ?: id,
                                        other?.nickname ?: "",
                                        SafetyKind.MESSAGE,
                                        m.ts.toString(),
                                    )
                                })
                            }
                        } else {
                            // An empty Modifier leaves the chain as it is, so messages that are
                            // not reportable get no gesture handling.
                            Modifier
                        },
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                // Only notices with a non-blank title get a bold heading above the body.
                if (m.kind == "notice" && m.title.isNotBlank()) {
                    Text(
                        m.title,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                }
                // Group invites show generated text built from groupName, worded for sender or
                // receiver. Every other kind shows the message's own text.
                val text = when (m.kind) {
                    "group" -> if (mine) L(
                        "我把对方拉进了「${m.groupName}」",
                        "You added them to “${m.groupName}”"
                    ) else L(
                        "我把你拉进了「${m.groupName}」，群号 ${m.groupCode}",
                        "I added you to “${m.groupName}”, code ${m.groupCode}"
                    )

                    else -> m.text
                }
                Text(
                    text,
                    color = if (mine) Color.White else MaterialTheme.colorScheme.onSurface,
                )
                // A join button appears only on invites received from others that carry a
                // non-blank group code, and it passes both code and name on.
                if (m.kind == "group" && !mine && m.groupCode.isNotBlank()) Button(
                    { joinGroup(m.groupCode, m.groupName) },
                    Modifier.padding(top = 8.dp)
                ) { Text(L("加入群", "Join")) }
                // Notices with a link get a button that opens it. The label comes from the
                // message's button text, with a default used when that text is blank.
                if (m.kind == "notice" && m.url.isNotBlank()) Button(
                    { openLink(nav, ctx, m.url) },
                    Modifier.padding(top = 8.dp),
                ) { Text(m.button.ifBlank { L("了解更多", "Learn more") }) }
            }
            // The user's own avatar appears only once the user is loaded.
            if (mine && me.value != null) AvatarImage(
                me.value!!.avatar,
                me.value!!.nickname,
                36.dp,
                Modifier.padding(start = 8.dp)
            )
        }
    }
}
