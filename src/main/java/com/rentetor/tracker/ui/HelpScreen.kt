/*
 * Renders a full-screen help page as a scrolling list of titled cards, and lets the user enter a
 * test room from it. A fixed top bar holds a round back button that pops the navigation stack.
 * Below it, a LazyColumn nests HelpSection, HelpCard and HelpText for each entry. The test-room
 * card's button requests location and microphone permissions. Only when fine location comes back
 * granted does the callback start GnssMonitor, join the group on the server from GroupPrefs, and
 * set a message shown beneath the button.
 */
package com.rentetor.tracker.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.util.L

private val HelpBg = Color(0xFF0B1018)
private val HelpCard = Color(0xFF161C27)
/**
 * ARGB with alpha 0x14, which is 20 of 255 or about 8 percent white, so the card border is a faint
 * hairline on the dark fill.
 */
private val HelpHair = Color(0x14FFFFFF)

/** 帮助 + 测试模式，全屏页。 */
@Composable
fun HelpScreen(nav: NavController) {
    val activity = LocalContext.current
    // Confirmation shown under the test button, and null hides it; remember keeps it only across
    // recompositions, so it is null again whenever the screen re-enters composition.
    var msg by remember { mutableStateOf<String?>(null) }
    // The callback gets a map from each requested permission to its result. Comparing with true
    // treats a missing entry as a denial. Coarse location and audio are not checked, so denying
    // only them still joins, while denying fine location does nothing at all.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            // Every tap that ends with fine location granted repeats both this start and the join
            // below, since nothing here records an earlier join.
            GnssMonitor.start(activity)
            // TEST_ROOM is the room code that the help text above announces, so the two must
            // stay in step.
            GroupService.join(activity, GroupPrefs.server(activity), GroupService.TEST_ROOM)
            msg = L("已进入测试房间", "Joined the test room")
        }
    }
    Column(
        Modifier.fillMaxSize().background(HelpBg).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before background so the fill takes the circle shape, and clickable
            // follows, making the whole 40dp circle the touch target.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(Color(0x14FFFFFF))
                    .clickable { nav.popBackStack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L("返回", "Back"),
                    tint = Color.White, modifier = Modifier.size(20.dp))
            }
            Text(L("帮助", "Help"), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 14.dp))
        }
        // In the Column, fillMaxSize takes only the height left under the top bar, so the list
        // scrolls while the bar stays put.
        LazyColumn(Modifier.fillMaxSize()) {
            // Each section is its own lazy item, so cards that are off screen are not composed.
            item { HelpSection(L("开一个房间", "Open a room")) { HelpCard {
                HelpText(L("首页点右上角的 + ，会自动生成一个 6 位房号。一把伞装、一个开局号、一个准入码：房主把开局号给工作人员，准入码发给要入队的 APP 用户；只有创建者是房主，队员都能一键开局。", "Tap the + at the top right of the Home screen to generate a 6-digit code. One code covers three things: the admin sets up gear, staff start the whole group, and APP users join. Only the creator is the admin; members can start the whole group in one tap.")) }
            } }
            item { HelpSection(L("加入房间，两条口子", "Two ways to get in")) { HelpCard {
                HelpText(L("手机 APP 用户：找房主要准入码，进群后才能从大厅看见队友。工作人员号码：管理页填的只是“开局群号”，有了它才能借出珠子、把朋友拉进对应群开始跟踪。直接扫二维码也行，绕开输入。", "Phone APP users: ask the admin for the join code, then you can see teammates in the lobby. Staff numbers: the admin page only sets the start-whole-group code; only with it can you lend out beads and start tracking the group. Scanning a QR code also works and skips typing.")) }
            } }
            item { HelpSection(L("脚下雪地，一目了然", "The snow under your feet")) { HelpCard {
                HelpText(L("下方雪地驾驶舱显示你脚下每条雪道：名字、难度颜色、该难度条目数、中文/English、可调的往返间隔。点一条展开细节，就地改间隔，会立刻存下并作用于同一难度的全部条目。无缝衔接时，到下一条之前就把时间排好。", "The Snow cockpit in the lower half shows every piste under your feet: name, difficulty color, number of that difficulty's entries, Chinese/English, and an adjustable return interval. Tap a piste to expand details and adjust the interval in place; the change is saved immediately and applies to every entry of that difficulty. For seamless runs, schedule the intervals before the next pickup.")) }
            } }
            item { HelpSection(L("小喇叭 = 召唤", "Horn = summon")) { HelpCard {
                HelpText(L("右侧小按钮是“召唤工作人员”。点一下，上面出现 8 种故障分类（如队员掉队、队员受伤、雪板雪鞋、操作问题、缆车运行、常规召唤…），可多选，再写一句说明，一起发到房主群。工作人员端弹气泡；离开人群或没信号也没关系，普通人会通过房间信道帮你转发，这就是队友跟踪是开放信道而不是仅 APP 的原因。", "The small button on the right is \u201csummon staff\u201d. Tap it to see 8 incident categories (lost teammate, injury, board problem, controls, lift issue, general call\u2026), multi-select, and add a short note\u2014it's all sent to the admin group. Staff see a bubble. No signal? Ordinary users relay it through the room channel\u2014which is why teammate tracking is an open channel, not APP-only."
            )) }
            } }
            item { HelpSection(L("测试房间", "Test room")) { HelpCard {
                HelpText(L("没有朋友在线也能先试试：测试房间（群号 000000）里有一个会动、会复读的「测试伙伴」。", "No friends online? Try the test room (code 000000): it has a moving \u201ctest buddy\u201d that repeats what you say."))
                // All three permissions go in one system request, and the callback declared above
                // decides the outcome.
                TextButton(onClick = {
                    permLauncher.launch(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO)
                    )
                }) { Text(L("开始测试：进入测试房间", "Start: join the test room"), color = Color(0xFFFFD740)) }
                // Indented 16dp to line up with the text inside HelpText, which uses the same
                // horizontal padding.
                msg?.let {
                    Text(it, color = Color(0xFF9FC4FF), fontSize = 12.sp, modifier = Modifier.padding(start = 16.dp))
                }
            } } }
            // 底部留白
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun HelpSection(title: String, content: @Composable () -> Unit) {
    // This 16dp top padding is the only gap between sections, since the list adds no spacing of
    // its own.
    Column(Modifier.padding(top = 16.dp)) {
        // The title starts at 22dp, between the card's 14dp outer margin and the 30dp where card
        // text begins (14dp margin plus HelpText's 16dp).
        Text(title, color = Color(0xFFD9C79A), fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 22.dp, bottom = 8.dp))
        content()
    }
}

@Composable
private fun HelpCard(content: @Composable () -> Unit) {
    // One shape is passed to both clip and border, so the fill and the outline share the 18dp
    // corners.
    val shape = RoundedCornerShape(18.dp)
    // Modifier order matters here. The 14dp horizontal padding comes first and acts as an outer
    // margin. Then clip, background and border draw the card, and the last 4dp vertical padding
    // insets the content inside it.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp)
            .clip(shape).background(HelpCard).border(1.dp, HelpHair, shape)
            .padding(vertical = 4.dp)
    ) { content() }
}

@Composable
private fun HelpText(text: String) {
    // Alpha 0xB3, which is 179 of 255 or about 70 percent white, keeps body text dimmer than the
    // white page title. The 20sp line height on 13sp text spaces out wrapped lines.
    Text(
        text,
        color = Color(0xB3FFFFFF),
        fontSize = 13.sp,
        lineHeight = 20.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}
