/*
 * Draws the horizontal channel strip, the vertical channel list entry and a strip-with-shadow
 * wrapper in Jetpack Compose, all built on the same Group data. channelColor and channelInitial
 * turn a channel's code and name into a fixed avatar color and a one-character label, so a channel
 * looks the same in every view. ChannelRow and ChannelListRow mark the selected channel by
 * comparing each Group's code with selectedCode, and they report taps only through the callbacks
 * they are given. They hold no state of their own apart from the strip's scroll position.
 * ChannelRowBar just places a compact ChannelRow on a colored band and adds a shadow under it.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rentetor.tracker.account.Group
import com.rentetor.tracker.util.L

// ---------- 频道颜色 / 首字 ----------
/**
 * 给频道一个稳定的头像色（按 code 哈希，6 色轮换），保证每个频道头像色固定不变。
 */
fun channelColor(code: String): Color {
    // The palette is rebuilt on every call, and its order fixes which color each code maps to, so
    // reordering or resizing it recolors existing channels.
    val palette = listOf(
        Color(0xFF3DDC84),  // 绿
        Color(0xFF5B4BA8),  // 紫
        Color(0xFF1E78A8),  // 蓝
        Color(0xFFFFB37A),  // 橙
        Color(0xFF6B7A31),  // 橄榄
        Color(0xFFA83E4F),  // 红
    )
    // The guard is needed because abs(Int.MIN_VALUE) overflows back to Int.MIN_VALUE, which would
    // give a negative index and crash. For example, "a".hashCode() is 97, and 97 % 6 = 1 picks the
    // purple entry.
    val idx = (if (code.hashCode() == Int.MIN_VALUE) 0 else kotlin.math.abs(code.hashCode()))
    // The result depends only on the code string, so renaming a channel keeps its color but
    // changing its code can change it.
    return palette[idx % palette.size]
}

/** 频道头像首字（让频道像好友一样长出统一首字头像）。 */
fun channelInitial(name: String): String = name.trim().take(1).ifBlank { "群" }

// 卡片底色 + 选中高亮色
private val TileCream = Color(0xFF151E2B)
/**
 * Background of the selected tile. The unselected tile uses TileCream, which ChannelListRow also
 * reuses as its avatar backing card.
 */
private val TileCreamSel = Color(0xFFF6EEDB)

// ---------- 频道行 ----------
/**
 * 频道行：每个频道一张圆角卡片（彩色首字头像 + 在线点 + 名称标签），末尾虚线"新频道"卡片。
 * 选中频道卡片加粗描边。点卡片回调 onPick，点"新频道"回调 onCreate。
 * @param compact true=56dp；false=64dp。
 */
@Composable
fun ChannelRow(
    channels: List<Group>,
    selectedCode: String?,
    onCreate: () -> Unit,
    onPick: (Group) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // One size drives the tile's width and height and the width of its label column, so every card
    // in the strip is square and evenly spaced.
    val cell = if (compact) 56.dp else 64.dp
    // The row scrolls instead of wrapping, so any number of channels fits. The 12dp padding sits
    // inside the scroll area and moves with the content.
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Channels are drawn in list order. A duplicate code would be drawn twice, and both copies
        // would show as selected.
        for (g in channels) {
            // A null selectedCode matches no channel, so nothing is highlighted.
            val sel = g.code == selectedCode
            // The click target is the whole column, so tapping the name label also picks the
            // channel.
            Column(
                Modifier.width(cell).clickable { onPick(g) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 卡片底 + 彩色首字头像 + 在线点
                Box(
                    Modifier
                        .size(cell)
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (sel) TileCreamSel else TileCream)
                        .then(
                            if (sel) Modifier.border(2.dp, Color(0xFFB3202A), RoundedCornerShape(14.dp))
                            else Modifier.border(1.dp, Color(0x22000000), RoundedCornerShape(14.dp))
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // 彩色首字头像（频道没有图像，用按 code 定色的首字）
                    Box(
                        Modifier
                            .size(if (compact) 34.dp else 38.dp)
                            .clip(CircleShape)
                            .background(channelColor(g.code)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // channelInitial never returns an empty string, so the circle always shows
                        // a character.
                        Text(
                            channelInitial(g.name),
                            color = Color.White,
                            fontSize = (if (compact) 15 else 17).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // 在线点：有成员在线即标
                    if (g.online > 0) {
                        // Drawn after the avatar circle, so it sits on top of it. The dot is
                        // pulled 5dp in from the top-right corner so its white ring stays inside
                        // the clipped tile.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = (-5).dp, y = 5.dp)
                                .size(9.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF3DDC84))
                                .border(1.5.dp, Color.White, androidx.compose.foundation.shape.CircleShape),
                        )
                    }
                }
                // 名称标签（窄、省略号）
                Text(
                    g.name,
                    modifier = Modifier.padding(top = 3.dp),
                    color = Color(0xFFF2F5F9),
                    fontSize = if (compact) 9.sp else 10.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
        // 末尾"新频道"虚线卡片
        Column(
            Modifier.width(cell).clickable(onClick = onCreate),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The "new" card has no solid border. Its outline comes from the Canvas below, and the
            // 14dp clip keeps the tinted fill inside the same rounded shape.
            Box(
                Modifier
                    .size(cell)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x0D000000)),
                contentAlignment = Alignment.Center,
            ) {
                // 虚线边框（Canvas 画 dashed round-rect）
                Canvas(Modifier.size(cell)) {
                    // The stroke is centred on the path. Insetting by 1px and shrinking the size
                    // by 2px keeps the 2px-wide line fully inside the canvas, with its outer edge
                    // at 0. Dashes are 8px on and 6px off in pixels, so they look denser on
                    // high-density screens.
                    drawRoundRect(
                        color = Color(0x552F2F2F),
                        topLeft = Offset(1f, 1f),
                        size = Size(size.width - 2f, size.height - 2f),
                        cornerRadius = CornerRadius(14.dp.toPx()),
                        style = Stroke(
                            width = 2f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f), 0f),
                        ),
                    )
                }
                // The plus is drawn after the Canvas, so it sits above the dashed outline.
                Text("+", color = Color(0xFF8B9AAB), fontSize = 22.sp, fontWeight = FontWeight.Light)
            }
            // Uses the same 3dp gap and font size as the channel name labels, so the baselines
            // line up with the cards beside it.
            Text(
                L("新频道", "New"),
                modifier = Modifier.padding(top = 3.dp),
                color = Color(0xFF8B9AAB),
                fontSize = if (compact) 9.sp else 10.sp,
            )
        }
    }
}

// ---------- 频道列表行 ----------
/**
 * 频道列表行：彩色首字头像 + 名称 + 徽标 + 副标题（成员/在线/owner）+ 进入 chevron。
 * 点行整体回调 onClick。
 * @param onManage 非空时渲染"⋯"管理按钮，点它触发；空=不显示。
 */
@Composable
fun ChannelListRow(
    group: Group,
    selfId: String?,
    selectedCode: String?,
    onClick: () -> Unit,
    onManage: (() -> Unit)? = null,
) {
    // A null selectedCode leaves every list row unselected.
    val selected = group.code == selectedCode
    // The modifier order matters. The first padding is an outer margin, so it is not tinted and
    // not clickable. Clipping before background and clickable rounds both the fill and the ripple.
    // The last padding sits inside the touch area, so the whole card responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) Color(0x142E6BFF) else Color(0x0A000000))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 彩色首字头像（底卡 + 彩圆）
        Box(
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(TileCream)
                .border(1.dp, Color(0x1A000000), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Same avatar as the strip tile, but smaller: a 30dp colored circle inside a 44dp
            // backing card.
            Box(
                Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(channelColor(group.code)),
                contentAlignment = Alignment.Center,
            ) {
                Text(channelInitial(group.name), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        // weight(1f) gives the text column all leftover width, which keeps the manage button and
        // chevron pinned to the right end.
        Column(Modifier.weight(1f).padding(start = 11.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    group.name,
                    color = Color(0xFF1C2A24),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The suffix shows only for the selected row and takes the space after the name.
                if (selected) {
                    Text(
                        L(" · 正在此频道", " · live"),
                        color = Color(0xFF2E6BFF),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // 副标题：成员数 / 在线数 /（owner）/ 其他成员
            val sub = buildString {
                // Worked example, using the English arguments. With members A (owner), B, C and D,
                // selfId set to B's id and online at 2, the subtitle reads "4 members · 2 online ·
                // owner A · A、C、D".
                append(L("${group.members.size} 人", "${group.members.size} members"))
                if (group.online > 0) append(" · ${group.online} ${L("在线", "online")}")
                // This looks up the owner among the members. If the owner id is not in the list,
                // the owner part is left out.
                val ownerName = group.members.firstOrNull { it.id == group.owner }
                // 第二段成员（非自己），便于一眼看到谁
                val others = group.members.filter { it.id != selfId }.take(3).joinToString("、") { it.nickname }
                // The owner is not removed from the others list, so their name can appear twice,
                // as in the example above.
                if (ownerName != null) append(" · ${L("频道主 ", "owner ")}${ownerName.nickname}")
                // others is empty when there are no members apart from self. A null selfId keeps
                // every member, and at most three names are listed.
                if (others.isNotBlank()) append(" · $others")
            }
            Text(
                sub,
                color = Color(0xFF8B9AAB),
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // 管理 ⋯：仅在传入 onManage 时显示
        if (onManage != null) {
            // The button has its own clickable inside the row's clickable, so taps on it go to
            // onManage instead of the row's onClick.
            Box(
                Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onManage),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription gives the icon a spoken label for accessibility services.
                Icon(
                    Icons.Filled.MoreHoriz,
                    contentDescription = L("管理", "Manage"),
                    modifier = Modifier.size(19.dp),
                    tint = Color(0xFF8B9AAB),
                )
            }
        }
        // The chevron has no click handler of its own. Taps on it reach the row's onClick.
        Icon(
            Icons.Filled.ChevronRight,
            contentDescription = L("进入", "Enter"),
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF6F8499),
        )
    }
}

// ---------- 频道行 + 底部渐变 ----------
/**
 * 频道行（compact）+ 其下方 6dp 渐变软边，底色由 color 指定。
 */
@Composable
fun ChannelRowBar(
    channels: List<Group>,
    selectedCode: String?,
    onCreate: () -> Unit,
    onPick: (Group) -> Unit,
    color: Color,
) {
    // The Box takes the height of the padded ChannelRow. Its background fills that whole height,
    // including the 8dp bands above and below.
    Box(Modifier.fillMaxWidth().background(color), contentAlignment = Alignment.TopStart) {
        // 频道行（compact），上下 padding 8
        Column(Modifier.padding(vertical = 8.dp)) {
            // No modifier is passed, so ChannelRow uses its default full width and 12dp side
            // padding.
            ChannelRow(
                channels = channels, selectedCode = selectedCode,
                onCreate = onCreate, onPick = onPick, compact = true,
            )
        }
        // 底部渐变软边：半透明黑→透明，高 6dp
        Canvas(Modifier.fillMaxWidth().height(6.dp).align(Alignment.BottomCenter)) {
            // The gradient runs from faint black at the top of the 6dp strip to transparent. It is
            // drawn last, so it lies over the lower edge of the band.
            drawRect(brush = Brush.verticalGradient(listOf(Color(0x14000000), Color.Transparent)))
        }
    }
}
