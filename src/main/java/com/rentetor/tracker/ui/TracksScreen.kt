/*
 * Builds the footprint screen: a header with three totals, then a list of visited places and a
 * delete confirmation dialog. Each new value of reloadTick restarts a load on the IO dispatcher
 * that fills the totals and the list. While the list state is null a loading text shows, and an
 * empty list shows an empty state instead. The list rows receive confirmDelete, and any non-null
 * value there opens the dialog, whose confirm button hands that entry's session ids to
 * deleteSessions together with reloadTick. Thumb and the two time helpers below serve the rows.
 */
package com.rentetor.tracker.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.rentetor.tracker.account.AvatarCache
import com.rentetor.tracker.util.Fmt
import com.rentetor.tracker.util.L
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val TracksBg = Color(0xFF0A0E14)
internal val TracksCard = Color(0xFF141B24)
internal val Beam = Color(0xFFF2C87A)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TracksScreen(nav: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means still loading, and each reload sets it back to null so the loading text returns.
    val visited = remember { mutableStateOf<List<Visited>?>(null) }
    val totalDays = remember { mutableIntStateOf(0) }
    val totalVertical = remember { mutableStateOf(0.0) }
    val totalRuns = remember { mutableIntStateOf(0) }
    val reloadTick = remember { mutableIntStateOf(0) }
    val confirmDelete = remember { mutableStateOf<Visited?>(null) }

    LaunchedEffect(reloadTick.intValue) {
        visited.value = null
        // The loader writes into this fresh holder, so visited stays null for the whole load and
        // then changes exactly once, with the finished list.
        val items = mutableStateOf<List<Visited>>(emptyList())
        // The loader runs on the IO dispatcher and writes the three totals straight into the
        // remembered states the header reads.
        withContext(Dispatchers.IO) { TracksScreenLoader(context, totalDays, totalVertical, totalRuns, items) }
        visited.value = items.value
    }

    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF0D1420), TracksBg, Color(0xFF05080C))))
            .statusBarsPadding(),
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
            Text(L("脚印", "FOOTPRINT"), color = Beam.copy(alpha = 0.85f), fontSize = 10.sp, letterSpacing = 3.sp)
            Text(L("点亮你走过的地方", "Light up where you've been"), Modifier.padding(top = 4.dp), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(L("只算你自己滑过的雪场", "Only the resorts you actually skied"), Modifier.padding(top = 4.dp), color = Color(0x66FFFFFF), fontSize = 12.sp)
            Row(Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.Bottom) {
                Stat(totalDays.intValue.toString(), L("天", "days"))
                Box(Modifier.padding(horizontal = 16.dp).width(1.dp).height(28.dp).background(Color(0x1AFFFFFF)))
                Stat(Fmt.m(totalVertical.value), L("累计落差", "vertical"))
                Box(Modifier.padding(horizontal = 16.dp).width(1.dp).height(28.dp).background(Color(0x1AFFFFFF)))
                Stat(totalRuns.intValue.toString(), L("趟", "runs"))
            }
        }
        // Returning from the Column lambda skips the rest of the content, so neither the empty
        // state nor the list is composed while loading.
        val list = visited.value ?: run {
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(L("读取中…", "Loading…"), color = Color(0x66FFFFFF), fontSize = 13.sp)
            }
            return@Column
        }
        if (list.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(260.dp), Alignment.TopStart) {
                EmptyState(
                    "❄", L("还没有脚印", "No footprints yet"),
                    L("去记录一次滑雪，这里就会点亮一个雪场", "Record a session and a resort lights up here"))
            }
            return@Column
        }
        // The swipe hint appears only when there are at least two entries.
        if (list.size > 1) {
            Text(L("左滑可以删除这一条", "Swipe left to delete"),
                Modifier.padding(start = 20.dp, bottom = 6.dp), color = Color(0x44FFFFFF),
                fontSize = 11.sp)
        }
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Entries with no resortId all fall back to the key -1L.
            items(list.size, TracksItemKey({ it.resortId ?: -1L }, list),
                TracksItemContentType(TracksItemsDefaultContentType, list)) { TracksScreenItemContent(list, confirmDelete, nav)(this, it) }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // The dialog exists only while confirmDelete holds an entry, so setting it to null from any
    // button or a dismiss closes it.
    confirmDelete.value?.let { v ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val ids = v.sessionIds
                    confirmDelete.value = null
                    scope.launch { deleteSessions(ids, reloadTick) }
                }) {
                    Text(L("删除", "Delete"))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = null }) {
                    Text(L("取消", "Cancel"))
                }
            },
            title = {
                Text(L("删除「${v.name}」的 ${v.sessions} 条记录？", "Delete ${v.sessions} record(s) of “${v.name}”?"))
            },
            text = {
                Text(L("删除后无法恢复", "This can't be undone"))
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SwipeToDelete(label: String, onSwipe: () -> Unit, content: @Composable () -> Unit) {
    // Returning false rejects every target value, so the box never settles in a dismissed state; a
    // left swipe (EndToStart) calls onSwipe and nothing else happens.
    val dismiss = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            // A swipe only asks for confirmation; the row itself springs back.
            if (value == SwipeToDismissBoxValue.EndToStart) onSwipe()
            false
        },
    )
    // Only right-to-left swipes are enabled, and the red background puts the label at the end
    // edge, the side that is uncovered as the row moves left.
    SwipeToDismissBox(
        state = dismiss,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(18.dp)).background(Color(0xFFE5484D)),
                Alignment.CenterEnd) {
                Text(label, Modifier.padding(horizontal = 20.dp), color = Color.White, fontWeight = FontWeight.SemiBold)
            }
        },
    ) { content() }
}

@Composable
internal fun SwipeContent(nav: NavController, v: Visited) = VisitedCard(nav, v)

internal fun VisitedOpenAction(nav: NavController, v: Visited): () -> Unit = NavigateToDay(nav, v)

@Composable
internal fun Thumb(url: String?, seed: String, size: Dp) {
    // Keyed on url, so a new url discards the old bitmap and starts again from whatever
    // AvatarCache.cached returns for it.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(AvatarCache.cached(url)) }
    // Loads only when there was no cached bitmap and there is a url; with a null url the scenery
    // is drawn every time.
    LaunchedEffect(url) { if (bmp == null && url != null) bmp = AvatarCache.load(url) }
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF16202F)),
        Alignment.TopStart,
    ) {
        // Copied to a local so the null check holds for the delegated property when it is passed
        // to Image.
        val br = bmp
        if (br != null) {
            Image(
                bitmap = br.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Until a bitmap is set, a scenery drawn from seed fills the rounded box.
            Canvas(Modifier.fillMaxSize()) { drawScenery(seed) }
        }
    }
}


@Composable
private fun Stat(value: String, label: String) {
    // Draws the value in large bold white above the small dim label.
    Column {
        Text(value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = Color(0x66FFFFFF), fontSize = 11.sp)
    }
}

private fun withContextAsync(block: suspend () -> Unit) {
    kotlinx.coroutines.GlobalScope.launch(Dispatchers.IO) { block() }
}

/**
 * Gives the local calendar day as a count of days from the epoch. For example, 0 ms gives day 0 in
 * UTC or any zone ahead of it, but -1 in a zone behind UTC, because the local date there is still
 * the day before.
 */
internal fun epochDayOf(ms: Long): Long =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()

/**
 * Labels a timestamp by its local date: 今天 (today), 昨天 (yesterday), or otherwise the month number,
 * 月, the day number and 日, with no year.
 */
internal fun timeText(ms: Long): String {
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    // LocalDate.now() uses the same system default zone, so both sides of the comparison count
    // calendar days in one zone.
    val today = LocalDate.now()
    // when compares LocalDate values by equality, so any time of day on the matching date takes
    // the same branch.
    return when (day) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> "${day.monthValue}月${day.dayOfMonth}日"
    }
}
