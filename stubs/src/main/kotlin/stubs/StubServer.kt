/*
 * A small working replacement of the app's server, written from the app's client calls alone
 * (src/main/java/com/rentetor/tracker/account/Api*.kt and the code that reads their answers), for
 * local runs and the app's tests. It keeps all state in memory; static content (resort covers and
 * info, the offline pack, transport, ads) comes from stubs/data/. Weather has no source here:
 * /api/weather answers the requested days and points from stubs/data/weather.json.
 * The group channel (WebSocket, same port) is described in stubs/PROTOCOL.md.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java -Dport=8080
 *        (-Ddata=DIR: files there replace those of stubs/data, e.g. a config.json with "referralNeed": 0)
 * In-process: StubServer(0).apply { start() } ... port ... stop()
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoWSD
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.util.logging.Level
import java.util.logging.Logger

/** [port] 0 picks a free port (read it from [port] after [start]); [dataDir] overrides files of stubs/data. */
class StubServer(port: Int = 8080, private val dataDir: File? = null) {
    private val backend = Backend(::dataFile)
    private val channel = Channel(backend)

    private val http = object : NanoWSD(port) {
        override fun serve(s: IHTTPSession): Response = try {
            if (isWebsocketRequested(s)) { channel.admit(s, base(s)); super.serve(s) } else answer(s)
        } catch (e: HttpError) {
            reply(e.status, json(buildMap { put("error", e.message); if (e.suggestions.isNotEmpty()) put("suggestions", e.suggestions) }))
        } catch (e: Exception) {
            System.err.println("[stubs] ${s.method} ${s.uri}: $e")
            reply(500, json(mapOf("error" to "Server error: $e")))
        }

        override fun openWebSocket(h: IHTTPSession): WebSocket = channel.Sock(h, channel.admit(h, base(h)))
    }

    /** The port actually listened on. */
    val port: Int get() = http.listeningPort

    fun start() {
        Logger.getLogger(NanoHTTPD::class.java.name).level = Level.OFF
        Logger.getLogger(NanoWSD::class.java.name).level = Level.OFF
        http.start(0, true)   // no read timeout: channel sockets stay open while idle
        channel.start()
    }

    fun stop() {
        channel.stop()
        http.stop()
    }

    /** A file of stubs/data: from [dataDir] when it has it, else from the class path (/stubs/data/...). */
    private fun dataFile(name: String): ByteArray? {
        if (name.split('/').any { it == ".." || it.isEmpty() }) return null
        dataDir?.resolve(name)?.takeIf { it.isFile }?.let { return it.readBytes() }
        return StubServer::class.java.getResourceAsStream("/stubs/data/$name")?.use { it.readBytes() }
    }

    private fun base(s: NanoHTTPD.IHTTPSession) = "http://" + (s.headers["host"] ?: "127.0.0.1:$port")

    private fun answer(s: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        val raw = ByteArray(s.headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(s.inputStream).readFully(raw)
        val req = Req(s.method.name, s.uri, s.parameters.mapValues { it.value.firstOrNull().orEmpty() }, s.headers, raw, base(s))
        return when (val out = backend.handle(req)) {
            is Raw -> NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, out.mime, ByteArrayInputStream(out.bytes), out.bytes.size.toLong())
            else -> reply(200, json(out))
        }
    }

    private fun reply(status: Int, body: JsonElement): NanoHTTPD.Response = NanoHTTPD.newFixedLengthResponse(
        NanoHTTPD.Response.Status.lookup(status), "application/json; charset=utf-8", body.toString())
}

/** An error answered as {error, suggestions?} with [status]. */
internal class HttpError(val status: Int, message: String, val suggestions: List<String> = emptyList()) : Exception(message)

/** A non-JSON answer (static and uploaded files). */
internal class Raw(val mime: String, val bytes: ByteArray)

internal class Req(
    val method: String, val path: String, val query: Map<String, String>,
    val headers: Map<String, String>, val raw: ByteArray, val base: String,
) {
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject()
        else runCatching { com.google.gson.JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }
            .getOrElse { throw HttpError(400, "The body must be a JSON object") }
    }
    fun q(k: String) = query[k].orEmpty().trim()
    fun s(k: String) = body.str(k).orEmpty().trim()
    fun pw(k: String) = body.str(k).orEmpty()   // passwords are taken as typed
}

internal fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.asString
internal fun JsonObject.num(k: String): Double? = (get(k) as? JsonPrimitive)?.let { runCatching { it.asDouble }.getOrNull() }
internal fun JsonObject.bool(k: String): Boolean? = (get(k) as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean
internal fun JsonObject.obj(k: String): JsonObject? = get(k) as? JsonObject
internal fun JsonObject.arr(k: String): JsonArray? = get(k) as? JsonArray

/** Kotlin maps, lists and values to JSON. Map entries whose value is null are left out (the app reads absent as null). */
internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> if (x != null) o.add(k.toString(), json(x)) } }
    is Iterable<*> -> JsonArray().also { a -> v.forEach { a.add(json(it)) } }
    else -> JsonPrimitive(v.toString())
}

fun main() {
    val server = StubServer(System.getProperty("port")?.toIntOrNull() ?: 8080, System.getProperty("data")?.let(::File))
    server.start()
    println("[stubs] listening on http://0.0.0.0:${server.port} (WebSocket channel at ws://…:${server.port}/ws)")
    Thread.currentThread().join()
}
