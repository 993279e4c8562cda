/*
 * Renders a referral screen and the helpers it uses to load data and build a share message. The
 * composable keeps info, err, msg, code and busy in remembered state and passes these holders to
 * the loader, the card content and the claim action. It shows a spinner or an error with retry
 * until info is set, then draws the medal progress, the invite card, the invited friends list and,
 * when allowed, a form to bind an inviter code. loadReferral fetches the referral data and then
 * calls Api.refreshMe, and shareText builds the text for sharing the user's code.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.ReferralInfo
import com.rentetor.tracker.beta.Honors
import com.rentetor.tracker.qr.prettyShort
import com.rentetor.tracker.util.L
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.launch

@Composable
fun ReferralScreen(nav: NavController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null value means nothing has loaded yet, and it selects the spinner or error branch below.
    val info = remember { mutableStateOf<ReferralInfo?>(null) }
    // Shown only while info is still null, so a failed reload after a successful one shows no
    // error.
    val err = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Holds at most six digits because onValueChange filters every edit.
    val code = remember { mutableStateOf("") }
    // Set to true before a claim starts, and the confirm button stays disabled while it is true.
    val busy = remember { mutableStateOf(false) }

    // Keyed on Unit, so the effect runs once when the screen enters composition and does not run
    // again on recomposition. It gets the same info and err holders that the retry button passes
    // to loadReferral.
    LaunchedEffect(Unit, ReferralLoadEffect(info, err))

    Scaffold(topBar = { BackTopBar(L("推荐官", "Ambassador"), nav) }) { pad ->
        val r = info.value
        val e = err.value
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Both branches below end the column early, so nothing after them reads r while it is
            // null.
            if (r == null) {
                if (e != null) {
                    Text(e, color = MaterialTheme.colorScheme.error)
                    // Retry calls loadReferral directly in the screen's coroutine scope and
                    // updates the same state holders.
                    TextButton(onClick = { scope.launch { loadReferral(info, err) } }) { Text(L("重试", "Retry")) }
                } else {
                    CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                }
                // Returns from the Column lambda only, which skips the rest of the content until
                // info is set.
                return@Column
            }

            // 勋章区
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                MedalView(Honors.referrerMedal(null, r.valid, r.need), 104.dp)
                Text(L("雪迹推荐官", "Snowprint Ambassador"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The unlocked text depends only on the referrer flag and not on comparing valid
                // with need in this code.
                if (r.referrer) {
                    Text(L("已点亮！可以申请成为认证教练啦", "Unlocked! You can now apply to be a certified instructor"),
                        color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold)
                } else {
                    // The count is capped at need so the bar never goes past full. For example,
                    // valid 7 and need 5 give 1.0, and valid 2 and need 5 give 0.4.
                    LinearProgressIndicator(
                        progress = { min(r.valid, r.need).toFloat() / r.need },
                        modifier = Modifier.width(200.dp),
                        color = MaterialTheme.colorScheme.secondary
                    )
                    // The remaining count is kept at zero or above. With valid 7 and need 5 it
                    // shows 0 rather than -2.
                    Text(
                        L(
                            "已邀请 ${r.valid} 位有效雪友，还差 ${max(0, r.need - r.valid)} 位",
                            "${r.valid} valid friends invited, ${max(0, r.need - r.valid)} to go"
                        ),
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    L(
                        "邀请满 ${r.need} 位有效雪友，推荐官勋章永久点亮，并可以申请成为认证教练。",
                        "Invite ${r.need} friends who stick around: the Ambassador medal lights up for good and you can apply to be a certified instructor."
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }

            // 邀请码 + 分享
            Card {
                // Calls invoke on a ReferralCardContent built from r, the context, nav and msg.
                // msg is the same holder whose text appears at the bottom of the screen.
                with(ReferralCardContent(r, ctx, nav, msg)) { invoke() }
            }

            // 被邀列表
            Text(L("邀请到的雪友（${r.invited.size}）", "Friends invited (${r.invited.size})"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The empty hint appears together with the header, and the loop below then draws no
            // rows.
            if (r.invited.isEmpty()) {
                Text(
                    L("还没有。把邀请链接发给一起滑雪的朋友吧。", "None yet. Send your link to friends you ski with."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            for (u in r.invited) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AvatarImage(u.avatar, u.nickname, 36.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(u.nickname, fontWeight = FontWeight.Bold)
                        Text(
                            L("${u.joined} 加入", "Joined ${u.joined}"),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Green marks a counted friend and orange a pending one. The badge background
                    // uses the same colour at 12% alpha.
                    val c = if (u.valid) Color(0xFF2E7D32) else Color(0xFFE8650F)
                    Text(
                        if (u.valid) L("有效", "Counted") else L("待定", "Pending"),
                        modifier = Modifier
                            .background(c.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = c,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // Uses the separate pending count from ReferralInfo, not a count of the rows drawn
            // above.
            if (r.pending > 0) {
                Text(
                    L(
                        "「待定」的朋友在另一天再打开一次雪迹传说，就会变成有效雪友。",
                        "Pending friends count once they open the app again on another day."
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            HorizontalDivider()

            // 填写邀请人（7 天内可绑一次）
            when {
                // A bound inviter takes priority over the claim form. If neither invitedByName nor
                // canClaim applies, this section draws nothing.
                r.invitedByName != null -> {
                    Text(L("我的邀请人", "Who invited me"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AvatarImage(r.invitedByAvatar, r.invitedByName, 36.dp)
                        Text("  " + r.invitedByName, fontWeight = FontWeight.Bold)
                    }
                }
                r.canClaim -> {
                    Text(L("填写邀请人", "Who invited you?"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(L("邀请码", "Invite code")) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    // Enabled only when exactly six digits are entered and no claim is running.
                    Button(
                        onClick = {
                            busy.value = true; msg.value = null
                            scope.launch { ReferralClaimAction(code, msg, info, err, busy)(this) }
                        },
                        enabled = code.value.length == 6 && !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(L("确认绑定", "Confirm")) }
                    Text(
                        L("注册 7 天内可以填一次，填了不能改。", "You can set this once within 7 days of signing up."),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // Drawn last and only once info has loaded, because the early return skips this line
            // before then.
            msg.value?.let { Text(it, color = MaterialTheme.colorScheme.secondary) }
        }
    }
}

/**
 * On success it replaces info and clears err. On failure it sets err only when no data is loaded
 * yet, so earlier data stays visible. Api.refreshMe then runs whether or not the first call
 * succeeded, and runCatching discards its result or exception.
 */
internal suspend fun loadReferral(info: androidx.compose.runtime.MutableState<ReferralInfo?>, err: androidx.compose.runtime.MutableState<String?>) {
    runCatching { Api.referralMe() }
        .onSuccess { info.value = it; err.value = null }
        .onFailure { if (info.value == null) err.value = it.message }
    runCatching { Api.refreshMe() }
}

/**
 * Formats r.code with prettyShort and inserts it into the message. The caller decides how the text
 * is shared.
 */
internal fun shareText(r: ReferralInfo): String {
    val code = prettyShort(r.code)
    return L(
        "我在用「雪迹传说」记录滑雪轨迹、和雪友组队对讲 🎿 下载后在「我 → 填写邀请码」输入 $code，我们就是雪迹好友啦",
        "I use Snowprint Legend to track my ski days and talk with my crew 🎿 After installing, enter $code under Me → Enter invite code and we’re friends"
    )
}
