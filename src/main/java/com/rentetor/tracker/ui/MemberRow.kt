/*
 * Builds one teammate row: an avatar, a colour dot, the name, and a subtitle that joins the known
 * facts with " · ". These are the slope or place, bearing and distance from me, height difference,
 * minutes since the last update, and battery. Each part is dropped when its data is missing. The
 * small helpers read or write the Compose states the callers hold, so MemberRow itself takes plain
 * values.
 */
package com.rentetor.tracker.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentetor.tracker.geo.GeoMath
import com.rentetor.tracker.group.GroupGeo
import com.rentetor.tracker.group.GroupUi
import com.rentetor.tracker.group.Member
import com.rentetor.tracker.group.VoiceClip
import com.rentetor.tracker.util.L

/**
 * Reads the current clock value, which MemberRow then receives as a plain ms.
 */
internal fun nowValue(now: MutableLongState): Long = now.longValue
internal fun areaValue(area: MutableState<GroupGeo.Area?>): GroupGeo.Area? = area.value
/** A second tap on the same member clears the find. */
internal fun setFindId(findId: MutableState<String>, id: String) { findId.value = if (findId.value == id) "" else id }
/**
 * Replaces any clip menu already open with this clip.
 */
internal fun setClipMenu(clipMenu: MutableState<VoiceClip?>, clip: VoiceClip) { clipMenu.value = clip }

/** 队友一行：在哪条雪道、方位距离、高差、多久前更新。 */
@Composable
internal fun MemberRow(m: Member, ui: GroupUi, ms: Long, area: GroupGeo.Area?, onClick: () -> Unit) {
    // The user's own row shows "Me" and leaves out direction and height difference.
    val me = m.id == ui.myId
    val where = GroupGeo.where(area, m.lat, m.lon, m.activity)
    // Direction needs the member and me both to have coordinates. The value is shown as "1.2 km"
    // from 1000 m up (e.g. 1234 → 1.2 km), and below that as truncated whole metres (e.g. 856.7 →
    // 856 m).
    val dir = if (!me && m.lat != null && m.lon != null && ui.myLat != null && ui.myLon != null) {
        val d = GeoMath.distance(ui.myLat, ui.myLon, m.lat, m.lon)
        val b = GroupGeo.compassName(GroupGeo.bearing(ui.myLat, ui.myLon, m.lat, m.lon))
        "$b " + if (d >= 1000) "%.1f km".format(d / 1000) else "${d.toInt()} m"
    } else null
    // Whole minutes since the update, rounded down, e.g. 150 000 ms gives 2. A future timestamp is
    // clamped to 0, which shows "just now". An updatedAt of 0 or less means no age is shown.
    val ago = if (m.updatedAt > 0) ((ms - m.updatedAt) / 60_000).coerceAtLeast(0) else null
    // listOfNotNull drops every missing part, so no stray separators appear; when every part is
    // missing the subtitle is empty and is not drawn.
    val sub = listOfNotNull(where?.text, dir, if (me) null else GroupGeo.altDiffText(ui.myAlt, m.alt),
        ago?.let { if (it < 1) L("刚刚", "just now") else L("$it 分钟前", "$it min ago") },
        m.battery?.let { "🔋$it%" }).joinToString(" · ")
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        AvatarImage(m.avatar, m.name, 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot takes the member's colour int.
                Spacer(Modifier.size(8.dp).background(Color(m.color), CircleShape))
                // The mic mark shows on whoever is the current talker.
                Text((if (me) L("我", "Me") else m.name) + if (ui.talker == m.id) " 🎙" else "",
                    Modifier.padding(start = 6.dp), fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            // The subtitle takes the colour of the place it names, or the theme's variant colour
            // when no place is known.
            if (sub.isNotEmpty()) Text(sub, fontSize = 12.sp, maxLines = 2,
                color = where?.let { Color(it.color) } ?: MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
