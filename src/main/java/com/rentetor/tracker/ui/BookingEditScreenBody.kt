/*
 * Renders the booking edit form as the body of a Scaffold: a scrollable column that reads the
 * current Booking from bookingState and writes each edit back as a modified copy. The pickers and
 * the delete confirmation are flags that this body only sets to true. The one exception is
 * curOpen, the currency menu, which it also closes itself. The price text lives in priceInput,
 * apart from the booking, and both are handed to save together with busy and err, which drive the
 * spinner and the error line. The calendar and delete actions appear only when an existing
 * booking, old, was supplied.
 */
package com.rentetor.tracker.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Booking
import com.rentetor.tracker.util.L
import kotlinx.coroutines.CoroutineScope

/**
 * Content lambda for the Scaffold body of the booking edit screen.
 */
internal class BookingEditScreenBody(
    private val scope: CoroutineScope,
    private val ctx: android.content.Context,
    private val nav: NavController,
    private val old: Booking?,
    private val pickDate: MutableState<Boolean>,
    private val bookingState: MutableState<Booking>,
    private val typeTouched: MutableState<Boolean>,
    private val pickFriends: MutableState<Boolean>,
    private val addManual: MutableState<Boolean>,
    private val pickResort: MutableState<Boolean>,
    private val priceInput: MutableState<String>,
    private val curOpen: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(pad: PaddingValues) {
        // Modifier order matters. The Scaffold padding comes first and imePadding next, so the
        // form stays clear of the bars and the keyboard. The 16.dp padding comes after
        // verticalScroll, so that margin scrolls along with the content.
        Column(
            Modifier.fillMaxSize().padding(pad).imePadding()
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tapping the date card only raises pickDate. The date text itself comes from ymd
            // applied to the booking's stored date.
            OutlinedCard(Modifier.fillMaxWidth().clickable { pickDate.value = true }) {
                Text(ymd(bookingState.value.date), Modifier.padding(14.dp), style = MaterialTheme.typography.titleMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The stored slot values are the raw keys "full", "am" and "pm", and only the chip
                // labels are localized. A slot holding any other value leaves all three chips
                // unselected.
                for (s in listOf("full", "am", "pm")) {
                    val sel = bookingState.value.slot == s
                    FilterChip(sel,
                        { bookingState.value = bookingState.value.copy(slot = s) },
                        label = { Text(when (s) { "am" -> L("上午","AM"); "pm" -> L("下午","PM"); else -> L("全天","Full day") }) })
                }
            }
            Text(L("学员","Students"), style = MaterialTheme.typography.titleSmall)
            // Students are addressed by list position. Each row's remove button drops the entry at
            // the index i captured when the row was composed.
            bookingState.value.students.forEachIndexed { i, s ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only entries flagged isUser get an avatar. Other students get an outlined
                    // circle showing the first character of their name, which is empty when the
                    // name is empty.
                    if (s.isUser) {
                        AvatarImage(s.avatar, s.label, 32.dp)
                    } else {
                        Box(Modifier.size(32.dp).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape), contentAlignment = Alignment.Center) {
                            Text(s.name.take(1), style = MaterialTheme.typography.labelLarge)
                        }
                    }
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(s.label)
                        // For hand-added students, the hint joins whichever of phone and email are
                        // non-blank. For example, phone "123" with a blank email gives "123", and
                        // both blank falls back to the "Added by hand" text.
                        val hint = if (s.isUser) L("雪迹好友","Snowprint friend") else listOf(s.phone, s.email).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { L("手动添加","Added by hand") }
                        Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Removal goes through setStudents and receives typeTouched, rather than
                    // assigning bookingState directly.
                    IconButton({ setStudents(bookingState, typeTouched, bookingState.value.students.filterIndexed { idx, _ -> idx != i }) }) { Icon(Icons.Default.Close, null) }
                }
            }
            // Once 12 students are listed, both add buttons disappear, but existing rows still
            // render and can be removed.
            if (bookingState.value.students.size < 12) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton({ pickFriends.value = true }) { Text(L("+ 好友","+ Friend")) }
                    OutlinedButton({ addManual.value = true }) { Text(L("+ 手动","+ Manual")) }
                }
            }
            Text(L("雪迹好友会在上课前一天收到温馨提醒；开课时自动进课程群",
                "Snowprint friends get a friendly reminder the day before and join the lesson group automatically"),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)

            Text(L("课型","Lesson type"), style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A blank type is shown as the type autoLessonType derives from the student count.
                // Picking a chip stores that type explicitly and sets typeTouched, so the stored
                // value is what is shown from then on.
                val cur = bookingState.value.type.ifBlank { autoLessonType(bookingState.value.students.size) }
                listOf("1v1","1v2","small").forEach { t ->
                    FilterChip(cur == t,
                        { typeTouched.value = true; bookingState.value = bookingState.value.copy(type = t) },
                        label = { Text(t) })
                }
            }

            // An empty resort name shows a prompt instead, and tapping the card only raises
            // pickResort.
            OutlinedCard(Modifier.fillMaxWidth().clickable { pickResort.value = true }) {
                Text(bookingState.value.resortName.ifBlank { L("选择雪场","Pick a resort") }, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyLarge)
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Input keeps only digits, '.' and ',', then is cut to 10 characters. For example,
                // "12a,5.0" becomes "12,5.0". No number is parsed here, so the raw text reaches
                // save as typed.
                OutlinedTextField(priceInput.value, { priceInput.value = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(10) },
                    label = { Text(L("价格","Price")) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true, modifier = Modifier.weight(1f))
                // The Box anchors the dropdown menu to the currency button.
                Box(contentAlignment = Alignment.TopStart) {
                    OutlinedButton({ curOpen.value = true }) {
                        val cur = bookingState.value.currency
                        // The button shows the symbol of the CURRENCIES entry whose code matches,
                        // or the raw code when no entry matches.
                        Text(CURRENCIES.firstOrNull { it.code == cur }?.symbol ?: cur)
                    }
                    // Choosing an item stores that entry's code and closes the menu, and
                    // dismissing it outside also closes it.
                    DropdownMenu(curOpen.value, { curOpen.value = false }) {
                        CURRENCIES.forEach { c ->
                            DropdownMenuItem({ Text("${c.symbol}  ${c.code}") },
                                { bookingState.value = bookingState.value.copy(currency = c.code); curOpen.value = false })
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("定金已收","Deposit received"), Modifier.weight(1f))
                // The switch writes the deposit flag straight into the booking copy.
                Switch(bookingState.value.deposit, { bookingState.value = bookingState.value.copy(deposit = it) })
            }
            Text(L("状态","Status"), style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Statuses are stored as the English keys on the left of each pair. A status
                // outside these five selects no chip.
                listOf("pending" to L("待确认","Pending"), "confirmed" to L("已确认","Confirmed"), "completed" to L("已完成","Completed"), "cancelled" to L("已取消","Cancelled"), "postponed" to L("顺延中","Postponed")).forEach { (s, name) ->
                    FilterChip(bookingState.value.status == s,
                        { bookingState.value = bookingState.value.copy(status = s) },
                        label = { Text(name) })
                }
            }
            // Notes are capped at 500 characters, so longer pasted text is silently truncated.
            OutlinedTextField(bookingState.value.note, { bookingState.value = bookingState.value.copy(note = it.take(500)) },
                label = { Text(L("备注","Note")) }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            // Any non-null message in err is shown right above the save button.
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // save receives the raw price text and the shared state holders, so it is the one that
            // fills busy and err. The button is disabled while busy is true, which blocks a second
            // tap during a save.
            Button(onClick = {
                save(scope, priceInput, bookingState, busy, err, ctx, nav)
            }, Modifier.fillMaxWidth().height(50.dp), enabled = !busy.value) {
                // While busy, a small spinner in the on-primary color replaces the label.
                if (busy.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary)
                else Text(L("保存","Save"))
            }
            // These actions exist only when editing an existing booking, never for a new one.
            if (old != null) {
                // The calendar entry is built from the current, possibly unsaved, edits in
                // bookingState, not from old.
                OutlinedButton({ addToCalendar(ctx, bookingState.value) }, Modifier.fillMaxWidth()) {
                    Icon(Icons.Default.DateRange, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(L("添加到系统日历","Add to system calendar"))
                }
                // Delete only raises confirmDelete, and like save it is disabled while busy.
                TextButton({ confirmDelete.value = true }, Modifier.fillMaxWidth(),
                    enabled = !busy.value) {
                    Text(L("删除预约","Delete booking"))
                }
            }
            // The trailing spacer gives room below the last button at the end of the scroll.
            Spacer(Modifier.height(24.dp))
        }
    }
}
