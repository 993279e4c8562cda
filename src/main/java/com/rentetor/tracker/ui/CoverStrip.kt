/*
 * Renders a horizontally paged strip of cover cards and keeps the pager's page in step with a
 * selected index that the caller owns. CoverStrip scrolls the pager toward `current` whenever it
 * changes, and reports the page the user settles on back through onSelect, so caller and pager
 * converge on the same index. Each page is drawn by CoverCardView, which shows a cached or
 * asynchronously loaded bitmap, or a canvas fallback, under a gradient with the card's tag, name,
 * place, clock, optional distance and credit. Only the arrow button opens a card, through onOpen;
 * swiping only changes the selection.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.account.AvatarCache
import com.rentetor.tracker.util.L
import kotlin.math.abs

/**
 * 轻量封面轮播，接受预计算好的 [cards]。
 *
 * [onSelect] 在用户拖动时回传所选索引；[onOpen] 在有人点箭头时被触发。
 *
 *  - 2.6 : 1 的大卡片、24 的圆角、渐变遮罩。
 *  - 左下：名字 + 所在地 + 当地时间；标签贴在左上。
 *  - 箭头按钮位于右下。
 *  - 图片来源（credit）以低 alpha 小字显示在右上角。
 */
@Composable
fun CoverStrip(
    cards: List<CoverCard>,
    current: Int,
    onSelect: (Int) -> Unit,
    onOpen: (CoverCard) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before key and rememberPagerState means an empty list composes nothing, and no
    // pager state is created with a page count of zero.
    if (cards.isEmpty()) return

    // 首张卡片的 key 变化时重建 Pager 状态。
    key(cards.firstOrNull()?.key) {
        // The page-count lambda reads cards.size each time it is called, so a list that changes
        // length under the same first key keeps this state but reports the new count; initialPage
        // 0 is then corrected by the effect below.
        val pagerState = rememberPagerState(initialPage = 0) { cards.size }

        // 把 Pager 对齐到 current：相邻页用动画，跨多页直接跳转。
        LaunchedEffect(current, cards.size) {
            // An out-of-range index, such as -1 or cards.size, is ignored and the pager stays
            // where it is.
            if (current < 0 || current >= cards.size) return@LaunchedEffect
            if (pagerState.currentPage == current) return@LaunchedEffect
            // For example, going from page 2 to 3 gives delta 1 and animates; going from 0 to 4
            // gives delta 4 and jumps without sliding through the pages in between.
            val delta = abs(pagerState.currentPage - current)
            if (delta <= 1) pagerState.animateScrollToPage(current)
            else pagerState.scrollToPage(current)
        }
        // 用户在 Pager 内拖动时回传。
        val latestCurrent by rememberUpdatedState(current)
        // Reading settledPage means a fling across several pages reports only the page where it
        // stops. This effect is not restarted when current changes, so it compares against
        // latestCurrent instead of a captured value, which skips pages the caller has already
        // selected.
        LaunchedEffect(pagerState, cards.size) {
            snapshotFlow { pagerState.settledPage }.collect { page ->
                if (page != latestCurrent && page in cards.indices) onSelect(page)
            }
        }

        // The horizontal content padding lets neighbouring cards show at both edges. Highlighting
        // uses the caller's current, not the pager's own page.
        HorizontalPager(
            state = pagerState,
            modifier = modifier,
            contentPadding = PaddingValues(horizontal = 18.dp),
            pageSpacing = 10.dp,
        ) { page ->
            CoverCardView(
                card = cards[page],
                selected = page == current,
                onClick = { onOpen(cards[page]) },
            )
        }
    }
}

/**
 * Draws one card at a 2.6 aspect ratio; the border is brighter when selected.
 */
@Composable
private fun CoverCardView(card: CoverCard, selected: Boolean, onClick: () -> Unit) {
    // One shape is shared by clip and border so both follow the same corners.
    val shape = RoundedCornerShape(24.dp)
    // 先同步取缓存，未命中时再异步加载。
    var bmp by remember(card.image) { mutableStateOf(AvatarCache.cached(card.image)) }
    // Both the remembered state and this effect are keyed on card.image, so a new image resets the
    // bitmap and triggers at most one load; a cache hit or a null image skips loading.
    LaunchedEffect(card.image) {
        if (bmp == null && card.image != null) bmp = AvatarCache.load(card.image)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(2.6f)
            .clip(shape)
            .background(Color(0xFF131A28))
            .border(1.dp, Color.White.copy(alpha = if (selected) 0.22f else 0.08f), shape),
    ) {
        // A local copy allows the smart cast, and the same value decides both the image branch and
        // whether the credit is shown.
        val userBmp = bmp
        if (userBmp != null) {
            Image(
                bitmap = userBmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Without a bitmap, the background is painted from the card's name instead.
            Canvas(Modifier.fillMaxSize()) { drawScenery(card.name) }
        }
        // —— 渐变遮罩，使文字保持可读 ——
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color(0x55000000),
                    0.45f to Color(0x22000000),
                    1f to Color(0xE6080D16)
                )
            )
        )
        // Shown only for a non-null tag: the outer padding places the pill, then clip, background
        // and border shape it, and the inner padding sets the text inset.
        card.tag?.let { tag ->
            Text(tag,
                 modifier = Modifier.align(Alignment.TopStart).padding(12.dp)
                     .clip(RoundedCornerShape(50))
                     .background(Color(0x66000000))
                     .border(1.dp, Color(0xFFE9DCC0).copy(alpha = 0.35f), RoundedCornerShape(50))
                     .padding(horizontal = 9.dp, vertical = 3.dp),
                 color = Color(0xFFE9DCC0), fontSize = 10.sp, fontWeight = FontWeight.Medium)
        }
        // —— 左下：名字 + 地点/时间 ——
        // 右侧留出 60dp，避开箭头按钮。
        Column(
            modifier = Modifier.align(Alignment.BottomStart)
                .padding(start = 16.dp, end = 60.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The name is kept to one ellipsized line so a long name cannot push the row below it;
            // the 60dp end padding bounds its width.
            Text(card.name, color = Color.White,
                 fontSize = 21.sp, fontWeight = FontWeight.Bold,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
            // alpha 区分文字（0.78）与分隔点（0.5）。
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The place is limited to one line but has no ellipsis, unlike the name.
                Text(card.place, color = Color.White.copy(alpha = 0.78f),
                     fontSize = 11.5.sp, maxLines = 1)
                Text("·", color = Color.White.copy(alpha = 0.5f),
                     fontSize = 11.5.sp)
                Text("${L("当地 ", "Local ")}${card.localClock()}",
                     color = Color.White.copy(alpha = 0.78f),
                     fontSize = 11.5.sp)
                // 有距离文字时才显示。
                card.distanceText()?.let { dist ->
                    Text("·", color = Color.White.copy(alpha = 0.5f),
                         fontSize = 11.5.sp)
                    Text(dist, color = Color.White.copy(alpha = 0.78f),
                         fontSize = 11.5.sp)
                }
            }
        }
        // —— 箭头按钮（右下） ——
        Box(
            modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
                .size(32.dp)
                .clip(CircleShape)
                .background(Color(0x73000000))
                .border(1.dp, Color.White.copy(alpha = 0.22f), CircleShape)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The click target is the 32dp circle around the icon; the description labels the
            // button for accessibility.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = L("打开雪场", "Open resort"),
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }
        // —— 图片来源（credit） ——
        // 只有 bitmap 实际加载成功时（即有可见图片）才显示。
        if (userBmp != null) {
            // A blank credit is hidden just like a null one.
            card.credit?.let {
                if (it.isNotBlank()) {
                    Text(it,
                         modifier = Modifier.align(Alignment.TopEnd).padding(10.dp),
                         color = Color.White.copy(alpha = 0.45f), fontSize = 8.sp)
                }
            }
        }
    }
}
