/*
 * Picks what the coach home shows from the caller's coach status, fetched once on entry. Saved
 * bookings are loaded from cache before the network call, and a refresh follows only when the
 * status is "approved". Approved coaches get a bookings list read from CoachData flows. Ineligible
 * users get a reason and a referral link, and everyone else gets the application form. In the
 * form, certificate photos are picked, scaled down and JPEG-encoded off the main thread, then
 * uploaded. Their returned ids go into the profile that is submitted.
 */
package com.rentetor.tracker.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.rentetor.tracker.account.Api
import com.rentetor.tracker.account.Booking
import com.rentetor.tracker.account.CoachCert
import com.rentetor.tracker.account.CoachMe
import com.rentetor.tracker.account.CoachProfile
import com.rentetor.tracker.util.L
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Coach home: the application until approved, then the bookings and lessons. */
@Composable
fun CoachScreen(nav: NavController) {
    val ctx = LocalContext.current
    val me = remember { mutableStateOf<CoachMe?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // The cache is loaded first so the bookings flow has saved data while coachMe is still in
    // flight.
    LaunchedEffect(Unit) {
        CoachData.loadCache(ctx)
        // If coachMe fails, me stays null, so only the error text appears below.
        runCatching { Api.coachMe() }.onSuccess { me.value = it }.onFailure { err.value = it.message }
        if (me.value?.status == "approved") CoachData.refresh(ctx)
    }
    Scaffold(topBar = { BackTopBar(L("教练", "Instructor"), nav) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val m = me.value
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                // While me is null (loading, or after a failure), nothing is shown apart from any
                // error.
                m == null -> {}
                m.status == "approved" -> CoachBookings(nav, ctx)
                !m.eligible -> {
                    // A blank server reason falls back to the built-in hint.
                    Text(m.reason.ifBlank { L("邀请满推荐人数后即可申请成为认证教练。", "Become an Ambassador first to apply as an instructor.") })
                    Button({ nav.navigate("referral") }) { Text(L("去邀请雪友", "Invite friends")) }
                }
                else -> CoachApplyForm(m, ctx) { me.value = it }
            }
        }
    }
}

@Composable
private fun CoachBookings(nav: NavController, ctx: Context) {
    val scope = rememberCoroutineScope()
    // Both values come from CoachData flows, so a refresh or a cache load here updates the list
    // and the offline notice.
    val list = CoachData.bookings.collectAsState()
    val offline = CoachData.offline.collectAsState()
    val msg = remember { mutableStateOf<String?>(null) }
    Text(L("我的预约", "My bookings"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    if (offline.value) Text(L("离线：显示的是上次保存的预约", "Offline: showing saved bookings"), color = MaterialTheme.colorScheme.error)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Empty id and date in the same route that BookingCard clicks fill in open the editor for
        // a new booking.
        Button({ nav.navigate("coachBooking?id=&date=") }) { Text(L("+ 新预约", "+ New booking")) }
        OutlinedButton({ nav.navigate("courseRecords") }) { Text(L("上课记录", "Lesson records")) }
    }
    if (list.value.isEmpty()) Text(L("还没有预约", "No bookings yet"), color = MaterialTheme.colorScheme.onSurfaceVariant)
    // Clicking the card opens the booking for editing. The trailing lambda starts the lesson and
    // first clears any earlier start error.
    for (b in list.value) BookingCard(b, { nav.navigate("coachBooking?id=${b.id}&date=${b.date}") }) {
        msg.value = null
        // The launch uses the composition's scope, so leaving the screen cancels a start that is
        // still running.
        scope.launch { startCourse(b, nav, msg) }
    }
    msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

private suspend fun startCourse(b: Booking, nav: NavController, msg: MutableState<String?>) {
    // A blank resort id or name is sent as null. On success the route uses the id of the first
    // element of the returned pair.
    runCatching { Api.courseStart(b.id, b.resortId.ifBlank { null }, b.resortName.ifBlank { null }) }
        .onSuccess { nav.navigate("course/${it.first.id}") }
        .onFailure { msg.value = it.message }
}

@Composable
private fun BookingCard(b: Booking, onClick: () -> Unit, onStart: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Only "am" and "pm" get their own labels; any other slot value, including blank,
                // is shown as a full day.
                Text(ymd(b.date) + " · " + when (b.slot) { "am" -> L("上午", "AM"); "pm" -> L("下午", "PM"); else -> L("全天", "Full day") }, fontWeight = FontWeight.Bold)
                // Student labels are comma-joined, and an empty list shows the "No students" text.
                Text(b.students.joinToString { it.label }.ifBlank { L("未添加学员", "No students") })
                if (b.resortName.isNotBlank()) Text(b.resortName, style = MaterialTheme.typography.bodySmall)
            }
            // The start button appears only while the booking has no course id.
            if (b.courseId.isBlank()) TextButton(onStart) { Text(L("开课", "Start lesson")) }
        }
    }
}

@Composable
private fun CoachApplyForm(m: CoachMe, ctx: Context, onDone: (CoachMe) -> Unit) {
    val scope = rememberCoroutineScope()
    // A missing profile is replaced by a default CoachProfile, so every field below starts from
    // its defaults.
    val p = m.profile ?: CoachProfile()
    // These remember calls have no keys, so the fields take their values from m only once. A new m
    // passed back after submitting does not overwrite edits.
    val name = remember { mutableStateOf(p.realName) }
    val resort = remember { mutableStateOf(p.resortName) }
    // A blank saved discipline starts as "ski".
    val discipline = remember { mutableStateOf(p.discipline.ifBlank { "ski" }) }
    // Levels are edited as one comma-separated string and split back into a list at submit.
    val levels = remember { mutableStateOf(p.levels.joinToString(", ")) }
    val email = remember { mutableStateOf(p.email) }
    val phone = remember { mutableStateOf(p.phone) }
    // Saved certificates become editable drafts whose photos start without thumbnails. At least
    // one empty draft is always present.
    val certs = remember {
        mutableStateListOf<CertDraft>().apply {
            p.certs.forEach { c -> add(CertDraft(c.org, c.level, c.images.map { CertPhoto(it, null) })) }
            if (isEmpty()) add(CertDraft("", "", emptyList()))
        }
    }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // Runs once and fetches the missing thumbnails. It walks copies of the lists so that
    // certificates or photos added meanwhile cannot disturb the loop. A failed fetch leaves thumb
    // null, which shows the placeholder.
    LaunchedEffect(Unit) {
        for (c in certs.toList()) for (ph in c.photos.toList()) if (ph.thumb == null) ph.thumb = runCatching { Api.coachCertImage(ph.id) }.getOrNull()
    }
    Text(L("申请成为认证教练", "Apply as a certified instructor"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    if (m.status == "pending") Text(L("申请审核中", "Your application is under review"), color = MaterialTheme.colorScheme.secondary)
    if (m.status == "rejected") Text(L("申请未通过", "Application declined"), color = MaterialTheme.colorScheme.error)
    // A local helper that builds a single-line field bound to the given MutableState.
    @Composable fun field(s: MutableState<String>, label: String) =
        OutlinedTextField(s.value, { s.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) })
    field(name, L("真实姓名", "Full name"))
    field(resort, L("所在雪场", "Home resort"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip stores its key ("ski" or "snowboard") and shows the localized label.
        listOf("ski" to L("双板", "Ski"), "snowboard" to L("单板", "Snowboard")).forEach { (k, t) ->
            FilterChip(discipline.value == k, { discipline.value = k }, label = { Text(t) })
        }
    }
    field(levels, L("等级（逗号分隔）", "Levels (comma separated)"))
    field(email, L("邮箱", "E-mail"))
    field(phone, L("电话（可选）", "Phone (optional)"))
    // Each card shares this form's scope and error holder, so upload failures appear in the form's
    // error line.
    certs.forEach { c -> CertCard(c, ctx, scope, err) }
    TextButton({ certs.add(CertDraft("", "", emptyList())) }) { Text(L("+ 再加一张证书", "+ Another certificate")) }
    err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // busy disables the button until the request finishes, which keeps one tap from submitting
    // twice.
    Button({
        busy.value = true; err.value = null
        // Resort, levels and certificate texts are trimmed, and name, email and phone are sent as
        // typed. For example, the levels text "L1, L2,, " becomes ["L1", "L2"]. Drafts are sent
        // even when left blank.
        val profile = CoachProfile(name.value, "", resort.value.trim(), discipline.value,
            levels.value.split(',').map { it.trim() }.filter { it.isNotEmpty() },
            certs.map { c -> CoachCert(c.org.trim(), c.level.trim(), c.photos.map { it.id }) }, email.value, phone.value)
        scope.launch {
            // On success the new CoachMe goes to onDone, which replaces me in CoachScreen, so the
            // when branch can switch views. busy is reset after either outcome.
            runCatching { Api.coachApply(profile) }.onSuccess(onDone).onFailure { err.value = it.message }
            busy.value = false
        }
    }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(L("提交申请", "Submit application")) }
}

@Composable
private fun CertCard(c: CertDraft, ctx: Context, scope: CoroutineScope, err: MutableState<String?>) {
    // A cancelled pick gives a null uri and does nothing. A failed upload reports its message in
    // the shared error holder.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { u ->
        if (u != null) scope.launch { runCatching { c.photos.add(uploadCert(ctx, u)) }.onFailure { err.value = it.message } }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(c.org, { c.org = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(L("发证机构", "Issued by")) })
            OutlinedTextField(c.level, { c.level = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(L("证书等级", "Certificate level")) })
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Uploaded photos show their 64 dp thumbnail, and photos without one show a
                // document glyph.
                c.photos.forEach { ph -> ph.thumb?.let { Image(it.asImageBitmap(), null, Modifier.size(64.dp)) } ?: Text("📄") }
            }
            OutlinedButton({ picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
                Text(L("+ 证书照片", "+ Certificate photo"))
            }
        }
    }
}

/** Reads the picked picture, sends it as a JPEG (longest side 1600 px) and returns it with its thumbnail. */
private suspend fun uploadCert(ctx: Context, uri: Uri): CertPhoto {
    // Decoding, scaling and compressing run on the IO dispatcher. A missing stream or an
    // undecodable image throws here, and the caller's runCatching turns that into the form error.
    val (jpeg, bmp) = withContext(Dispatchers.IO) {
        val src = ctx.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            ?: error(L("无法读取这张图片", "Cannot read this picture"))
        // The longest side is scaled to at most 1600 px. For example, 4000×3000 gives k = 0.4 and
        // becomes 1600×1200, while 1200×800 gives k = 1 and is kept as is.
        val k = minOf(1f, 1600f / maxOf(src.width, src.height))
        val b = if (k < 1f) Bitmap.createScaledBitmap(src, (src.width * k).toInt(), (src.height * k).toInt(), true) else src
        // JPEG quality is 85. The scaled bitmap is returned along with the bytes and later serves
        // as the thumbnail.
        ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray() to b
    }
    // The upload's result becomes the photo's id, which submit sends inside the certificate.
    return CertPhoto(Api.coachCert(jpeg), bmp)
}
