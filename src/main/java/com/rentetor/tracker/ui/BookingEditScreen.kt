/*
 * Edits or creates a lesson booking, then saves or deletes it through Api and mirrors the result
 * in CoachData's local list. The working Booking lives in one MutableState that every dialog and
 * helper edits in place, alongside flags for which dialog is open. Saving parses the price text,
 * sends a copy with that price, then on success upserts the returned booking and pops back;
 * deleting does the same with remove. The lesson type stays blank until the user sets it, which
 * setStudents and typeTouched enforce together.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Booking
import com.rentetor.tracker.account.BookingStudent
import com.rentetor.tracker.account.User
import com.rentetor.tracker.util.L
import com.rentetor.tracker.util.Lang
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class Currency(val code: String, val symbol: String)

/**
 * Each entry pairs a currency code with the symbol shown for it.
 */
internal val CURRENCIES = listOf(
    Currency("CNY", "¥"), Currency("USD", "$"), Currency("EUR", "€"), Currency("JPY", "JP¥"),
    Currency("KRW", "₩"), Currency("HKD", "HK$"), Currency("CHF", "CHF"), Currency("CAD", "C$"),
)

/** "2026-12-16" as a readable date with weekday; anything unparsable is shown as given. */
internal fun ymd(date: String): String = runCatching {
    /**
     * Example: in an English locale, "2026-12-16" with the English pattern becomes "Wed, Dec 16
     * 2026"; any parse or format failure returns the input unchanged.
     */
    LocalDate.parse(date).format(DateTimeFormatter.ofPattern(L("yyyy年M月d日 EEE", "EEE, MMM d yyyy"), Lang.locale))
}.getOrDefault(date)

/**
 * Zero or one student gives "1v1", two give "1v2", and three or more give "small".
 */
internal fun autoLessonType(n: Int) = when { n <= 1 -> "1v1"; n == 2 -> "1v2"; else -> "small" }

/** Until the type is picked by hand it stays blank, so it follows the student count. */
internal fun setStudents(b: MutableState<Booking>, typeTouched: MutableState<Boolean>, list: List<BookingStudent>) {
    // While untouched, the type is reset to blank on every change of students, so a stale value
    // never sticks after students are added or removed.
    b.value = b.value.copy(students = list, type = if (typeTouched.value) b.value.type else "")
}

/** Opens the system calendar's insert screen for this booking (am 9-12, pm 13-16, full day 9-16). */
internal fun addToCalendar(ctx: Context, b: Booking) {
    // A booking with an unparsable date opens nothing.
    val day = runCatching { LocalDate.parse(b.date) }.getOrNull() ?: return
    // An unknown or blank zone id makes ZoneId.of throw, so the device zone is used instead.
    val zone = runCatching { ZoneId.of(b.tz) }.getOrDefault(ZoneId.systemDefault())
    // Any slot other than "am" or "pm" is treated as the full day.
    val (from, to) = when (b.slot) { "am" -> 9 to 12; "pm" -> 13 to 16; else -> 9 to 16 }
    // Hours are local to the booking's zone: for 2026-12-16 in Asia/Shanghai, at(9) is 01:00 UTC
    // that day.
    fun at(h: Int) = day.atTime(h, 0).atZone(zone).toInstant().toEpochMilli()
    val i = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.Events.TITLE, L("滑雪课", "Ski lesson") + " · " + b.students.joinToString { it.label })
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, at(from))
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, at(to))
        .putExtra(CalendarContract.Events.EVENT_LOCATION, b.resortName)
        .putExtra(CalendarContract.Events.DESCRIPTION, b.note)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Failures are swallowed, so a device with no calendar app that handles the insert does not
    // crash.
    runCatching { ctx.startActivity(i) }
}

/** Saves through the server, then updates the local list and goes back. */
internal fun save(scope: CoroutineScope, priceInput: MutableState<String>, bookingState: MutableState<Booking>,
                  busy: MutableState<Boolean>, err: MutableState<String?>, ctx: Context, nav: NavController) {
    // A dot means commas are grouping marks and are dropped ("1,234.50" becomes "1234.50");
    // without a dot, a comma is the decimal mark ("12,5" becomes "12.5").
    val raw = priceInput.value.let { if ('.' in it) it.replace(",", "") else it.replace(',', '.') }
    // A blank field saves as 0.0; text that still fails to parse yields null and stops the save
    // here.
    val price = if (raw.isBlank()) 0.0 else raw.toDoubleOrNull()
    if (price == null) { err.value = L("价格格式不对", "Invalid price"); return }
    // Set before launching so the UI locks while the request runs; reset after either outcome.
    busy.value = true; err.value = null
    scope.launch {
        // The price goes only into the copy that is sent; the local list is updated from the
        // booking the server returns.
        runCatching { Api.saveBooking(bookingState.value.copy(price = price)) }
            .onSuccess { CoachData.upsert(ctx, it); nav.popBackStack() }
            .onFailure { err.value = it.message }
        busy.value = false
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BookingEditScreen(nav: NavController, id: String?, date: String) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loading the cache first fills CoachData.bookings before the lookup; a null or unknown id
    // gives null, which means a new booking.
    val old = remember(id) { CoachData.loadCache(ctx); CoachData.bookings.value.firstOrNull { it.id == id } }
    // A new booking takes the route's date, or today when that date is blank.
    val booking = remember { mutableStateOf(old ?: Booking(date = date.ifBlank { LocalDate.now().toString() })) }
    // An existing booking with a stored type keeps it fixed; otherwise the type follows the
    // student count.
    val typeTouched = remember { mutableStateOf(old?.type?.isNotBlank() == true) }
    // Formatted with two decimals in the US locale so the separator is always a dot, with ".00"
    // dropped: 120.0 shows "120" and 99.5 shows "99.50". Zero or a missing price shows an empty
    // field.
    val price = remember { mutableStateOf(old?.price?.takeIf { it > 0 }?.let { "%.2f".format(java.util.Locale.US, it).removeSuffix(".00") } ?: "") }
    val pickDate = remember { mutableStateOf(false) }
    val pickFriends = remember { mutableStateOf(false) }
    val addManual = remember { mutableStateOf(false) }
    val pickResort = remember { mutableStateOf(false) }
    val curOpen = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    Scaffold(topBar = { BackTopBar(if (old == null) L("新预约", "New booking") else L("编辑预约", "Edit booking"), nav) }) {
        BookingEditScreenBody(scope, ctx, nav, old, pickDate, booking, typeTouched, pickFriends, addManual,
            pickResort, price, curOpen, err, busy, confirmDelete)(it)
    }

    if (pickDate.value) {
        // DatePicker works in UTC milliseconds, so the day is converted at UTC midnight to keep
        // the same calendar date; an unparsable date opens the picker with no selection.
        val ms = runCatching { LocalDate.parse(booking.value.date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
        val st = rememberDatePickerState(ms)
        DatePickerDialog({ pickDate.value = false }, confirmButton = {
            TextButton({
                // Converted back through UTC for the same reason; with no selection the date is
                // left unchanged.
                st.selectedDateMillis?.let { booking.value = booking.value.copy(date = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString()) }
                pickDate.value = false
            }) { Text(L("确定", "OK")) }
        }) { DatePicker(st) }
    }
    if (pickFriends.value) FriendPicker(booking, typeTouched) { pickFriends.value = false }
    if (addManual.value) ManualStudentDialog(booking, typeTouched) { addManual.value = false }
    if (pickResort.value) {
        // Remembered inside the if, so it leaves composition when the dialog closes and is seeded
        // again from the booking on each opening.
        val name = remember { mutableStateOf(booking.value.resortName) }
        AlertDialog({ pickResort.value = false },
            confirmButton = { TextButton({ booking.value = booking.value.copy(resortName = name.value.trim(), resortId = ""); pickResort.value = false }) { Text(L("确定", "OK")) } },
            title = { Text(L("选择雪场", "Pick a resort")) },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true, label = { Text(L("雪场", "Resort")) }) })
    }
    // Only an existing booking can be deleted.
    if (confirmDelete.value && old != null) AlertDialog({ confirmDelete.value = false },
        confirmButton = {
            TextButton({
                // The confirm dialog closes before the request starts, so it cannot be tapped
                // twice.
                confirmDelete.value = false; busy.value = true
                scope.launch {
                    runCatching { Api.deleteBooking(old.id) }
                        .onSuccess { CoachData.remove(ctx, old.id); nav.popBackStack() }
                        .onFailure { err.value = it.message }
                    busy.value = false
                }
            }) { Text(L("删除", "Delete")) }
        },
        dismissButton = { TextButton({ confirmDelete.value = false }) { Text(L("取消", "Cancel")) } },
        title = { Text(L("删除这个预约？", "Delete this booking?")) })
}

@Composable
private fun FriendPicker(booking: MutableState<Booking>, typeTouched: MutableState<Boolean>, onDone: () -> Unit) {
    val friends = remember { mutableStateOf<List<User>>(emptyList()) }
    val loadErr = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so friends load once each time the dialog opens.
    LaunchedEffect(Unit) {
        runCatching { Api.friends().friends }
            .onSuccess { friends.value = it }
            .onFailure { loadErr.value = it.message ?: L("好友加载失败", "Couldn't load friends") }
    }
    AlertDialog(onDone, confirmButton = { TextButton(onDone) { Text(L("完成", "Done")) } },
        title = { Text(L("选择好友", "Pick friends")) },
        text = {
            Column(androidx.compose.ui.Modifier.verticalScroll(rememberScrollState())) {
                val e = loadErr.value
                if (e != null) Text(e)
                else if (friends.value.isEmpty()) Text(L("还没有雪迹好友", "No friends yet"))
                // Friends already on the booking are hidden, and a tapped friend drops out of the
                // list as soon as the booking updates.
                val have = booking.value.students.map { it.userId }
                friends.value.filter { it.id !in have }.forEach { u ->
                    UserRow(u, {
                        setStudents(booking, typeTouched, booking.value.students + BookingStudent(userId = u.id, nickname = u.nickname, avatar = u.avatar))
                    })
                }
            }
        })
}

@Composable
private fun ManualStudentDialog(booking: MutableState<Booking>, typeTouched: MutableState<Boolean>, onDone: () -> Unit) {
    // Three remembered fields in a fixed order (name, phone, e-mail), matching the labels below.
    val f = List(3) { remember { mutableStateOf("") } }
    AlertDialog(onDone,
        confirmButton = {
            TextButton({
                // Only the name is required; phone and e-mail are trimmed and may be empty.
                setStudents(booking, typeTouched, booking.value.students + BookingStudent(name = f[0].value.trim(), phone = f[1].value.trim(), email = f[2].value.trim()))
                onDone()
            }, enabled = f[0].value.isNotBlank()) { Text(L("添加", "Add")) }
        },
        dismissButton = { TextButton(onDone) { Text(L("取消", "Cancel")) } },
        title = { Text(L("手动添加学员", "Add a student")) },
        text = {
            Column {
                listOf(L("姓名", "Name"), L("电话（可选）", "Phone (optional)"), L("邮箱（可选）", "E-mail (optional)")).forEachIndexed { i, label ->
                    OutlinedTextField(f[i].value, { f[i].value = it }, singleLine = true, label = { Text(label) })
                }
            }
        })
}
