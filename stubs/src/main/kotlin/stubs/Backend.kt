/*
 * Keeps accounts, sessions, friendships, messages, groups, QR codes, bookings and courses in
 * in-memory maps inside one Backend object. handle() runs each request under the object's lock and
 * sends GET file paths and single-course reads to their own readers. Every other request is looked
 * up by the text "METHOD path" in route(), which calls one helper per endpoint. Errors leave
 * through fail(), which throws HttpError with a status, a message and optional suggestions. Public
 * data such as resorts, transport, ads and weather is read from JSON files through the files
 * function given to the constructor.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import java.util.zip.GZIPInputStream

private const val OFFICIAL_ID = "0000000000000001"
private const val DAY = 86_400_000L
private val rnd = SecureRandom()
private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")

internal fun now() = System.currentTimeMillis()
internal fun newId() = (1..16).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
private fun secret() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(rnd::nextBytes))
private fun digits(n: Int) = (1..n).map { '0' + rnd.nextInt(10) }.joinToString("")
private fun today() = LocalDate.now().toString()
private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
private fun fail(status: Int, msg: String, sug: List<String> = emptyList()): Nothing = throw HttpError(status, msg, sug)

internal class User(val id: String, val no: Long) {
    var username: String? = null
    var nickname = ""
    var salt = ""
    var hash: String? = null
    var avatar: String? = null
    val profile = HashMap<String, String>()          // bio, gender, region, birthday, email
    val created = now()
    val days = HashSet<String>()                     // days the account was used (referral rule)
    var inviter: String? = null
    var invitedOn = ""
    val friends = LinkedHashSet<String>()
    val outgoing = LinkedHashSet<String>()            // friend requests I sent
    val blocked = LinkedHashSet<String>()
    var deleted = false
    var reset: String? = null
    var resetUntil = 0L
    var betaNo = 0
    var betaSince = ""
    var betaUpload = false
    var coach = "none"
    var coachProfile: JsonObject? = null
    var coachSince = ""
    var skills: JsonObject? = null
    var qr: Qr? = null
}

internal class Qr(val token: String, val short: String, val kind: String, val owner: String, val target: String, val exp: Long) {
    var on = true
}

internal class Group(val id: String, val code: String, var name: String, var owner: String, val course: String?) {
    val members = LinkedHashSet<String>()
    val muted = LinkedHashSet<String>()
    var qr: Qr? = null
}

private class Msg(val from: String, val to: String, val text: String, val kind: String = "", val gc: String = "", val gn: String = "") {
    val id = newId()
    val ts = now()
    var read = false
    val hidden = HashSet<String>()                   // users who deleted the thread
}

private class Booking(val id: String, val coach: String, var data: JsonObject) {
    var courseId = ""
}

private class Course(
    val id: String, val coach: String, val bookingId: String, val date: String, val tz: String,
    val resortId: String, val resortName: String, val groupId: String, val start: Long, val autoEnd: Long, val night: Boolean,
) {
    var end = 0L
    var status = "live"
    val students = LinkedHashSet<String>()
    var qr: Qr? = null
    val pts = HashMap<String, JsonArray>()           // userId -> [[ms, lat, lon, alt], ...]
    val seqs = HashMap<String, HashSet<Int>>()
    val sums = HashMap<String, JsonObject>()
    val photos = ArrayList<String>()
    var sent: JsonObject? = null
}

private class Review(val user: String, val install: String, val prod: String, val stars: Int, val text: String, val tag: String) {
    val id = newId()
    val ts = now()
}

/** All REST state and endpoints. Every request runs under this object's lock (the channel uses it too). */
internal class Backend(private val files: (String) -> ByteArray?) {
    lateinit var channel: Channel

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val groups = LinkedHashMap<String, Group>()
    private val msgs = ArrayList<Msg>()
    private val qrs = HashMap<String, Qr>()
    private val uploads = HashMap<String, Raw>()     // avatars, course photos and map images (/files/<id>)
    private val certs = HashMap<String, Pair<String, Raw>>()
    private val bookings = LinkedHashMap<String, Booking>()
    private val courses = LinkedHashMap<String, Course>()
    private val reviews = ArrayList<Review>()
    private val reports = ArrayList<JsonObject>()
    private val feedback = ArrayList<JsonObject>()
    private val betaDays = HashMap<String, HashMap<String, JsonObject>>()
    private val betaCodesUsed = HashMap<String, String>()
    private val adClicks = HashMap<String, Int>()
    private var nextNo = 100001L

    private fun data(name: String): JsonObject =
        JsonParser.parseString(String(files(name) ?: fail(404, "Missing data file $name"), Charsets.UTF_8)).asJsonObject
    private val config get() = data("config.json")   // read per request, so a ban applies at once
    private val resorts by lazy { data("resorts.json") }
    private val need get() = config.num("referralNeed")?.toInt() ?: 5

    /** Where the test buddy of room 000000 circles until someone in the room shares a position. */
    val testCenter: DoubleArray by lazy {
        resorts.arr("resorts")?.firstOrNull()?.asJsonObject?.let { doubleArrayOf(it.num("lat") ?: 0.0, it.num("lon") ?: 0.0) } ?: doubleArrayOf(0.0, 0.0)
    }

    fun handle(r: Req): Any? = synchronized(this) {
        val p = r.path
        when {
            r.method == "GET" && (p.startsWith("/covers/") || p.startsWith("/files/")) -> file(p)
            r.method == "GET" && p.startsWith("/api/course/") && p != "/api/course/records" -> courseGet(r, p.removePrefix("/api/course/"))
            else -> route(r, "${r.method} $p")
        }
    }

    private fun route(r: Req, key: String): Any? = when (key) {
        // ---- public data ----
        "GET /api/public/transport" -> data("transport.json")
        "GET /api/public/ads" -> data("ads.json")
        "POST /api/public/ads/click" -> { adClicks.merge(r.s("id"), 1, Int::plus); ok() }
        "GET /api/public/resort-covers" -> data("covers.json")
        "GET /api/public/resort" -> resort(r)
        "GET /api/public/pack" -> pack(r)
        "GET /api/weather" -> weather(r)
        // ---- account ----
        "POST /api/register" -> register(r)
        "POST /api/quick" -> newUser(null, r.s("nickname").ifBlank { null }).let { session(it) }
        "POST /api/account" -> setLogin(r, me(r))
        "POST /api/login" -> login(r)
        "POST /api/password/forgot" -> forgot(r)
        "POST /api/password/reset" -> reset(r)
        "GET /api/nickname/check" -> nickCheck(r.q("n"))
        "POST /api/logout" -> { tokens.remove(bearer(r)); ok() }
        "POST /api/account/delete" -> deleteAccount(r, me(r))
        "GET /api/me" -> mapOf("user" to self(me(r)))
        "POST /api/me" -> updateMe(r, me(r))
        "POST /api/avatar" -> me(r).let { it.avatar = store(r); mapOf("user" to self(it)) }
        "GET /api/users/search" -> search(r, me(r))
        "GET /api/user" -> userInfo(r, me(r))
        // ---- friends, blocks, reports ----
        "GET /api/friends" -> me(r).let { u -> mapOf("friends" to u.friends.map { pub(user(it)) }, "incoming" to incoming(u).map(::pub), "outgoing" to u.outgoing.map { pub(user(it)) }) }
        "POST /api/friends/request" -> friendRequest(me(r), other(r, "userId"))
        "POST /api/friends/accept" -> friendAccept(me(r), other(r, "userId"))
        "POST /api/friends/remove" -> me(r).let { u -> unfriend(u, other(r, "userId")); ok() }
        "POST /api/block" -> me(r).let { u -> val o = other(r, "userId"); if (o !== u) { u.blocked += o.id; unfriend(u, o) }; ok() }
        "POST /api/unblock" -> { me(r).blocked -= r.s("userId"); ok() }
        "GET /api/blocks" -> mapOf("users" to me(r).blocked.map { pub(user(it)) })
        "POST /api/report" -> report(r, me(r))
        // ---- messages and badges ----
        "GET /api/messages/threads" -> threads(me(r))
        "GET /api/messages" -> messages(r, me(r))
        "POST /api/messages/send" -> sendMessage(me(r), other(r, "to"), r.s("text"))
        "POST /api/messages/delete" -> me(r).let { u -> val w = r.s("with"); msgs.filter { between(it, u.id, w) }.forEach { it.hidden += u.id }; ok() }
        "GET /api/badges" -> badges(me(r))
        // ---- referral, reviews, beta ----
        "GET /api/referral/me" -> referral(r, me(r))
        "POST /api/referral/claim" -> claim(r, me(r))
        "POST /api/reviews" -> review(r, me(r))
        "GET /api/reviews/mine" -> me(r).let { u -> mapOf("items" to reviews.filter { it.user == u.id }.map { mapOf("id" to it.id, "stars" to it.stars, "text" to it.text, "tag" to it.tag, "ts" to it.ts, "status" to "pending", "reply" to "") }) }
        "GET /api/beta/me" -> me(r).let { u -> if (u.betaNo == 0) mapOf("tester" to false) else mapOf("tester" to true, "no" to u.betaNo, "since" to u.betaSince, "upload" to u.betaUpload, "awards" to emptyList<Any>()) }
        "POST /api/beta/activate" -> betaActivate(r, me(r))
        "POST /api/beta/settings" -> me(r).let { it.betaUpload = r.body.bool("upload") ?: fail(400, "upload must be true or false"); ok() }
        "POST /api/beta/upload" -> me(r).let { u -> val day = r.s("day"); if (!DATE.matches(day)) fail(400, "day must be YYYY-MM-DD"); betaDays.getOrPut(u.id) { HashMap() }[day] = r.body; ok() }
        "POST /api/beta/feedback" -> me(r).let { u -> if (r.s("text").isBlank() && r.s("image").isBlank()) fail(400, "Please write something"); feedback += r.body.deepCopy().apply { addProperty("userId", u.id) }; ok() }
        // ---- QR codes ----
        "GET /api/qr/my" -> me(r).let { u -> qrJson(myQr(u)) }
        "POST /api/qr/my/reset" -> me(r).let { u -> u.qr?.on = false; u.qr = null; qrJson(myQr(u)) }
        "POST /api/groups/qr" -> groupQr(r, me(r))
        "POST /api/groups/qr/off" -> group(r, me(r), owner = true).let { g -> g.qr?.on = false; g.qr = null; ok() }
        "GET /api/qr/resolve" -> resolve(findQr(r.q("t"), r.q("s")))
        "POST /api/qr/accept" -> accept(me(r), findQr(r.s("t"), r.s("s")))
        // ---- groups ----
        "GET /api/groups" -> me(r).let { u -> mapOf("groups" to groups.values.filter { u.id in it.members }.map(::groupJson)) }
        "POST /api/groups" -> me(r).let { u -> mapOf("group" to groupJson(newGroup(groupName(r), u, null))) }
        "POST /api/groups/join" -> joinByCode(r, me(r))
        "POST /api/groups/add" -> addToGroup(r, me(r))
        "POST /api/groups/rename" -> me(r).let { u -> group(r, u, owner = true).also { it.name = groupName(r) }.let { mapOf("group" to groupJson(it)) } }
        "POST /api/groups/leave" -> me(r).let { u -> leaveGroup(group(r, u, owner = false), u); ok() }
        "POST /api/groups/mute" -> mute(r, me(r))
        "POST /api/groups/delete" -> me(r).let { u -> deleteGroup(group(r, u, owner = true)); ok() }
        // ---- coach and courses ----
        "GET /api/coach/me" -> coachMe(me(r))
        "POST /api/coach/apply" -> coachApply(r, me(r))
        "POST /api/coach/cert" -> me(r).let { u -> if (r.raw.isEmpty()) fail(400, "Empty image"); newId().also { certs[it] = u.id to Raw(mime(r), r.raw) }.let { mapOf("id" to it) } }
        "GET /api/coach/cert" -> me(r).let { u -> val c = certs[r.q("id")]?.takeIf { it.first == u.id } ?: fail(404, "No such certificate"); mapOf("data" to "data:${c.second.mime};base64," + Base64.getEncoder().encodeToString(c.second.bytes)) }
        "GET /api/coach/bookings" -> coach(r).let { u -> mapOf("bookings" to bookings.values.filter { it.coach == u.id }.map(::bookingJson)) }
        "POST /api/coach/bookings" -> saveBooking(r, coach(r))
        "POST /api/coach/bookings/delete" -> coach(r).let { u -> bookings.remove(myBooking(u, r.s("id")).id); ok() }
        "GET /api/coach/skills" -> mapOf("skills" to coach(r).skills)
        "POST /api/coach/skills" -> coach(r).let { u -> u.skills = JsonObject().apply { add("ski", r.body.arr("ski") ?: JsonArray()); add("snowboard", r.body.arr("snowboard") ?: JsonArray()) }; ok() }
        "POST /api/coach/course/start" -> courseStart(r, coach(r))
        "POST /api/coach/course/end" -> coach(r).let { u -> val c = myCourse(u, r.s("courseId")); if (c.status == "live") { c.end = now(); c.status = "draft"; c.qr?.on = false }; mapOf("course" to courseJson(c)) }
        "POST /api/coach/course/photo" -> coach(r).let { u -> val c = myCourse(u, r.q("courseId")); val url = store(r); c.photos += url.substringAfterLast('/'); mapOf("id" to url.substringAfterLast('/'), "url" to url) }
        "POST /api/coach/course/mapimg" -> coach(r).let { u -> myCourse(u, r.q("courseId")); mapOf("id" to store(r).substringAfterLast('/')) }
        "POST /api/coach/course/send" -> courseSend(r, coach(r))
        "GET /api/course/records" -> records(me(r))
        "POST /api/course/upload" -> courseUpload(r, me(r))
        else -> fail(404, "No such endpoint: $key")
    }

    private fun ok() = mapOf("ok" to true)

    // ---------------- files and public data ----------------

    private fun mime(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "json" -> "application/json; charset=utf-8"; else -> "application/octet-stream"
    }
    private fun mime(r: Req) = r.headers["content-type"]?.substringBefore(';')?.ifBlank { null } ?: "application/octet-stream"

    private fun file(p: String): Raw =
        if (p.startsWith("/files/")) uploads[p.removePrefix("/files/")] ?: fail(404, "No such file")
        else Raw(mime(p), files(p.removePrefix("/")) ?: fail(404, "No such file"))

    /** Keeps an uploaded body and returns its (server-relative) URL. */
    private fun store(r: Req): String {
        if (r.raw.isEmpty()) fail(400, "Empty upload")
        return "/files/" + newId().also { uploads[it] = Raw(mime(r), r.raw) }
    }

    private fun resort(r: Req): Any {
        val list = resorts.arr("resorts")!!.map { it.asJsonObject }
        val slug = r.q("slug"); val name = r.q("name")
        val lat = r.q("lat").toDoubleOrNull(); val lon = r.q("lon").toDoubleOrNull()
        fun names(o: JsonObject) = listOfNotNull(o.str("zh"), o.str("en"), o.str("slug")).filter { it.isNotBlank() }
        val hit = if (slug.isNotBlank()) list.firstOrNull { it.str("slug") == slug }
        else list.firstOrNull { o -> names(o).any { it.equals(name, true) || name.contains(it, true) || (name.isNotBlank() && it.contains(name, true)) } }
            ?: if (lat != null && lon != null) list.filter { dist(lat, lon, it.num("lat")!!, it.num("lon")!!) < 10_000 }.minByOrNull { dist(lat, lon, it.num("lat")!!, it.num("lon")!!) } else null
        return mapOf("ok" to true, "updatedAt" to resorts.num("updatedAt")?.toLong(), "resort" to (hit ?: fail(404, "Unknown resort")))
    }

    private fun dist(a: Double, b: Double, c: Double, d: Double): Double {
        val x = Math.toRadians(d - b) * Math.cos(Math.toRadians((a + c) / 2)); val y = Math.toRadians(c - a)
        return Math.sqrt(x * x + y * y) * 6_371_000
    }

    private fun pack(r: Req): Any {
        val slug = r.q("slug")
        if (!Regex("[a-z0-9-]+").matches(slug)) fail(404, "Unknown pack")
        val m = runCatching { data("covers/packs/$slug/pack.json") }.getOrElse { fail(404, "Unknown pack") }
        val list = m.arr("files")!!.map { it.asString }.map { f ->
            val bytes = files("covers/packs/$slug/$f")?.size ?: fail(500, "Pack file $f is missing")
            mapOf("file" to f, "url" to "${r.base}/covers/packs/$slug/$f", "bytes" to bytes)
        }
        m.remove("files")
        return json(mapOf("ok" to true, "slug" to slug, "size" to list.sumOf { it["bytes"] as Int }, "files" to list)).asJsonObject
            .also { out -> m.entrySet().forEach { (k, v) -> out.add(k, v) } }
    }

    /** Weather has no source: the data file's days repeat over the range, spread from the first point (bottom) to the last (top). */
    private fun weather(r: Req): Any {
        val start = runCatching { LocalDate.parse(r.q("start")) }.getOrElse { fail(400, "start must be YYYY-MM-DD") }
        val end = runCatching { LocalDate.parse(r.q("end")) }.getOrElse { fail(400, "end must be YYYY-MM-DD") }
        if (end < start || end > start.plusDays(30)) fail(400, "The range must be 1 to 31 days")
        val pts = r.q("pts").split(';').filter { it.isNotBlank() }.take(40).ifEmpty { listOf("${r.q("lat")},${r.q("lon")}") }
        val w = data("weather.json")
        val days = w.arr("days")!!.map { it.asJsonObject }
        val eb = w.obj("ele")!!.num("bottom")!!; val et = w.obj("ele")!!.num("top")!!
        fun at(i: Int) = if (pts.size < 2) 1.0 else i.toDouble() / (pts.size - 1)
        fun mix(a: Double, b: Double, t: Double) = a + (b - a) * t
        return mapOf(
            "points" to pts.mapIndexed { i, p -> mapOf("name" to p, "ele" to mix(eb, et, at(i)).toInt()) },
            "days" to (0..(end.toEpochDay() - start.toEpochDay())).map { n ->
                val d = days[(n % days.size).toInt()]
                val b = d.obj("bottom")!!; val t = d.obj("top")!!
                mapOf("date" to start.plusDays(n).toString(), "kind" to "forecast", "refDate" to null,
                    "code" to d.num("code")?.toInt(), "pop" to d.num("pop")?.toInt(), "sun" to d.num("sun"), "freeze" to d.num("freeze")?.toInt(),
                    "pts" to pts.indices.map { i ->
                        fun v(k: String) = mix(b.num(k)!!, t.num(k)!!, at(i))
                        mapOf("tmin" to Math.round(v("tmin") * 10) / 10.0, "tmax" to Math.round(v("tmax") * 10) / 10.0, "snow" to Math.round(v("snow") * 10) / 10.0,
                            "depth" to v("depth").toInt(), "wind" to v("wind").toInt(), "gust" to v("gust").toInt())
                    })
            })
    }

    // ---------------- users and sessions ----------------

    private fun bearer(r: Req) = r.headers["authorization"]?.removePrefix("Bearer")?.trim().orEmpty()

    /** The signed-in caller: 401 without a valid token, 403 with the reason when banned. */
    private fun me(r: Req): User {
        val u = userByToken(bearer(r)) ?: fail(401, "Please sign in again")
        checkBan(u)
        u.days += today()
        return u
    }

    fun userByToken(t: String): User? = tokens[t]?.let { users[it] }?.takeIf { !it.deleted }
    fun checkBan(u: User) { u.username?.let { config.obj("banned")?.str(it) }?.let { fail(403, it) } }
    private fun user(id: String) = users[id] ?: fail(404, "No such user")
    private fun other(r: Req, key: String) = users[r.s(key)]?.takeIf { !it.deleted } ?: fail(404, "No such user")
    private fun byName(n: String) = users.values.firstOrNull { !it.deleted && it.username.equals(n.trim(), true) }

    private fun session(u: User): Any {
        checkBan(u)
        u.days += today()
        return mapOf("token" to secret().also { tokens[it] = u.id }, "user" to self(u))
    }

    fun pub(u: User) = mapOf(
        "id" to u.id, "nickname" to (if (u.deleted) "" else u.nickname), "avatar" to u.avatar, "no" to u.no,
        "bio" to u.profile["bio"].orEmpty(), "gender" to u.profile["gender"].orEmpty(), "region" to u.profile["region"].orEmpty(),
        "official" to (u.id == OFFICIAL_ID), "awards" to awards(u),
    )

    private fun self(u: User) = pub(u) + mapOf(
        "username" to u.username, "hasPassword" to (u.hash != null), "birthday" to u.profile["birthday"].orEmpty(),
        "email" to u.profile["email"].orEmpty(), "privileges" to listOfNotNull("coach".takeIf { u.coach == "approved" }),
        "blocked" to u.blocked.toList(),
    )

    /** Awards follow from state: the referrer medal, and the coach medals by lessons sent. The app keeps an award only with its name (zh, en). */
    private fun awards(u: User) = buildList {
        fun award(id: String, zh: String, en: String, date: String? = null) = add(mapOf("id" to id, "zh" to zh, "en" to en, "date" to date))
        if (invitees(u).count(::validInvite) >= need) award("referrer", "雪迹推荐官", "Ambassador")
        if (u.coach == "approved") {
            award("coach", "认证教练", "Certified Instructor", u.coachSince)
            val sent = courses.values.count { it.coach == u.id && it.status == "sent" }
            if (sent >= 10) award("coach-10", "桃李", "Ten Disciples")
            if (sent >= 50) award("coach-50", "大神", "Grand Master")
        }
    }

    private fun nickFree(n: String, except: User? = null) = users.values.none { !it.deleted && it !== except && it.nickname.equals(n, true) }
    private fun suggestions(n: String) = (1..40).map { "$n${rnd.nextInt(1000)}" }.distinct().filter { nickFree(it) }.take(3)
    private fun checkNick(n: String, except: User? = null): String {
        if (n.isEmpty() || n.length > 20) fail(400, "A nickname has 1 to 20 characters")
        if (!nickFree(n, except)) fail(409, "This nickname is taken", suggestions(n))
        return n
    }
    private fun nickCheck(n: String): Map<String, Any?> = try { checkNick(n); mapOf("ok" to true) }
        catch (e: HttpError) { mapOf("ok" to false, "error" to e.message, "suggestions" to e.suggestions) }

    private fun checkPw(pw: String) = pw.also { if (it.length < 6) fail(400, "A password has at least 6 characters") }
    private fun setPassword(u: User, pw: String) {
        u.salt = secret(); u.hash = sha(u.salt + checkPw(pw))
    }
    private fun passwordOk(u: User, pw: String) = u.hash != null && u.hash == sha(u.salt + pw)

    private fun checkUsername(n: String): String {
        if (!Regex("[A-Za-z0-9_.@-]{3,32}").matches(n)) fail(400, "A username has 3 to 32 letters, digits or _ . @ -")
        if (byName(n) != null) fail(409, "This username is taken")
        return n
    }

    private fun newUser(username: String?, nickname: String?): User {
        val nick = checkNick(nickname ?: username?.takeIf { nickFree(it) } ?: "Skier$nextNo")
        val u = User(newId(), nextNo++)
        u.nickname = nick
        u.username = username
        users[u.id] = u
        return u
    }

    private fun register(r: Req): Any {
        val name = checkUsername(r.s("username"))
        checkPw(r.pw("password"))
        val u = newUser(name, r.s("nickname").ifBlank { null })
        setPassword(u, r.pw("password"))
        return session(u)
    }

    private fun setLogin(r: Req, u: User): Any {
        if (u.hash != null && !passwordOk(u, r.pw("oldPassword"))) fail(400, "The current password is wrong")
        checkPw(r.pw("password"))
        val name = r.s("username")
        if (name.isNotBlank() && !name.equals(u.username, true)) u.username = checkUsername(name)
        if (u.username == null) fail(400, "Choose a username")
        setPassword(u, r.pw("password"))
        return session(u)
    }

    private fun login(r: Req): Any {
        val u = byName(r.s("username"))?.takeIf { passwordOk(it, r.pw("password")) }
            ?: fail(401, "Wrong username or password")
        return session(u)
    }

    private fun forgot(r: Req): Any {
        val u = byName(r.s("username")) ?: fail(404, "No account with this username")
        u.reset = digits(6); u.resetUntil = now() + 30 * 60_000
        println("[stubs] password reset code for ${u.username}: ${u.reset}")   // would be e-mailed
        val email = u.profile["email"].orEmpty()
        return mapOf("email" to email.takeIf { it.isNotBlank() }?.let { it.take(1) + "***@" + it.substringAfter('@') }, "noEmail" to email.isBlank(), "no" to u.no)
    }

    private fun reset(r: Req): Any {
        val u = byName(r.s("username"))?.takeIf { it.reset != null && it.reset == r.s("code") && now() < it.resetUntil }
            ?: fail(400, "The code is wrong or has expired")
        setPassword(u, r.pw("password"))
        u.reset = null
        return session(u)
    }

    private fun deleteAccount(r: Req, u: User): Any {
        if (u.hash != null) { if (!passwordOk(u, r.pw("password"))) fail(400, "The password is wrong") }
        else if (r.s("confirm") != "DELETE") fail(400, "Confirm with DELETE")
        u.deleted = true; u.username = null; u.avatar = null
        tokens.values.removeAll { it == u.id }
        users.values.forEach { unfriend(it, u) }
        groups.values.filter { u.id in it.members }.forEach { leaveGroup(it, u) }
        return ok()
    }

    private fun updateMe(r: Req, u: User): Any {
        val b = r.body
        if (b.has("newPassword")) {
            if (u.hash != null && !passwordOk(u, r.pw("oldPassword"))) fail(400, "The current password is wrong")
            setPassword(u, r.pw("newPassword"))
        }
        b.str("nickname")?.let { u.nickname = checkNick(it.trim(), u) }
        b.str("gender")?.let { if (it !in setOf("男", "女", "")) fail(400, "Unknown gender"); u.profile["gender"] = it }
        b.str("birthday")?.let { if (it.isNotEmpty() && !DATE.matches(it)) fail(400, "The birthday must be YYYY-MM-DD"); u.profile["birthday"] = it }
        b.str("email")?.trim()?.let { if (it.isNotEmpty() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) fail(400, "This e-mail address is not valid"); u.profile["email"] = it }
        b.str("bio")?.let { u.profile["bio"] = it.take(200) }
        b.str("region")?.let { u.profile["region"] = it.take(50) }
        return mapOf("user" to self(u))
    }

    private fun search(r: Req, u: User): Any {
        val q = r.q("q")
        val hits = if (q.isEmpty()) emptyList() else users.values.filter {
            !it.deleted && it !== u && (it.no.toString() == q || it.nickname.contains(q, true) || it.username?.contains(q, true) == true)
        }
        return mapOf("users" to hits.take(20).map(::pub))
    }

    private fun userInfo(r: Req, u: User): Any {
        val o = users[r.q("id")] ?: fail(404, "No such user")
        val rel = when { o === u -> "self"; o.id in u.friends -> "friend"; o.id in u.outgoing -> "out"; u.id in o.outgoing -> "in"; else -> "none" }
        return mapOf("user" to pub(o), "blocked" to (o.id in u.blocked), "official" to (o.id == OFFICIAL_ID), "relation" to rel)
    }

    // ---------------- friends, blocks, reports ----------------

    fun blocks(a: String?, b: String?) = a != null && b != null && users[a]?.blocked?.contains(b) == true
    private fun eitherBlocks(a: User, b: User) = blocks(a.id, b.id) || blocks(b.id, a.id)
    private fun incoming(u: User) = users.values.filter { !it.deleted && u.id in it.outgoing && !blocks(u.id, it.id) }

    private fun befriend(a: User, b: User) {
        a.friends += b.id; b.friends += a.id
        a.outgoing -= b.id; b.outgoing -= a.id
    }

    private fun unfriend(a: User, b: User) {
        a.friends -= b.id; b.friends -= a.id
        a.outgoing -= b.id; b.outgoing -= a.id
    }

    private fun friendRequest(u: User, o: User): Any {
        if (o === u) fail(400, "That's you")
        if (eitherBlocks(u, o)) fail(403, "You can't add this user")
        when {
            o.id in u.friends -> {}
            u.id in o.outgoing -> befriend(u, o)       // they asked first: this accepts
            else -> u.outgoing += o.id
        }
        return mapOf("status" to if (o.id in u.friends) "friends" else "requested")
    }

    private fun friendAccept(u: User, o: User): Any {
        if (o.id !in u.friends && u.id !in o.outgoing) fail(404, "No friend request from this user")
        if (eitherBlocks(u, o)) fail(403, "You can't add this user")
        befriend(u, o)
        return mapOf("status" to "friends")
    }

    private fun report(r: Req, u: User): Any {
        if (r.s("kind") !in setOf("user", "message", "group", "clip")) fail(400, "Unknown report kind")
        if (r.s("reason") !in setOf("harass", "sexual", "violence", "spam", "impersonate", "other")) fail(400, "Unknown reason")
        reports += r.body.deepCopy().apply { addProperty("from", u.id); addProperty("ts", now()) }
        return mapOf("message" to "Thanks, we will look into it.")
    }

    // ---------------- messages and badges ----------------

    private fun between(m: Msg, a: String, b: String) = (m.from == a && m.to == b) || (m.from == b && m.to == a)
    private fun msgJson(m: Msg) = mapOf("id" to m.id, "f" to m.from, "x" to m.to, "ts" to m.ts, "k" to m.kind, "gc" to m.gc, "gn" to m.gn, "t" to m.text)
    private fun visible(u: User) = msgs.filter { (it.from == u.id || it.to == u.id) && u.id !in it.hidden }
    private fun unread(u: User, m: Msg) = m.to == u.id && !m.read && !blocks(u.id, m.from)

    private fun threads(u: User): Any = mapOf("threads" to visible(u).groupBy { if (it.from == u.id) it.to else it.from }.map { (o, list) ->
        mapOf("user" to pub(user(o)), "last" to msgJson(list.last()), "unread" to list.count { unread(u, it) },
            "friend" to (o in u.friends), "official" to (o == OFFICIAL_ID))
    })

    private fun messages(r: Req, u: User): Any {
        val w = r.q("with"); val since = r.q("since").toLongOrNull() ?: 0
        val list = visible(u).filter { between(it, u.id, w) }
        list.forEach { if (it.to == u.id) it.read = true }
        return mapOf("messages" to list.filter { it.ts > since }.map(::msgJson))
    }

    private fun sendMessage(u: User, o: User, text: String): Any {
        if (text.isBlank() || text.length > 2000) fail(400, "A message has 1 to 2000 characters")
        if (eitherBlocks(u, o)) fail(403, "You can't message this user")
        return mapOf("message" to msgJson(Msg(u.id, o.id, text).also { msgs += it }))
    }

    private fun badges(u: User): Any = mapOf(
        "unread" to visible(u).count { unread(u, it) },
        "requests" to incoming(u).size,
        "live" to groups.values.filter { u.id in it.members }.map { it to onlineIds(it) }.filter { it.second.isNotEmpty() }
            .map { (g, on) -> mapOf("id" to g.id, "code" to g.code, "name" to g.name, "online" to on.size, "course" to g.course) },
    )

    // ---------------- referral, reviews, beta ----------------

    private fun invitees(u: User) = users.values.filter { it.inviter == u.id && !it.deleted }
    /** The app's rule: an invited friend counts once they used the app on two different days. */
    private fun validInvite(u: User) = u.days.size >= 2
    private fun canClaim(u: User) = u.inviter == null && now() - u.created < 7 * DAY

    private fun referral(r: Req, u: User): Any {
        val inv = invitees(u)
        val valid = inv.count(::validInvite)
        return mapOf(
            "code" to u.no.toString(), "link" to qrJson(myQr(u))["url"], "valid" to valid, "pending" to inv.size - valid, "need" to need,
            "referrer" to (valid >= need), "canClaim" to canClaim(u),
            "invited" to inv.map { mapOf("nickname" to it.nickname, "avatar" to it.avatar, "joined" to it.invitedOn, "status" to if (validInvite(it)) "valid" else "pending") },
            "invitedBy" to u.inviter?.let { users[it] }?.let { mapOf("nickname" to it.nickname, "avatar" to it.avatar) },
        )
    }

    private fun claim(r: Req, u: User): Any {
        val inviter = users.values.firstOrNull { !it.deleted && it.no.toString() == r.s("code") } ?: fail(404, "No user with this code")
        if (inviter === u) fail(400, "That's your own code")
        if (u.inviter != null) fail(409, "You already entered an invite code")
        if (!canClaim(u)) fail(400, "Invite codes can be entered in the first 7 days only")
        u.inviter = inviter.id; u.invitedOn = today()
        befriend(u, inviter)   // the app tells the user they are now friends
        return mapOf("inviter" to mapOf("nickname" to inviter.nickname))
    }

    private fun review(r: Req, u: User): Any {
        val stars = r.body.num("stars")?.toInt() ?: 0
        val install = r.headers["x-install-id"].orEmpty()
        val prod = r.s("prod").ifBlank { "snow" }
        if (stars !in 1..5) fail(400, "Give 1 to 5 stars")
        if (r.s("text").length < 5) fail(400, "Please write at least 5 characters")
        if (reviews.any { it.prod == prod && (it.user == u.id || (install.isNotEmpty() && it.install == install)) }) fail(409, "You have already rated the app")
        reviews += Review(u.id, install, prod, stars, r.s("text"), r.s("tag"))
        return mapOf("message" to "Thanks for your review!")
    }

    private fun betaActivate(r: Req, u: User): Any {
        val code = r.s("code").uppercase()
        if (config.arr("betaCodes")?.none { it.asString == code } != false) fail(400, "This activation code is not valid")
        if (betaCodesUsed[code].let { it != null && it != u.id }) fail(409, "This activation code has already been used")
        if (u.betaNo == 0) { u.betaNo = betaCodesUsed.size + 1; u.betaSince = today(); betaCodesUsed[code] = u.id }
        return mapOf("no" to u.betaNo)
    }

    // ---------------- QR codes ----------------

    private fun newQr(kind: String, owner: String, target: String, exp: Long): Qr {
        val taken = qrs.values.filter { it.on }.map { it.short }.toSet()
        val short = generateSequence { digits(6) }.first { it !in taken }
        return Qr(secret(), short, kind, owner, target, exp).also { qrs[it.token] = it }
    }

    private fun myQr(u: User) = u.qr ?: newQr("friend", u.id, u.id, 0).also { u.qr = it }
    fun qrJson(q: Qr) = mapOf("url" to "https://tracker.example/q/${q.token}", "short" to q.short, "exp" to q.exp.takeIf { it > 0 }, "token" to q.token)

    private fun findQr(t: String, s: String): Qr =
        (if (t.isNotEmpty()) qrs[t] else qrs.values.firstOrNull { it.on && it.short == s }) ?: fail(404, "This code is not valid")

    /** Why a code can't be used, or null when it can. */
    private fun qrProblem(q: Qr): String? = when {
        !q.on -> "This code was switched off"
        q.exp in 1 until now() -> "This code has expired"
        q.kind == "group" && groups[q.target] == null || q.kind == "course" && courses[q.target] == null -> "This group no longer exists"
        users[q.owner]?.deleted != false -> "This account no longer exists"
        else -> null
    }

    private fun resolve(q: Qr): Any {
        val owner = user(q.owner)
        val g = groups[q.target] ?: courses[q.target]?.let { groups[it.groupId] }
        val c = courses[q.target]
        return mapOf("kind" to q.kind, "valid" to (qrProblem(q) == null), "reason" to qrProblem(q).orEmpty(),
            "from" to mapOf("nickname" to owner.nickname, "avatar" to owner.avatar),
            "group" to g?.let { mapOf("name" to it.name, "memberCount" to it.members.size) },
            "course" to c?.let { mapOf("coachNickname" to owner.nickname, "resortName" to it.resortName, "date" to it.date) },
            "exp" to q.exp.takeIf { it > 0 })
    }

    private fun accept(u: User, q: Qr): Any {
        qrProblem(q)?.let { fail(410, it) }
        val owner = user(q.owner)
        if (q.kind == "friend") {
            if (owner === u) fail(400, "That's your own code")
            if (eitherBlocks(u, owner)) fail(403, "You can't add this user")
            val already = owner.id in u.friends
            befriend(u, owner)
            return mapOf("kind" to "friend", "already" to already, "friend" to pub(owner))
        }
        val c = courses[q.target]
        val g = groups[c?.groupId ?: q.target] ?: fail(410, "This group no longer exists")
        val already = u.id in g.members
        addMember(g, u)
        return mapOf("kind" to q.kind, "already" to already, "group" to groupJson(g), "courseId" to c?.id)
    }

    private fun groupQr(r: Req, u: User): Any {
        val g = group(r, u, owner = true)
        val days = r.body.num("days")?.toInt() ?: 7
        if (days !in 1..365) fail(400, "days must be 1 to 365")
        g.qr?.on = false
        return qrJson(newQr("group", u.id, g.id, now() + days * DAY).also { g.qr = it })
    }

    // ---------------- groups ----------------

    fun groupByCode(code: String) = groups.values.firstOrNull { it.code == code }
    fun onlineIds(g: Group) = channel.online(g.code).filter { it in g.members }

    fun groupJson(g: Group) = onlineIds(g).let { on ->
        mapOf("id" to g.id, "code" to g.code, "name" to g.name, "owner" to g.owner, "members" to g.members.map { pub(user(it)) },
            "online" to on.size, "onlineIds" to on, "qr" to g.qr?.takeIf { it.on }?.let(::qrJson), "course" to g.course, "muted" to g.muted.toList())
    }

    private fun groupName(r: Req) = r.s("name").also { if (it.isEmpty() || it.length > 30) fail(400, "A group name has 1 to 30 characters") }

    private fun newGroup(name: String, owner: User, course: String?): Group {
        val code = generateSequence { digits(6) }.first { it != Channel.TEST_ROOM && groupByCode(it) == null }
        return Group(newId(), code, name, owner.id, course).also { it.members += owner.id; groups[it.id] = it }
    }

    /** The group named by body.groupId, which the caller must be in (and own, with [owner]). */
    private fun group(r: Req, u: User, owner: Boolean): Group {
        val g = groups[r.s("groupId")] ?: fail(404, "No such group")
        if (u.id !in g.members) fail(403, "You are not in this group")
        if (owner && g.owner != u.id) fail(403, "Only the group owner can do this")
        return g
    }

    private fun addMember(g: Group, u: User) {
        g.members += u.id
        courses[g.course]?.let { if (it.coach != u.id) it.students += u.id }
    }

    private fun joinByCode(r: Req, u: User): Any {
        val g = groupByCode(r.s("code")) ?: fail(404, "No group with this code")
        addMember(g, u)
        return mapOf("group" to groupJson(g))
    }

    private fun addToGroup(r: Req, u: User): Any {
        val g = group(r, u, owner = false)
        val o = other(r, "userId")
        if (o.id !in u.friends) fail(403, "You can only add friends")
        if (eitherBlocks(u, o)) fail(403, "You can't add this user")
        if (o.id !in g.members) {
            addMember(g, o)
            msgs += Msg(u.id, o.id, "${u.nickname} added you to ${g.name}", "group", g.code, g.name)
        }
        return mapOf("group" to groupJson(g))
    }

    private fun leaveGroup(g: Group, u: User) {
        g.members -= u.id; g.muted -= u.id
        if (g.owner == u.id) g.members.firstOrNull()?.let { g.owner = it } ?: deleteGroup(g)
    }

    private fun deleteGroup(g: Group) {
        groups.remove(g.id)
        g.qr?.on = false
        channel.closeRoom(g.code, "This group was deleted")
    }

    private fun mute(r: Req, u: User): Any {
        val g = group(r, u, owner = true)
        val o = other(r, "userId")
        if (o.id !in g.members) fail(404, "This user is not in the group")
        if (r.body.bool("on") ?: fail(400, "on must be true or false")) g.muted += o.id else g.muted -= o.id
        channel.mutedChanged(g)
        return mapOf("group" to groupJson(g))
    }

    // ---------------- coach ----------------

    private fun coach(r: Req) = me(r).also { if (it.coach != "approved") fail(403, "Only certified instructors can do this") }
    private fun eligible(u: User) = u.coach == "approved" || invitees(u).count(::validInvite) >= need

    private fun coachMe(u: User): Any = mapOf(
        "eligible" to eligible(u), "status" to u.coach, "reason" to "", "fee" to (config.num("coachFee") ?: 0.0),
        "profile" to u.coachProfile?.deepCopy()?.apply { addProperty("since", u.coachSince) },
    )

    /** There is no reviewer here: a complete application from an eligible user is approved at once. */
    private fun coachApply(r: Req, u: User): Any {
        if (!eligible(u)) fail(403, "Invite $need friends who use the app before applying")
        val b = r.body
        for (k in listOf("realName", "resortName", "discipline")) if (r.s(k).isBlank()) fail(400, "$k is required")
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(r.s("email"))) fail(400, "A valid e-mail address is required")
        val certList = b.arr("certs")?.map { it.asJsonObject }.orEmpty()
        if (certList.isEmpty()) fail(400, "Add at least one certificate")
        if (certList.any { c -> c.arr("images")?.takeIf { it.size() > 0 }?.any { certs[it.asString]?.first != u.id } != false }) fail(400, "Upload the certificate images first")
        u.coachProfile = JsonObject().also { p ->
            listOf("realName", "resortId", "resortName", "discipline", "email", "phone").forEach { p.addProperty(it, r.s(it)) }
            p.add("levels", b.arr("levels") ?: JsonArray()); p.add("certs", b.arr("certs"))
        }
        if (u.coach != "approved") { u.coach = "approved"; u.coachSince = today() }
        return coachMe(u)
    }

    private fun myBooking(u: User, id: String) = bookings[id]?.takeIf { it.coach == u.id } ?: fail(404, "No such booking")

    private fun bookingJson(b: Booking) = b.data.deepCopy().apply {
        addProperty("id", b.id); addProperty("courseId", b.courseId)
        add("students", json(b.data.arr("students")!!.map { it.asJsonObject }.map { s ->
            s.str("userId")?.let { id -> val o = users[id]; mapOf("userId" to id, "nickname" to (o?.takeIf { !it.deleted }?.nickname ?: ""), "avatar" to o?.avatar, "gone" to (o?.deleted != false)) } ?: s
        }))
    }

    private fun saveBooking(r: Req, u: User): Any {
        val b = r.body.deepCopy()
        if (!DATE.matches(b.str("date").orEmpty())) fail(400, "date must be YYYY-MM-DD")
        if (b.str("slot") !in setOf("full", "am", "pm")) fail(400, "slot must be full, am or pm")
        if ((b.str("note")?.length ?: 0) > 500) fail(400, "The note has at most 500 characters")
        val students = b.arr("students")?.map { it.asJsonObject } ?: fail(400, "students is required")
        if (students.any { s -> s.str("userId")?.let { users[it] == null } ?: s.str("name").isNullOrBlank() }) fail(400, "Each student needs a known userId or a name")
        val bk = r.s("id").ifBlank { null }?.let { myBooking(u, it) } ?: Booking(newId(), u.id, b).also { bookings[it.id] = it }
        b.remove("id"); b.remove("courseId")
        bk.data = b
        return mapOf("booking" to bookingJson(bk))
    }

    // ---------------- courses ----------------

    private fun myCourse(u: User, id: String) = courses[id]?.takeIf { it.coach == u.id }?.also(::expire) ?: fail(404, "No such course")
    /** A live course past its automatic end becomes a draft. */
    private fun expire(c: Course) { if (c.status == "live" && now() > c.autoEnd) { c.status = "draft"; c.end = c.autoEnd; c.qr?.on = false } }

    private fun courseJson(c: Course) = mapOf(
        "id" to c.id, "coach" to c.coach, "bookingId" to c.bookingId, "date" to c.date, "tz" to c.tz, "resortId" to c.resortId,
        "resortName" to c.resortName, "groupId" to c.groupId, "start" to c.start, "end" to c.end.takeIf { it > 0 }, "night" to c.night,
        "autoEnd" to c.autoEnd, "students" to c.students.toList(), "status" to c.status,
    )

    /** Starts a lesson: the course, its group (coach and the booking's app users) and a QR code valid until the automatic end (start + 4 h). */
    private fun courseStart(r: Req, u: User): Any {
        val bk = r.s("bookingId").ifBlank { null }?.let { myBooking(u, it) }
        val zone = runCatching { ZoneId.of(r.s("tz")) }.getOrDefault(ZoneId.of("Asia/Shanghai"))
        val local = java.time.ZonedDateTime.now(zone)
        val resortName = r.s("resortName").ifBlank { bk?.data?.str("resortName").orEmpty() }
        val id = newId()
        val g = newGroup("${resortName.ifBlank { "Lesson" }} ${local.toLocalDate()}".take(30), u, id)
        val c = Course(id, u.id, bk?.id.orEmpty(), local.toLocalDate().toString(), zone.id, r.s("resortId").ifBlank { bk?.data?.str("resortId").orEmpty() },
            resortName, g.id, now(), now() + 4 * 3_600_000L, local.hour >= 17)
        courses[id] = c
        bk?.data?.arr("students")?.mapNotNull { it.asJsonObject.str("userId") }?.mapNotNull { users[it] }?.forEach { addMember(g, it) }
        bk?.courseId = id
        c.qr = newQr("course", u.id, id, c.autoEnd).also { g.qr = it }
        return mapOf("course" to courseJson(c), "group" to groupJson(g), "qr" to qrJson(c.qr!!))
    }

    private fun courseUpload(r: Req, u: User): Any {
        val c = courses[r.s("courseId")] ?: fail(404, "No such course")
        if (u.id != c.coach && u.id !in c.students) fail(403, "You are not in this course")
        val seq = r.body.num("seq")?.toInt() ?: fail(400, "seq is required")
        val t0 = r.body.num("t0")?.toLong() ?: fail(400, "t0 is required")
        val pts = runCatching {
            val text = GZIPInputStream(Base64.getDecoder().decode(r.s("pts")).inputStream()).readBytes().toString(Charsets.UTF_8)
            JsonParser.parseString(text).asJsonArray.map { it.asJsonArray }   // [[secSinceT0, lat, lon, alt, acc, speed], ...]
                .map { p -> json(listOf(t0 + (p[0].asDouble * 1000).toLong(), p[1].asDouble, p[2].asDouble, p[3].asDouble)) }
        }.getOrElse { fail(400, "pts must be base64 of gzipped JSON [[t, lat, lon, alt, ...], ...]") }
        if (!c.seqs.getOrPut(u.id) { HashSet() }.add(seq)) return ok()   // a repeated upload
        pts.forEach(c.pts.getOrPut(u.id) { JsonArray() }::add)
        r.body.obj("summary")?.let { c.sums[u.id] = it }
        return ok()
    }

    private fun sum(o: JsonObject?) = o?.let { s -> listOf("runs", "lifts", "distanceM", "verticalM", "maxKmh", "durationS").associateWith { s.num(it) ?: 0.0 } }

    private fun draftStudent(c: Course, uid: String): Map<String, Any?> {
        val prev = courses.values.filter { it.start < c.start && uid in it.students && it.sums[uid] != null }.maxByOrNull { it.start }
        val now = sum(c.sums[uid]); val before = sum(prev?.sums?.get(uid))
        return mapOf("userId" to uid, "summary" to now, "prev" to prev?.let { mapOf("date" to it.date, "summary" to before) },
            "diff" to if (now != null && before != null) now.mapValues { (k, v) -> v - before.getValue(k) } else null,
            "verified" to ((c.pts[uid]?.size() ?: 0) > 0))
    }

    private fun ext(c: Course) = bookings[c.bookingId]?.data?.arr("students")?.map { it.asJsonObject }?.filter { it.str("userId") == null }.orEmpty()

    private fun courseGet(r: Req, id: String): Any {
        val u = me(r)
        val c = courses[id] ?: fail(404, "No such course")
        if (u.id != c.coach && u.id !in c.students && groups[c.groupId]?.members?.contains(u.id) != true) fail(403, "You are not in this course")
        expire(c)
        val coach = user(c.coach)
        val ids = listOf(c.coach) + c.students
        return mapOf(
            "course" to courseJson(c),
            "coach" to mapOf("nickname" to coach.nickname, "avatar" to coach.avatar),
            "members" to ids.mapIndexed { i, uid -> val o = user(uid)
                mapOf("userId" to uid, "role" to if (i == 0) "coach" else "student", "color" to i,
                    "user" to mapOf("nickname" to if (o.deleted) "" else o.nickname, "avatar" to o.avatar),
                    "pts" to (c.pts[uid] ?: JsonArray()), "summary" to c.sums[uid], "verified" to if (i == 0) null else (c.pts[uid]?.size() ?: 0) > 0)
            },
            "qr" to c.qr?.takeIf { it.on }?.let(::qrJson),
            "draft" to if (c.status == "live" || u.id != c.coach) null else mapOf("coach" to sum(c.sums[c.coach]),
                "students" to c.students.map { draftStudent(c, it) },
                "ext" to ext(c).mapIndexed { i, s -> mapOf("key" to "ext$i", "name" to s.str("name"), "hasEmail" to !s.str("email").isNullOrBlank()) }),
            "sent" to c.sent,
            "photos" to c.photos.map { mapOf("id" to it, "url" to "/files/$it") },
            "mine" to if (c.status != "live" && u.id in c.students) draftStudent(c, u.id) else null,
        )
    }

    /** Sends the lesson summary. Mail is not sent from here: the recipients are only counted and logged. */
    private fun courseSend(r: Req, u: User): Any {
        val c = myCourse(u, r.s("courseId"))
        if (c.status == "live") { c.end = now(); c.status = "draft"; c.qr?.on = false }
        val photos = r.body.arr("photos")?.map { it.asString }.orEmpty()
        if (photos.any { it !in uploads }) fail(400, "Unknown photo")
        val mapImg = r.s("mapImg").ifBlank { null }?.also { if (it !in uploads) fail(400, "Unknown map image") }
        val mails = c.students.mapNotNull { users[it]?.profile?.get("email") }.filter { it.isNotBlank() } + ext(c).mapNotNull { it.str("email") }.filter { it.isNotBlank() }
        if (mails.isNotEmpty()) println("[stubs] lesson summary ${c.id} would be mailed to ${mails.joinToString()}")
        c.sent = json(mapOf("auto" to false, "comments" to (r.body.obj("comments") ?: JsonObject()), "skillLabels" to (r.body.obj("skillLabels") ?: JsonObject()),
            "photos" to photos.map { mapOf("id" to it, "url" to "/files/$it") }, "mapImg" to mapImg?.let { mapOf("url" to "/files/$it") },
            "mail" to mapOf("total" to mails.size, "ok" to mails.size, "failed" to 0))).asJsonObject
        c.status = "sent"
        return ok()
    }

    private fun records(u: User): Any = mapOf("courses" to courses.values.filter { it.coach == u.id || u.id in it.students }.onEach(::expire).sortedByDescending { it.start }.map { c ->
        val coach = user(c.coach)
        mapOf("id" to c.id, "date" to c.date, "resortName" to c.resortName, "role" to if (c.coach == u.id) "coach" else "student",
            "coach" to mapOf("nickname" to coach.nickname, "avatar" to coach.avatar), "students" to c.students.size,
            "summary" to c.sums[u.id], "status" to c.status, "start" to c.start)
    })
}
