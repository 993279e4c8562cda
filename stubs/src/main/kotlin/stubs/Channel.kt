/*
 * Runs group rooms keyed by a six-digit code over WebSocket, with every entry point locked on the
 * backend object, including the once-a-second timer. The admit method checks an upgrade request
 * before a Sock exists. When the socket opens, opened adds or replaces the member and sends a
 * welcome, and each text frame then goes through message, which dispatches on the type field. The
 * room keeps one floor holder, and each member's last release time lets a clip arrive up to ten
 * seconds after the floor is dropped. The tick job frees a floor held over sixty seconds and moves
 * the test buddy in a circle.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoWSD
import java.io.IOException
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin

/** The group channel: rooms by 6-digit code over WebSocket at /ws (stubs/PROTOCOL.md). Runs under the backend's lock. */
internal class Channel(private val b: Backend) {
    companion object {
        const val TEST_ROOM = "000000"
        const val BUDDY = "g_testbuddy"
        const val MAX_TALK_MS = 60_000L
        const val CLIP_GRACE_MS = 10_000L
        private val PALETTE = longArrayOf(0xFF3DDC84, 0xFF5B4BA8, 0xFF1E78A8, 0xFFFFB37A, 0xFF6B7A31, 0xFFA83E4F, 0xFF0EA5A5, 0xFFE5484D).map { it.toInt() }
    }

    class Who(val room: String, val id: String, val userId: String?, val name: String, val avatar: String?)

    class Member(val id: String, val userId: String?, val name: String, val avatar: String?, val color: Int) {
        var sock: Sock? = null
        var loc: JsonObject? = null
        fun json() = mapOf("id" to id, "name" to name, "color" to color, "avatar" to avatar) + (loc?.entrySet()?.associate { it.key to it.value } ?: emptyMap())
    }

    class Room(val code: String) {
        val members = LinkedHashMap<String, Member>()
        var talker: String? = null
        var since = 0L
        val released = HashMap<String, Long>()
        var meet: Map<String, Any?>? = null
        var center: DoubleArray? = null
        var step = 0
    }

    inner class Sock(h: IHTTPSession, val who: Who) : NanoWSD.WebSocket(h) {
        override fun onOpen() = opened(this)
        override fun onClose(code: NanoWSD.WebSocketFrame.CloseCode?, reason: String?, remote: Boolean) = closed(this)
        override fun onMessage(f: NanoWSD.WebSocketFrame) = message(this, f.textPayload)
        override fun onPong(f: NanoWSD.WebSocketFrame) {}
        override fun onException(e: IOException) {}
    }

    private val rooms = HashMap<String, Room>()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stubs-channel").apply { isDaemon = true } }

    init { b.channel = this }

    fun start() { timer.scheduleAtFixedRate({ later { tick() } }, 1, 1, TimeUnit.SECONDS) }
    fun stop() { timer.shutdownNow() }

    /** Who may open the channel, or an HttpError (answered before the upgrade). */
    fun admit(h: IHTTPSession, base: String): Who = synchronized(b) {
        fun p(k: String) = h.parameters[k]?.firstOrNull()?.trim().orEmpty()
        val room = p("room"); val token = p("token")
        if (h.uri != "/ws") throw HttpError(404, "The channel is at /ws")
        if (!Regex("\\d{6}").matches(room)) throw HttpError(400, "room must be a 6-digit code")
        val u = if (token.isEmpty()) null else b.userByToken(token) ?: throw HttpError(401, "Please sign in again")
        u?.let(b::checkBan)
        if (room != TEST_ROOM) {
            if (u == null) throw HttpError(401, "Please sign in to join a group")
            val g = b.groupByCode(room) ?: throw HttpError(404, "No group with this code")
            if (u.id !in g.members) throw HttpError(403, "You are not in this group")
        }
        val id = u?.id ?: p("id").takeIf { it.length in 1..64 && !it.startsWith("g_") } ?: throw HttpError(400, "id is required")
        Who(room, id, u?.id, p("name").take(30).ifBlank { u?.nickname ?: "Guest" }, u?.avatar?.let { base + it })
    }

    /** User ids present in a room (for Group.online / onlineIds and badges.live). */
    fun online(code: String) = rooms[code]?.members?.values?.mapNotNull { it.userId }.orEmpty()

    fun mutedChanged(g: Group) {
        val r = rooms[g.code] ?: return
        toAll(r, mapOf("type" to "muted", "ids" to g.muted.toList()))
        r.talker?.let { t -> if (r.members[t]?.userId in g.muted) release(r) }
    }

    fun closeRoom(code: String, why: String) {
        rooms[code]?.members?.values?.forEach { m ->
            send(m, mapOf("type" to "error", "error" to why))
            m.sock?.let { s -> runCatching { s.close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, why, false) } }
        }
    }

    private fun later(block: () -> Unit) = runCatching { synchronized(b, block) }.onFailure { System.err.println("[stubs] channel: $it") }

    private fun opened(s: Sock): Unit = synchronized(b) {
        val w = s.who
        val r = rooms.getOrPut(w.room) { Room(w.room) }
        if (w.room == TEST_ROOM && BUDDY !in r.members) r.members[BUDDY] = Member(BUDDY, null, "Test buddy", null, PALETTE.last())
        val old = r.members[w.id]
        val used = r.members.values.map { it.color }
        val m = Member(w.id, w.userId, w.name, w.avatar, old?.color ?: PALETTE.firstOrNull { it !in used } ?: PALETTE[r.members.size % PALETTE.size])
        m.sock = s; m.loc = old?.loc
        r.members[w.id] = m
        old?.sock?.let { runCatching { it.close(NanoWSD.WebSocketFrame.CloseCode.NormalClosure, "Joined again elsewhere", false) } }
        send(m, mapOf("type" to "welcome", "myId" to m.id, "room" to r.code, "members" to r.members.values.map { it.json() },
            "talker" to r.talker, "meet" to r.meet, "group" to b.groupByCode(r.code)?.let(b::groupJson)))
        toAll(r, mapOf("type" to "join", "member" to m.json()), except = m.id)
    }

    private fun closed(s: Sock): Unit = synchronized(b) {
        val r = rooms[s.who.room] ?: return
        val m = r.members[s.who.id]?.takeIf { it.sock === s } ?: return   // replaced by a newer connection
        r.members.remove(m.id)
        if (r.talker == m.id) release(r)
        toAll(r, mapOf("type" to "leave", "id" to m.id))
        if (r.members.values.none { it.sock != null }) rooms.remove(r.code)
    }

    private fun message(s: Sock, text: String): Unit = synchronized(b) {
        val r = rooms[s.who.room] ?: return
        val me = r.members[s.who.id]?.takeIf { it.sock === s } ?: return
        val m = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return error(me, "Messages are JSON objects")
        when (m.str("type")) {
            "loc" -> {
                val lat = m.num("lat"); val lon = m.num("lon")
                if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) return error(me, "loc needs lat and lon")
                me.loc = json(mapOf("lat" to lat, "lon" to lon, "alt" to m.num("alt"), "speed" to m.num("speed"), "activity" to m.str("activity"),
                    "battery" to m.num("battery")?.toInt(), "updatedAt" to now())).asJsonObject
                if (r.code == TEST_ROOM && r.center == null) r.center = doubleArrayOf(lat, lon)
                relay(r, me, locMsg(me))
            }
            "talk_start" -> when {
                muted(r, me) -> send(me, mapOf("type" to "busy", "reason" to "muted"))
                r.talker != null && r.talker != me.id -> send(me, mapOf("type" to "busy", "reason" to "busy", "talker" to r.talker))
                else -> { r.talker = me.id; r.since = now(); toAll(r, mapOf("type" to "floor", "talker" to me.id)) }
            }
            "talk_end" -> if (r.talker == me.id) release(r)
            "clip" -> clip(r, me, m)
            "meet" -> {
                val lat = m.num("lat") ?: return error(me, "meet needs lat and lon"); val lon = m.num("lon") ?: return error(me, "meet needs lat and lon")
                r.meet = mapOf("lat" to lat, "lon" to lon, "byId" to me.id, "byName" to me.name)
                toAll(r, mapOf("type" to "meet", "point" to r.meet))
            }
            "meet_clear" -> { r.meet = null; toAll(r, mapOf("type" to "meet")) }
            "alert" -> relay(r, me, mapOf("type" to "alert", "kind" to m.str("kind").orEmpty(), "memberId" to me.id, "name" to me.name,
                "lat" to (m.num("lat") ?: me.loc?.num("lat")), "lon" to (m.num("lon") ?: me.loc?.num("lon")), "text" to m.str("text").orEmpty(), "at" to now()))
            "ping" -> send(me, mapOf("type" to "pong"))
            else -> error(me, "Unknown message type ${m.str("type")}")
        }
    }

    private fun clip(r: Room, me: Member, m: JsonObject) {
        val id = m.str("id")?.takeIf { it.isNotBlank() } ?: newId()
        val ms = m.num("ms")?.toInt() ?: 0
        val data = m.str("data").orEmpty()
        val problem = when {
            muted(r, me) -> "You are muted in this group"
            r.talker != me.id && now() - (r.released[me.id] ?: 0L) > CLIP_GRACE_MS -> "Take the floor (talk_start) before sending a clip"
            ms !in 1..MAX_TALK_MS.toInt() + 1000 -> "A clip lasts 1 ms to 60 s"
            runCatching { Base64.getDecoder().decode(data) }.getOrNull()?.size !in 3..MAX_TALK_MS.toInt() * 16 -> "data must be the base64 of a Clip stream"
            else -> null
        }
        if (problem != null) return send(me, mapOf("type" to "error", "error" to problem, "id" to id))
        val rate = m.num("rate")?.toInt() ?: 16000
        send(me, mapOf("type" to "ack", "id" to id))
        relay(r, me, mapOf("type" to "clip", "id" to id, "from" to me.id, "name" to me.name, "ms" to ms, "ts" to now(), "rate" to rate, "data" to data))
        if (r.code == TEST_ROOM) timer.schedule({ later {
            val rr = rooms[TEST_ROOM] ?: return@later
            toAll(rr, mapOf("type" to "clip", "id" to "echo-$id", "from" to BUDDY, "name" to rr.members[BUDDY]?.name, "ms" to ms, "ts" to now(), "rate" to rate, "data" to data))
        } }, 1, TimeUnit.SECONDS)
    }

    private fun tick() {
        for (r in rooms.values) {
            if (r.talker != null && now() - r.since > MAX_TALK_MS) release(r)
            val buddy = r.members[BUDDY] ?: continue
            val c = r.center ?: b.testCenter
            val a = 2 * Math.PI * (r.step++ % 120) / 120                 // one lap of ~270 m every 2 minutes
            val lat = c[0] + 0.0012 * sin(a)
            buddy.loc = json(mapOf("lat" to lat, "lon" to c[1] + 0.0012 * cos(a) / cos(Math.toRadians(lat)), "alt" to 1800 + 20 * sin(a),
                "speed" to 7.0, "activity" to "RUN", "battery" to 100, "updatedAt" to now())).asJsonObject
            toAll(r, locMsg(buddy))
        }
    }

    private fun release(r: Room) {
        r.talker?.let { r.released[it] = now() }
        r.talker = null
        toAll(r, mapOf("type" to "floor"))
    }

    private fun muted(r: Room, m: Member) = m.userId != null && b.groupByCode(r.code)?.muted?.contains(m.userId) == true
    private fun locMsg(m: Member) = mapOf("type" to "loc", "id" to m.id) + (m.loc?.entrySet()?.associate { it.key to it.value } ?: emptyMap())
    private fun error(m: Member, e: String) = send(m, mapOf("type" to "error", "error" to e))

    private fun send(m: Member, msg: Map<String, Any?>) = sendText(m, json(msg).toString())
    private fun sendText(m: Member, text: String) { m.sock?.let { s -> runCatching { s.send(text) } } }
    private fun toAll(r: Room, msg: Map<String, Any?>, except: String? = null) =
        json(msg).toString().let { t -> r.members.values.filter { it.id != except }.forEach { sendText(it, t) } }
    /** To the others in the room, except those who block the sender. */
    private fun relay(r: Room, from: Member, msg: Map<String, Any?>) =
        json(msg).toString().let { t -> r.members.values.filter { it !== from && !b.blocks(it.userId, from.userId) }.forEach { sendText(it, t) } }
}
