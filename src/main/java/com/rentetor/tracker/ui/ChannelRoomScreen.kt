/*
 * Renders a full-screen voice channel room: a channel switcher, a map showing where members are, a
 * strip of member avatars and a push-to-talk button. Room state flows in from GroupState.ui. Local
 * remembered state adds the channel list, avatar bitmaps, area data, the selected member and a
 * reset counter. The values derived from these (map center, markers, fit points and the line to
 * the selected member) are handed to OsmMapView, which draws the map. Pressing the bottom button
 * calls GroupState.talk(true) and releasing it calls talk(false). Picking another channel opens a
 * confirmation dialog that leaves the current group and then calls joinRoom with the new code.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.AvatarCache
import com.rentetor.tracker.account.Group
import com.rentetor.tracker.data.PackLines
import com.rentetor.tracker.data.PackStore
import com.rentetor.tracker.data.rememberPackNearest
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.group.GroupGeo
import com.rentetor.tracker.group.GroupPrefs
import com.rentetor.tracker.group.GroupService
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.group.Member
import com.rentetor.tracker.osm.PisteStyle
import com.rentetor.tracker.util.L
import java.util.Locale
import org.json.JSONObject

/**
 * 频道内对讲房：全屏地图 + 成员头像条 + 按住说话；顶部频道行可切换频道。
 */
@Composable
fun ChannelRoomScreen(nav: NavController) {
    // This context is captured for the auto-join, the area lookup and the leave call in the switch
    // dialog.
    val ctx = LocalContext.current
    val ui by GroupState.ui.collectAsState()
    val me by Api.me.collectAsState()

    // 频道行用的频道列表
    var groups by remember { mutableStateOf<List<Group>>(emptyList()) }
    // Keyed on Unit, so the list loads once each time the screen enters composition. On failure it
    // stays empty, which leaves the channel row empty and makes auto-join use only the saved last
    // group.
    LaunchedEffect(Unit) { runCatching { Api.groups() }.onSuccess { groups = it } }

    // 还没进任何组 → 自动进上次的组（没上次就第一个），只尝试一次
    var autoTried by remember { mutableStateOf(false) }
    // Reruns when the active flag or the channel list changes, but autoTried is set before
    // joining, so at most one join attempt is made per screen instance.
    LaunchedEffect(ui.active, groups) {
        if (!ui.active && !autoTried) {
            autoTried = true
            // A saved group code takes precedence over the first channel in the loaded list; if
            // there is neither, no join happens.
            val last = GroupPrefs.lastGroup(ctx)?.first ?: groups.firstOrNull()?.code
            // The server address comes from GroupPrefs, not from the channel list.
            if (last != null) GroupService.join(ctx, GroupPrefs.server(ctx), last)
        }
    }

    val room = ui.room

    // Excludes the local user's id, and is recomputed only when the members map or myId changes.
    val others = remember(ui.members, ui.myId) { ui.members.values.filter { it.id != ui.myId } }
    // Maps an avatar URL to its bitmap; because it is a state map, each newly stored bitmap
    // triggers recomposition of the avatar strip.
    val avatarCache = remember { mutableStateMapOf<String, Bitmap>() }
    // The key is the list of all avatar URLs, so the effect restarts when members join, leave or
    // change avatars. URLs already cached are skipped, and a null load stores nothing, so that URL
    // is tried again on the next restart.
    LaunchedEffect(ui.members.values.map { it.avatar }) {
        ui.members.values.mapNotNull { it.avatar }.filter { it !in avatarCache }.forEach { url ->
            AvatarCache.load(url)?.let { avatarCache[url] = it }     // 加载回来的头像，地图上贴上去
        }
    }
    // ── 地图中心：自己位置 > 他人 > ResortFocus ──
    val ctr by ResortFocus.center.collectAsState()
    // Priority order: own position, then the first other member that has a latitude, then the
    // ResortFocus center; null when none of these exists.
    val center = ui.myLat?.let { it to ui.myLon!! }
        ?: others.firstNotNullOfOrNull { if (it.lat != null) it.lat to it.lon!! else null }
        ?: ctr?.let { it.lat to it.lon }

    // ── 区域数据：按中心点（约 0.05° 网格）取附近区域，失败则为空 ──
    var area by remember { mutableStateOf<GroupGeo.Area?>(null) }
    // Keys are coordinates times 20, rounded, so the lookup reruns only when the center crosses
    // into another 0.05° cell. For example, latitude 30.01 gives 600 and 30.02 gives 600 (no
    // reload), while 30.03 gives 601 (reload). A failed lookup sets area to null.
    LaunchedEffect(center?.let { Math.round(it.first * 20) }, center?.let { Math.round(it.second * 20) }) {
        // When center is null the previous area is kept.
        if (center != null) area = runCatching { GroupGeo.areaNear(ctx, center.first, center.second) }.getOrNull()
    }

    // ── 视角：默认定在 center；点某个头像 → target 为那人并居中；再点=回自己 ──
    var target by remember { mutableStateOf<Member?>(null) }
    // The selected member as in the latest member data, so its position follows updates.
    val targetNow = target?.let { ui.members[it.id] ?: it }
    // Keyed on the member ids, so the selection is cleared as soon as the selected member is no
    // longer in the map.
    LaunchedEffect(ui.members.keys) {       // 目标人退出了 → 清除目标
        val t = target; if (t != null && t.id !in ui.members) target = null
    }
    var resetTick by remember { mutableStateOf(0) }   // 点右上“我的位置”计数，+1 → 重置视角回当前中心
    var switchTo by remember { mutableStateOf<Group?>(null) }         // 待确认切台的目标频道
    // The joiner is created with an empty callback; the switch dialog calls it with the new
    // channel's code and name.
    val joinRoom = rememberGroupJoiner { }

    // 有位置的其他成员在地图上贴头像
    val markers = remember(ui.members, avatarCache.size) {
        // Members without coordinates or with a NaN latitude get no marker. Because
        // avatarCache.size is part of the key, markers are rebuilt when a bitmap arrives so the
        // member's picture replaces its plain marker.
        others.filter { it.lat != null && it.lon != null && !it.lat.isNaN() }
            .map { MapMarker(it.lat!!, it.lon!!, it.color, 34f, it.avatar?.let { u -> avatarCache[u] }, it.name, it.name) }
    }
    // 取景点：自己 + 其他成员；不足 3 个点时补雪道点
    val focusPts = remember(ui.myLat, ui.myLon, ui.members, area) {
        // Points go in as own position first, then other members. Piste vertices are added only
        // when fewer than three points exist; for example, with self and one other member (2
        // points), every vertex of every piste in the area is added.
        val pts = mutableListOf<Pair<Double, Double>>()
        ui.myLat?.let { la -> ui.myLon?.let { lo -> pts.add(la to lo) } }
        others.forEach { m -> if (m.lat != null && m.lon != null) pts.add(m.lat to m.lon) }
        val a = area
        if (pts.size < 3 && a != null) {
            a.data?.pistes?.forEach { p -> for (i in p.lats.indices) pts.add(p.lats[i] to p.lons[i]) }
        }
        // If there are still no points, the area center is used so the fit list is not empty
        // whenever an area is loaded.
        if (pts.isEmpty() && a != null) pts.add(a.lat to a.lon)   // 兜底：区域中心
        pts.toList()
    }
    // 选中成员且双方都有位置时，画一条自己 → 目标的连线
    val targetLine = remember(targetNow, ui.myLat, ui.myLon) {
        // Copied to a local so the null checks below smart-cast.
        val t = targetNow
        if (t?.lat != null && t.lon != null && ui.myLat != null && ui.myLon != null)
            // This is drawn only when both ends have a position. It follows later updates of
            // the selected member.
            listOf(MapLine(doubleArrayOf(ui.myLat!!, t.lat!!), doubleArrayOf(ui.myLon!!, t.lon!!), 0xFFFF6D00.toInt(), 4f, true))
        else emptyList()
    }

    val group = ui.group
    // False when there is no group or no muted set.
    val amMuted = group?.muted?.contains(ui.myId) == true
    val mePTT = ui.meTalking
    // Busy means someone else is talking who is still a member while the local user is not
    // talking; it only changes the button label.
    val busy = ui.talker != null && ui.talker != ui.myId && ui.talker in ui.members && !ui.meTalking
    Column(Modifier.fillMaxSize().background(Color(0xFF0B1018))) {
        // ── 顶部：返回 + 频道名 + 人数，下面是频道行（可直接切换） ──
        Column(Modifier.statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Back simply pops the navigation stack and does not leave the group.
                Box(Modifier.size(36.dp).clip(CircleShape).background(Color(0x0F000000))
                    .clickable { nav.popBackStack() }, contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, L("返回","Back"), Modifier.size(19.dp), Color(0xFF2F3A32))
                }
                // 频道名单行截断；在线人数单独显示，不占频道名的宽度
                val groupName = group?.name ?: L("频道 ${room ?: ""}", "Channel ${room ?: ""}")
                // When there is no group the count is 0, and the online suffix is left out.
                val onlineN = group?.online ?: 0
                Text(groupName,
                    Modifier.padding(start = 10.dp).weight(1f), color = Color(0xFF1C2A24), fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                val onlineTxt = if (onlineN > 0) " · $onlineN ${L("在线","on")}" else ""
                // The member count includes the local user.
                Text("${ui.members.size} ${L("人","ppl")}$onlineTxt", color = Color(0xFF8B9AAB), fontSize = 12.sp)
            }
            // Picking the current room does nothing; any other channel is stored in switchTo,
            // which shows the confirmation dialog.
            ChannelRowBar(
                channels = groups,
                selectedCode = room,
                onCreate = { nav.navigate("group") },
                onPick = { g -> if (g.code != ui.room) switchTo = g },
                color = Color(0xFF0B1018),
            )
        }

        // weight(1f) gives the map all the height left between the header and the talk button.
        Box(Modifier.fillMaxWidth().weight(1f).padding(top = 2.dp)) {
            val a = area
            // 最近的景区包：有 slug 时读取其线路文件
            val pk = rememberPackNearest(center?.first ?: 0.0, center?.second ?: 0.0)
            val rctx = LocalContext.current
            // Keyed on the slug, so the old lines drop to null as soon as the pack changes, before
            // the new file is read.
            var roomLines by remember(pk.slug) { mutableStateOf<PackLines?>(null) }
            LaunchedEffect(pk.slug) {
                // Yields null when there is no slug, when the file does not exist or when parsing
                // throws.
                roomLines = pk.slug?.let { PackStore.linesFile(rctx, it) }
                    ?.takeIf { it.exists() }
                    ?.let { runCatching { PackLines.parse(JSONObject(it.readText())) }.getOrNull() }
            }
            // Zoom is 16.5 while a member is selected, otherwise 14.5. The end point is the
            // selected member's position, falling back to the shared center. Without area data the
            // scheme comes from PisteStyle.schemeFor("CN").
            OsmMapView(Modifier.fillMaxSize(), data = a?.data, scheme = a?.scheme ?: PisteStyle.schemeFor("CN"),
                mapLines = targetLine, markers = markers,
                start = ui.myLat?.let { it to ui.myLon!! }, end = targetNow?.let { t -> t.lat?.let { it to t.lon!! } } ?: center,
                zoom = if (target != null) 16.5 else 14.5,
                fitPoints = focusPts, viewReset = resetTick,
                pack = pk.png, packBounds = pk.bbox, packLines = roomLines,
                showToggle = false)

            // 右上：重置视角回当前中心
            Box(Modifier.align(Alignment.TopEnd).padding(12.dp).size(44.dp).clip(CircleShape)
                .background(Color(0xE61B2A22)).clickable { resetTick++ }, contentAlignment = Alignment.Center) {
                // Each tap increments resetTick, which is passed to the map as viewReset.
                Icon(Icons.Filled.MyLocation, L("我的位置","My location"), Modifier.size(21.dp), Color(0xFFC9E6D3))
            }

            // 正在定位目标人的标签
            targetNow?.let { t ->
                Row(Modifier.align(Alignment.TopStart).padding(12.dp).clip(RoundedCornerShape(50))
                    .background(Color(0xE61B2A22)).padding(start=10.dp, top=6.dp, end=6.dp, bottom=6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // distanceText returns an empty string when either position is missing, so
                    // then only the name is shown.
                    Text("${t.name}  ${distanceText(ui.myLat, ui.myLon, t.lat, t.lon)}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Clears the selection; the line, label and higher zoom go away with it.
                    Text(L("✕", "✕"), Modifier.clickable { target = null }.padding(horizontal = 8.dp), color = Color(0xFFB7C9BD), fontSize = 13.sp)
                }
            }

            // 底部：头像条，点头像=那人在视角中心；再点=回自己
            if (others.isNotEmpty()) Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xB3000000))))
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 10.dp, top = 14.dp, end = 10.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (p in others) {
                    val sel = target?.id == p.id
                    // Tapping the selected avatar again clears the selection; tapping another
                    // avatar replaces it.
                    Column(Modifier.width(56.dp).clickable { target = if (sel) null else p }, horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(40.dp).clip(CircleShape)
                            .border(if (sel) 2.dp else 1.5.dp, if (sel) Color(0xFFFFB74D) else Color.White, CircleShape),
                            contentAlignment = Alignment.Center) {
                            // Without a cached bitmap, a circle filled with channelColor(p.id)
                            // shows the first character of the name.
                            val img = p.avatar?.let { avatarCache[it] }
                            if (img != null) Image(img.asImageBitmap(), p.name, Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                            else Box(Modifier.fillMaxSize().background(channelColor(p.id)), contentAlignment = Alignment.Center) {
                                Text(p.name.take(1), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                        Text(p.name, color = Color.White, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        }

        // ── 底部：按住说话（别人在说 / 被禁言有提示） ──
        val canSpeak = !amMuted
        // The background depends on state: the talking style wins over the muted style, and the
        // muted style wins over the normal one. pointerInput is keyed on canSpeak, so the gesture
        // handler restarts when mute status changes; while muted no handler is installed and
        // presses do nothing.
        val ptrMod = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp)
            .height(58.dp).clip(RoundedCornerShape(16.dp)).run {
                if (mePTT) background(Brush.horizontalGradient(listOf(Color(0xFFD8453E), Color(0xFFA81C1F)))) else
                    if (amMuted) background(Brush.horizontalGradient(listOf(Color(0xFFB8AE96), Color(0xFF9C9179)))) else
                        background(Brush.horizontalGradient(listOf(Color(0xFF3DDC84), Color(0xFF256A4C))))
            }.pointerInput(canSpeak) {
                // talk(false) runs in finally, so it always follows talk(true) once the press
                // ends or the gesture input is cancelled.
                if (canSpeak) detectTapGestures(onPress = {
                    GroupState.talk(true)
                    try {
                        tryAwaitRelease()
                    } finally {
                        GroupState.talk(false)
                    }
                })
            }
        Row(ptrMod, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Label precedence is muted, then talking, then busy, then the default prompt.
            Icon(if (amMuted) Icons.Filled.MicOff else Icons.Filled.Mic, null, Modifier.size(21.dp), Color.White)
            Text(
                when { amMuted -> L("已被频道主禁言","Muted by owner"); mePTT -> L("说话中…","Talking…"); busy -> L("按住说话（别人在说）","Hold to talk (busy)"); else -> L("按住说话","Hold to talk") },
                Modifier.padding(start = 8.dp), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
        }
    }

    // ── 切换频道确认 ──
    switchTo?.let { sw ->
        AlertDialog(onDismissRequest = { switchTo = null },
            confirmButton = { TextButton(onClick = { switchTo = null; runCatching { GroupService.leave(ctx) }; joinRoom(sw.code, sw.name) }) { Text(L("切换","Switch")) } },
            dismissButton = { TextButton(onClick = { switchTo = null }) { Text(L("留在本台","Stay")) } },
            title = { Text(L("切到「${sw.name}」？","Switch to “${sw.name}”?")) },
            text = { Text(L("将结束当前语音频道，在新频道呼叫。","This ends your current voice channel and calls into the new one.")) })
    }
}

// 距离文本：≥1000 m → 「x.x km」，否则整数 m
private fun distanceText(mLa: Double?, mLo: Double?, tLa: Double?, tLo: Double?): String {
    // Returns an empty string if any of the four coordinates is missing.
    if (mLa == null || mLo == null || tLa == null || tLo == null) return ""
    // The result is treated as meters by the formatting below.
    val d = GeoMath.distance(mLa, mLo, tLa, tLo)
    // toInt truncates, so 999.7 gives "999 m"; 1234 gives "1.2 km". Locale.US keeps the decimal
    // separator as a dot.
    return if (d < 1000) "${d.toInt()} m" else String.format(Locale.US, "%.1f km", d / 1000)
}
