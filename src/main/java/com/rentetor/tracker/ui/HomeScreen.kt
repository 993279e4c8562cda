package com.rentetor.tracker.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.rentetor.tracker.Routes
import com.rentetor.tracker.SkiApp
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.CourseRecord
import com.rentetor.tracker.account.LiveGroup
import com.rentetor.tracker.globe.GlobeDot
import com.rentetor.tracker.globe.GlobeView
import com.rentetor.tracker.group.GroupState
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.Days
import kotlinx.coroutines.launch

/** The Resorts tab: the globe, the cover strip over it, and the sheet with the group, promo cards and the ski log. */
@Composable
fun HomeScreen(nav: NavController) {
    val ctx = LocalContext.current
    val covers = ResortCovers.list.collectAsState()
    val resorts = remember { SkiApp.db.resorts().observeAll() }.collectAsState(emptyList())
    val sessions by remember { SkiApp.db.sessions().observeAll() }.collectAsState(emptyList())
    val ads by Ads.cards.collectAsState()
    val groupState = GroupState.ui.collectAsState()
    val meState = Api.me.collectAsState()
    val askEndCourse = remember { mutableStateOf<String?>(null) }
    val ending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val center by ResortFocus.center.collectAsState()
    var current by remember { mutableIntStateOf(0) }
    var expanded by remember { mutableStateOf(false) }
    val handle = remember { GlobeHandle() }
    val badges by Api.badges.collectAsState()
    val courseCards = remember { mutableStateOf(emptyList<CourseRecord>()) }
    val courseGroupIds = remember { mutableStateOf(emptyList<String>()) }
    val joinTo = remember { mutableStateOf(Routes.ROOM) }
    val joiner = rememberGroupJoiner(onJoined = { nav.navigate(joinTo.value) })
    val joinGroup: (LiveGroup, Boolean) -> Unit = remember {
        { lg, course -> joinTo.value = if (course) "course/${lg.course}" else Routes.ROOM; joiner(lg.code, lg.name) }
    }
    LaunchedEffect(meState.value?.id) {
        if (meState.value == null) return@LaunchedEffect
        runCatching { courseCards.value = homeCourseCards(ctx, Api.courseRecords()) }
        runCatching { courseGroupIds.value = Api.groups().filter { it.course.isNotBlank() }.map { it.id } }
    }
    LaunchedEffect(Unit) {
        runCatching { ResortCovers.refresh(ctx) }
        runCatching { Ads.refresh(ctx) }
    }
    val pool = remember(resorts.value, covers.value) { CoverFeed.pool(resorts.value, covers.value, null, null) }
    val cards = remember(pool, center) {
        val c = center ?: pool.firstOrNull()
        if (c == null) emptyList() else CoverFeed.cluster(c, pool)
    }
    val days = remember(sessions) {
        sessions.groupBy { Days.of(it.startTime) }.map { (d, l) -> DayAgg(d, l) }.sortedByDescending { it.date }
    }
    // A first ski day on record is worth a login password: arm the prompt AppNav shows.
    LaunchedEffect(days.isNotEmpty()) { if (days.isNotEmpty()) PwPrompt.trigger(ctx) }
    val visitedIds = remember(sessions) { sessions.mapNotNull { it.resortId }.toSet() }
    val dots = remember(pool, visitedIds) {
        pool.map { GlobeDot(it.key, it.lat, it.lon, if (it.resortId in visitedIds) GlobeDot.VISITED else GlobeDot.RESORT) }
    }
    val h = LocalConfiguration.current.screenHeightDp.dp

    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        AndroidView(factory = { c -> GlobeView(c).also { v ->
            handle.attach(v)
        } }, modifier = Modifier.fillMaxWidth().height(h * 0.5f), update = { v ->
            v.setDots(dots)
            v.onDotTap = { id -> pool.indexOfFirst { it.key == id }.takeIf { it >= 0 }?.let { ResortFocus.center.value = pool[it] } }
        })
        GlobeFlagOverlay(handle, buildCountryFlags(resorts.value), Modifier.fillMaxWidth().height(h * 0.5f))
        CoverStrip(cards, current, onSelect = { i ->
            current = i
            cards.getOrNull(i)?.let { handle.flyTo(it.lat, it.lon); handle.select(it.key) }
        }, onOpen = { c ->
            ResortFocus.center.value = c
            nav.navigate(Routes.RESORTS)
        }, Modifier.padding(horizontal = 14.dp))
        HomeSheet(
            peekHeight = h * 0.45f, height = h * 0.9f,
            title = L("雪场", "Resorts"), subtitle = cards.getOrNull(current)?.name ?: "",
            days = days.size, verticalMeters = sessions.sumOf { it.runVertical },
            onHonors = { nav.navigate(Routes.HONORS) },
            expanded = expanded, onExpandedChange = { expanded = it },
            modifier = Modifier.align(Alignment.BottomCenter),
        ) {
            if (groupState.value.active) item { HomeScreenItemContent(groupState, nav, meState, askEndCourse)(this) }
            val live = badges.live.filter { it.code != groupState.value.room }
            items(live.size) { i -> LiveGroupItemContent(live, joinGroup, courseGroupIds)(this, i) }
            items(courseCards.value.size) { i -> CoachCourseItemContent(courseCards.value, nav, ctx, courseCards)(this, i) }
            items(ads.size) { i -> with(AdCardItem(ads)) { Content(i) } }
            item { HomeSkiLogHeader(days.size) }
            items(days.size) { i -> DayRowItemContent(days, nav, resorts)(this, i) }
        }
    }
    askEndCourse.value?.let { cid ->
        AlertDialog(onDismissRequest = { askEndCourse.value = null },
            title = { Text(L("结束课程？", "End the lesson?")) },
            confirmButton = { TextButton(enabled = !ending.value, onClick = { ending.value = true; scope.launch { endCourseAndNavigate(cid, ctx, nav, ending, askEndCourse) } }) { Text(L("结束并生成总结", "End & generate summary")) } },
            dismissButton = { TextButton(onClick = { askEndCourse.value = null }) { Text(L("再等等", "Not yet")) } })
    }
}

/** The live group card's body: the room, who is in it, and the course tag. */
@Composable
internal fun homeSheetContent(hasCourse: Boolean, groupState: State<GroupUi>) {
    val g = groupState.value
    Column {
        Text((g.group?.name ?: g.room ?: L("对讲", "Channel")) + if (hasCourse) L(" · 课程进行中", " · course running") else "",
            color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(L("${g.members.size} 人在线", "${g.members.size} online") + (g.message?.let { " · $it" } ?: ""),
            color = Color(0x99FFFFFF), fontSize = 12.sp)
    }
}

/** A friend's live group: its name, who is online, and whether it is a lesson. */
@Composable
internal fun LiveGroupContent(course: Boolean, lg: LiveGroup) {
    Column {
        Text(lg.name + if (course) L(" · 课程", " · lesson") else "", color = Color.White, fontWeight = FontWeight.SemiBold)
        Text(L("${lg.online} 人在线 · 点击加入", "${lg.online} online · tap to join"), color = Color(0x99FFFFFF), fontSize = 12.sp)
    }
}

internal fun JoinGroupAction(joinGroup: (LiveGroup, Boolean) -> Unit, lg: LiveGroup): () -> Unit = { joinGroup(lg, lg.course.isNotBlank()) }

internal fun DayDetailAction(nav: NavController, d: DayAgg): () -> Unit = { nav.navigate(Routes.day(d.date.toEpochDay())) }

/** A promo card: picture, tag, title and text; a tap counts the click and opens its link. */
@Composable
internal fun AdCardView(card: AdCard) {
    val ctx = LocalContext.current
    SheetCard(onClick = {
        Ads.clicked(card)
        card.url?.let { u -> runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
    }) {
        Column {
            card.image?.let { NetImage(it, ContentScale.Crop, Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp))) }
            if (card.tag.isNotBlank()) Text(card.tag, color = Color(0x99FFFFFF), fontSize = 10.sp)
            Text(card.title, color = Color.White, fontWeight = FontWeight.SemiBold)
            if (card.text.isNotBlank()) Text(card.text, color = Color(0xCCFFFFFF), fontSize = 12.sp)
        }
    }
}

/** The sheet offset a drag has reached, in px. */
internal fun homeSheetDragPx(dragPx: androidx.compose.runtime.MutableState<Float>): Float = dragPx.value
