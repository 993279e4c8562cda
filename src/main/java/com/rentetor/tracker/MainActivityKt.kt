/*
 * Sets up a fixed dark Material theme, the app's root navigation graph with a hand-drawn bottom
 * bar, and the mapping from incoming link strings to routes. AppNav gathers shared state from
 * PendingOpen, Api, TrackingState and GnssMonitor. A pending link is cleared and then passed to
 * openLink. While a user id is present, a repeating effect refreshes badges and group and beta
 * state and may raise the password dialog. The Scaffold hosts every route, and a satellite chip
 * and two overlay hosts are stacked above it in one Box. GlowBar lays out four tab items and a
 * central record button in equal-weight slots of one row.
 */
package com.rentetor.tracker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Badges
import com.rentetor.tracker.beta.Beta
import com.rentetor.tracker.group.AutoJoin
import com.rentetor.tracker.qr.QrIntake
import com.rentetor.tracker.tracking.GnssMonitor
import com.rentetor.tracker.tracking.TrackingState
import com.rentetor.tracker.ui.FullScreenOverlayHost
import com.rentetor.tracker.ui.PwPrompt
import com.rentetor.tracker.ui.QrWelcomeHost
import com.rentetor.tracker.ui.SatelliteChip
import com.rentetor.tracker.ui.GeorefEditorScreen
import com.rentetor.tracker.ui.ImportMapScreen
import com.rentetor.tracker.ui.ResortEditScreen
import com.rentetor.tracker.ui.Welcome
import com.rentetor.tracker.ui.WelcomeScreen
import com.rentetor.tracker.ui.navigateTab
import com.rentetor.tracker.util.L
import kotlinx.coroutines.delay

/**
 * Always supplies the dark scheme, whatever the system setting. Several container roles share one
 * color pair, so changing one of them does not recolor the others.
 */
@Composable
fun SkiTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF4C8DFF), onPrimary = Color.White,
            primaryContainer = Color(0xFF16243A), onPrimaryContainer = Color(0xFFD6E6FF),
            secondary = Color(0xFF8CC8FF), onSecondary = Color(0xFF08111C),
            secondaryContainer = Color(0xFF16243A), onSecondaryContainer = Color(0xFFD6E6FF),
            tertiaryContainer = Color(0xFF16243A), onTertiaryContainer = Color(0xFFD6E6FF),
            tertiary = Color(0xFF9FE3C5),
            background = Color(0xFF0B1018), onBackground = Color(0xFFF2F5F9),
            surface = Color(0xFF0B1018), onSurface = Color(0xFFF2F5F9),
            surfaceVariant = Color(0xFF151E2B), onSurfaceVariant = Color(0xFF8B9AAB),
            surfaceContainer = Color(0xFF121A26),
            outline = Color(0xFF2A3648), outlineVariant = Color(0xFF1C2634),
            error = Color(0xFFFF6B6B), onError = Color(0xFF1A0A0A)
        ),
        content = content
    )
}

/**
 * Root composable. Its effects, dialogs, Scaffold and overlays all share the one NavController
 * remembered below, so any route or helper that navigates goes through the same back stack.
 */
@Composable
fun AppNav() {
    val nav = rememberNavController()
    // This is null when the composition context is not an Activity. A pending link is then still
    // cleared at the next step but never opened.
    val activity = LocalContext.current as? Activity
    // 外部拉起时暂存在 PendingOpen 的跳转码：读到就清空并跳过去。
    val pending by PendingOpen.target.collectAsState()
    // Restarts every time the target changes. Clearing it to null starts one more run that returns
    // at once. Because the value is cleared before navigating, a recomposition cannot open the
    // same link twice, but setting the same link again later opens it again.
    LaunchedEffect(pending) {
        val link = pending ?: return@LaunchedEffect
        PendingOpen.target.value = null
        val act = activity ?: return@LaunchedEffect
        openLink(nav, act, link)
    }
    // destination.route is the route pattern, not the filled-in path. For example, a course page
    // reports "course/{id}" and the login page reports "login?quick={quick}", which matters for
    // the comparisons further down.
    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    val user by Api.me.collectAsState()
    val badgesState = Api.badges.collectAsState()
    val ctx = LocalContext.current
    // The whole State object is kept so it can be handed to AppNavPwButton, while the delegated
    // showPw below reads and writes the same value locally.
    val showPwState = remember { mutableStateOf(false) }
    var showPw by showPwState
    // Both effects below are keyed on this id, so they restart on login, logout or an account
    // switch. checked is remembered per id, so Beta.refresh runs at most once for each user id.
    val btn = user?.id
    var checked by remember(btn) { mutableStateOf(false) }
    // 红点角标、通知权限都只对已登录有意义：未登录不轮询、不弹系统权限框。
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Asks for notification permission at most once per install, and only on API 33 or higher,
    // where it is a runtime permission, and only while a user is present. The askedPerm flag is
    // written before launching, so dismissing the system dialog never leads to a second request.
    LaunchedEffect(btn) {
        val sp = ctx.getSharedPreferences("msgcheck", Context.MODE_PRIVATE)
        if (user != null && Build.VERSION.SDK_INT >= 33 && !sp.getBoolean("askedPerm", false)) {
            sp.edit().putBoolean("askedPerm", true).apply()
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    // 每 15 秒：刷新角标、自动加群检查、测试版状态（只查一次）、是否提示设置登录密码。
    LaunchedEffect(btn) {
        // Ends only when user turns null or the effect is cancelled by a change of btn or by
        // leaving composition. Each call is wrapped on its own, so one failing step does not skip
        // the others in that round.
        while (true) {
            if (user == null) return@LaunchedEffect
            try { Api.refreshBadges() } catch (_: Throwable) {}
            try { AutoJoin.check(ctx) } catch (_: Throwable) {}
            if (!checked) { checked = true; try { Beta.refresh() } catch (_: Throwable) {} }
            // Never fires on the welcome route. PwPrompt.shown is recorded before the dialog flag
            // is set.
            if (PwPrompt.shouldAsk(ctx) && nav.currentBackStackEntry?.destination?.route != "welcome") { PwPrompt.shown(ctx); showPw = true }
            delay(15000)
        }
    }
    // 被服务器封禁时弹个提示。
    val banned = Api.bannedMessage.collectAsState().value
    // Both confirming and dismissing clear Api.bannedMessage, which removes the dialog. The
    // message text is shown as received.
    if (banned != null) {
        AlertDialog(
            onDismissRequest = { Api.bannedMessage.value = null },
            confirmButton = { TextButton(onClick = { Api.bannedMessage.value = null }) { Text("好的") } },
            title = { Text(L("账号受限", "Account restricted")) },
            text = { Text(banned) }
        )
    }
    // 提示设置登录密码，可跳过。
    if (showPw) {
        // Tapping outside and Later only hide the dialog. Whether it comes back is decided by
        // PwPrompt.shouldAsk in the loop above.
        AlertDialog(
            onDismissRequest = { showPw = false },
            confirmButton = { AppNavPwButton(nav, showPwState)() },
            dismissButton = { TextButton(onClick = { showPw = false }) { Text(L("以后再说", "Later")) } },
            title = { Text(L("设置登录密码", "Set a login password")) },
            text = { Text(L("为账号设置一个登录密码。", "Set a login password for your account.")) }
        )
    }
    val liveState = TrackingState.live.collectAsState()
    // Keyed on Unit, so watching starts once for AppNav's lifetime. The last expression must be
    // the DisposableEffectResult, and GnssDisposer(ctx) is what runs when AppNav leaves
    // composition.
    DisposableEffect(Unit) {
        // 监测常驻（不止录制时）。
        GnssMonitor.watch(ctx)
        GnssDisposer(ctx)
    }
    // Later children of this Box are drawn on top, so the satellite chip and both overlay hosts
    // sit above every page and the bar.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // With zero content insets the Scaffold adds no system-bar padding of its own. The padding it
    // passes on covers its slots, and consumeWindowInsets marks that padding as used for the
    // pages.
    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        bottomBar = { AppNavTabBar(route, nav, badgesState, liveState)() }
    ) { padding ->
        val startRoute = remember {
            if (Welcome.needed(activity ?: nav.context)) "welcome" else "home"
        }
        // Routes with {x} in the path need that segment. Query-style arguments with defaults may
        // be left off, so "login" alone resolves to quick=false.
        NavHost(nav, startRoute, modifier = Modifier.padding(padding).consumeWindowInsets(padding)) {
            composable("home") { AppNavHomeScreen(nav)(this, it) }
            composable("tracks") { TracksRoute(nav)(this, it) }
            composable("resorts") { ResortDetailRoute(nav)(this, it) }
            composable("record") { RecordComposable(nav)(this, it) }
            composable("settings") { SettingsComposable(nav)(this, it) }
            composable("offline_packs") { OfflinePacksComposable(nav)(this, it) }
            composable("record_diag") { RecordDiagRoute(nav)(this, it) }
            composable("satellite") { SatelliteRoute(nav)(this, it) }
            composable("poi_mark") { PoiAnnotateRoute(nav)(this, it) }
            composable("roadbook") { AppNavRoadbookScreen(nav)(this, it) }
            composable("help") { AppNavHelpScreen(nav)(this, it) }
            composable("room") { AppNavChannelRoomScreen(nav)(this, it) }
            composable("group") { AppNavChannelListScreen(nav)(this, it) }
            composable(
                "login?quick={quick}",
                arguments = listOf(navArgument("quick") {
            type = NavType.BoolType
            defaultValue = false
        })
            ) { AppNavLoginScreen(nav)(this, it) }
            composable("welcome") { WelcomeScreen(nav) }
            composable("profile") { AppNavMeScreen(nav)(this, it) }
            composable("friends") { AppNavFriendsScreen(nav)(this, it) }
            composable("messages") { AppNavMessagesScreen(nav)(this, it) }
            composable("addFriend") { AddFriendRoute(nav)(this, it) }
            composable("honors") { HonorWallRoute(nav)(this, it) }
            composable("beta") { BetaRoute(nav)(this, it) }
            composable("referral") { ReferralRoute(nav)(this, it) }
            composable("scan") { ScanRoute(nav)(this, it) }
            composable("myqr") { MyQrRoute(nav)(this, it) }
            composable("blocks") { BlockListRoute(nav)(this, it) }
            composable("coach") { CoachRoute(nav)(this, it) }
            // No type is declared, so id arrives as a string argument.
            composable("course/{id}") { CourseRoute(nav)(this, it) }
            composable("courseSummary/{id}") { CourseSummaryEditRoute(nav)(this, it) }
            composable("courseRecords") { CourseRecordsRoute(nav)(this, it) }
            // Both arguments default to "", so a bare "coachBooking" is a valid destination.
            composable(
                "coachBooking?id={id}&date={date}",
                arguments = listOf(
                    navArgument("id") { type = NavType.StringType; defaultValue = "" },
                    navArgument("date") { type = NavType.StringType; defaultValue = "" },
                )
            ) { BookingEditComposable(nav)(this, it) }
            composable("groupqr/{id}") { GroupQrComposable(nav)(this, it) }
            // epochDay is declared LongType, so the path segment is read as a Long for this
            // screen.
            composable("diary/{epochDay}", arguments = listOf(navArgument("epochDay") { type = NavType.LongType })) { DiaryComposable(nav)(this, it) }
            composable("user/{id}") { UserProfileComposable(nav)(this, it) }
            composable("chat/{id}") { ChatComposable(nav)(this, it) }
            composable("review?stars={stars}", arguments = listOf(navArgument("stars") { type = NavType.IntType; defaultValue = 0 })) { ReviewComposable(nav)(this, it) }
            composable("day/{epochDay}", arguments = listOf(navArgument("epochDay") { type = NavType.LongType })) { DayDetailComposable(nav)(this, it) }
            composable("weather/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { WeatherComposable(nav)(this, it) }
            composable("transport/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { TransportComposable(nav)(this, it) }
            // Falls back to 0L if the arguments bundle is missing.
            composable("resort/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                ResortEditScreen(nav, it.arguments?.getLong("id") ?: 0L)
            }
            // A missing path gives "" and a missing resortId gives 0L, matching the declared
            // defaults.
            composable(
                "import?path={path}&resortId={resortId}",
                arguments = listOf(
                    navArgument("path") { type = NavType.StringType; defaultValue = "" },
                    navArgument("resortId") { type = NavType.LongType; defaultValue = 0L },
                )
            ) { ImportMapScreen(nav, it.arguments?.getString("path").orEmpty(), it.arguments?.getLong("resortId") ?: 0L) }
            composable("georef/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) {
                GeorefEditorScreen(nav, it.arguments?.getLong("id") ?: 0L)
            }
        }
    }
    // 顶部搜星浮窗：除首页/登录/欢迎/卫星页外都显示，叠在页面之上。
    val baseRoute = route?.substringBefore('?')
    if (baseRoute != null && baseRoute != "welcome" && baseRoute != "login" && baseRoute != "satellite" && baseRoute != "home") {
        SatelliteChip(
            nav = nav, modifier = Modifier.align(Alignment.TopCenter).padding(top = 26.dp)
        )
    }
    // Placed last in the Box, so both hosts are drawn above the Scaffold and the chip.
    FullScreenOverlayHost()
    QrWelcomeHost(nav)
}
}

/**
 * badge is a count, but only whether it is above zero is drawn.
 */
private data class Tab(val route: String, val label: String, val icon: ImageVector, val badge: Int)

// 自绘底栏：四个标签 + 中间录制按钮。
@Composable
internal fun GlowBar(
    currentRoute: String?,
    badges: Badges,
    recording: Boolean,
    dark: Boolean,
    nav: NavController,
    onRecord: () -> Unit
) {
    /**
     * Order matters, because the row below picks tabs by index 0 to 3. Only the friends tab
     * carries a count, taken from badges.requests.
     */
    val tabs = listOf(
        Tab("tracks", L("雪迹", "Tracks"), Icons.Filled.AcUnit, 0),
        Tab("home", L("雪场", "Resorts"), Icons.Filled.Terrain, 0),
        Tab("friends", L("朋友", "Friends"), Icons.Filled.People, badges.requests),
        Tab("profile", L("我", "Me"), Icons.Filled.Person, 0),
    )
    val bg = if (dark) Color(0xFF06090F) else MaterialTheme.colorScheme.surface
    val barFill = if (dark) Color(0xF2101622) else MaterialTheme.colorScheme.surfaceVariant
    val brand = if (dark) Color(0xFF9FD0FF) else MaterialTheme.colorScheme.primary
    val inactive = if (dark) Color(0x80FFFFFF.toInt()) else MaterialTheme.colorScheme.onSurfaceVariant

    Column(
        Modifier
            .fillMaxWidth()
            .background(bg)
            .navigationBarsPadding()
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // light 模式顶部细线
        if (!dark) Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x14000000)))
        // 4 个标签 + 中央录制按钮
        Row(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(30.dp))
                .background(barFill)
                .border(1.dp, Color(0x1AFFFFFF), RoundedCornerShape(30.dp)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Record sits between the second and third tabs. Its halo shows only on the exact
            // "record" route. Selection is an exact route match, which works because every tab
            // route is plain.
            BarItem(tabs[0], currentRoute == tabs[0].route, brand, inactive, nav)
            BarItem(tabs[1], currentRoute == tabs[1].route, brand, inactive, nav)
            RecordButton(recording, currentRoute == "record", onRecord)
            BarItem(tabs[2], currentRoute == tabs[2].route, brand, inactive, nav)
            BarItem(tabs[3], currentRoute == tabs[3].route, brand, inactive, nav)
        }
    }
}

/**
 * Each item takes weight 1f, so four items plus the record button split the row into five equal
 * slots. Tapping the selected tab does nothing. Home pops back to the existing "home" entry,
 * keeping it, instead of pushing a new one, and other tabs go through navigateTab.
 */
@Composable
private fun RowScope.BarItem(
    tab: Tab, selected: Boolean, brand: Color, inactive: Color, nav: NavController
) {
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable {
                if (!selected) {
                    if (tab.route == "home") nav.popBackStack("home", false) else nav.navigateTab(tab.route)
                }
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val col = if (selected) brand else inactive
        // 图标 + 红点角标
        Box {
            Icon(
                tab.icon, contentDescription = tab.label,
                modifier = Modifier.size(21.dp), tint = col
            )
            // Only a dot is drawn, so a badge of 1 and a badge of 20 look the same.
            if (tab.badge > 0) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 3.dp, y = (-2).dp)
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(Color(0xFFFF4D4D))
                )
            }
        }
        Text(
            tab.label,
            modifier = Modifier.padding(top = 2.dp),
            color = if (selected) brand else inactive,   // tab label 跟 icon 同色
            fontSize = 9.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1
        )
    }
}

// 中央录制按钮：录制中红色渐变，就绪蓝色渐变。
@Composable
private fun RowScope.RecordButton(
    recording: Boolean, active: Boolean, onClick: () -> Unit
) {
    // Shares the row as an equal-weight slot. The children are centered and stacked, so the 54dp
    // halo shows as a ring around the 46dp circle.
    Box(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // 当前在录制页时加一圈光晕
        if (active) {
            Box(
                Modifier
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(Color(0x248FB8FF))
            )
        }
        Box(
            Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(
                    Brush.linearGradient(
                        if (recording) listOf(Color(0xFFE5484D), Color(0xFFFF7A7A))
                        else listOf(Color(0xFF2E6BFF), Color(0xFF6EA0FF))
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // 录制中 = 圆角方块（停止图标）/ 就绪 = 白点（开始图标）
            Box(
                Modifier
                    .size(if (recording) 13.dp else 14.dp)
                    .clip(if (recording) RoundedCornerShape(2.dp) else CircleShape)
                    .background(Color.White)
            )
        }
    }
}

/// 应用内打开一个链接或跳转码：按内容跳到对应页面，二维码交给 QrIntake；网页链接和未知码不处理。
fun openLink(nav: NavController, ctx: Context, link: String) {
    // Trimming lets, for example, " beta\n" match "beta". Branches are tested in order, so a
    // string caught by an earlier branch never reaches QrIntake.
    val l = link.trim()
    when {
        l == "group" -> nav.navigate("group")
        l == "beta" || l.startsWith("snowprint://beta") -> nav.navigate("beta")
        l == "honors" || l.startsWith("snowprint://honors") -> nav.navigate("honors")
        l == "referral" || l.startsWith("snowprint://referral") -> nav.navigate("referral")
        l == "coach" || l.startsWith("snowprint://coach") -> nav.navigate("coach")
        l.startsWith("snowprint://course/") -> nav.navigate("course/" + l.removePrefix("snowprint://course/").substringBefore('?'))
        // messages and friends go through navigateTab, the same helper the bar uses, while the
        // other targets are plain navigate calls.
        l == "messages" -> nav.navigateTab("messages")
        l == "friends" -> nav.navigateTab("friends")
        // For example, "chat:abc" becomes Routes.chat("abc"), with everything after the colon
        // passed through unchanged.
        l.startsWith("chat:") -> nav.navigate(Routes.chat(l.removePrefix("chat:")))
        // parse is non-null asserted, so any string isOurs accepts must also parse, or this
        // throws.
        QrIntake.isOurs(l) -> { QrIntake.offer(ctx, QrIntake.parse(l)!!) }
        // Web links and anything unmatched do nothing.
        l.startsWith("http://") || l.startsWith("https://") -> {}
    }
}
