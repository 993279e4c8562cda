package com.rentetor.tracker.account

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.net.URLEncoder
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {

    suspend fun coachCertImage(id: String): Bitmap? {
        val d = call("/api/coach/cert?id="
                + URLEncoder.encode(id, "UTF-8")).optString("data")
        // A value without a "base64," marker yields an empty string, so a plain URL or a missing
        // "data" field returns null instead of being decoded.
        val b64 = d.substringAfter("base64,", "")
        if (b64.isBlank()) return null
        // Decoding runs off the caller's thread
        return withContext(Dispatchers.Default) {
            // Malformed Base64 throws here; bytes that are not a readable image make
            // decodeByteArray return null.
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }

    suspend fun coachApply(p: CoachProfile): CoachMe {
        val certs = JSONArray().also { arr ->
            p.certs.forEach {
                arr.put(JSONObject().put("org", it.org).put("level", it.level)
                    .put("images", JSONArray(it.images)))
            }
        }
        val body = JSONObject()
            .put("realName", p.realName.trim())
            .put("resortId", p.resortId).put("resortName", p.resortName)
            .put("discipline", p.discipline)
            .put("levels", JSONArray(p.levels))
            .put("certs", certs)
            .put("email", p.email.trim())
        if (p.phone.isNotBlank()) body.put("phone", p.phone.trim())
        val coach = parseCoachMe(call("/api/coach/apply", body))
        runCatching { refreshMe() }  // a failed refresh does not fail the application
        return coach
    }

    fun parseBooking(o: JSONObject): Booking {
        val base = baseUrl()
        // optString turns a JSON null into the text "null", so that text is mapped to an empty
        // string.
        fun s(jo: JSONObject, k: String) = jo.optString(k).takeIf { it != "null" } ?: ""
        val students = (o.optJSONArray("students")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        } ?: emptyList()).map { x ->
            BookingStudent(
                userId = s(x, "userId"),
                nickname = s(x, "nickname"),
                avatar = s(x, "avatar").takeIf { it.isNotBlank() }?.let {
                    // Relative avatar paths get the base URL prefixed; the "http" check also
                    // matches "https".
                    if (it.startsWith("http")) it else base + it
                },
                gone = x.optBoolean("gone"),
                name = s(x, "name"),
                phone = s(x, "phone"),
                email = s(x, "email"),
            )
        }
        // Blank fields fall back to defaults ("full", "Asia/Shanghai", "CNY", "pending"), and a
        // NaN price becomes 0.0, which JSONObject.put would reject on upload.
        return Booking(
            id = s(o, "id"), date = s(o, "date"),
            slot = s(o, "slot").ifBlank { "full" },
            tz = s(o, "tz").ifBlank { "Asia/Shanghai" },
            students = students,
            type = s(o, "type"),
            resortId = s(o, "resortId"),
            resortName = s(o, "resortName"),
            price = o.optDouble("price", 0.0).let { if (it.isNaN()) 0.0 else it },
            currency = s(o, "currency").ifBlank { "CNY" },
            deposit = o.optBoolean("deposit"),
            note = s(o, "note"),
            status = s(o, "status").ifBlank { "pending" },
            courseId = s(o, "courseId"),
        )
    }

    fun bookingJson(b: Booking, forUpload: Boolean = false): JSONObject {
        val arr = JSONArray()
        b.students.forEach { x ->
            val jo = if (x.isUser) {
                JSONObject().put("userId", x.userId).also {
                    // Uploads send only the userId for registered students; nickname, avatar and
                    // gone are kept only for local JSON.
                    if (!forUpload) {
                        it.put("nickname", x.nickname)
                        it.put("avatar", x.avatar ?: "")
                        it.put("gone", x.gone)
                    }
                }
            } else {
                // Guests are identified by name; phone and email are sent only when non-blank.
                JSONObject().put("name", x.name)
                    .also { o -> if (x.phone.isNotBlank()) o.put("phone", x.phone) }
                    .also { o -> if (x.email.isNotBlank()) o.put("email", x.email) }
            }
            arr.put(jo)
        }
        // A blank id sends no "id" key at all.
        val body = JSONObject()
            .also { if (b.id.isNotBlank()) it.put("id", b.id) }
            .put("date", b.date).put("slot", b.slot).put("tz", b.tz).put("students", arr)
            .also { if (b.type.isNotBlank()) it.put("type", b.type) }
            .put("resortId", b.resortId).put("resortName", b.resortName)
            .put("price", b.price).put("currency", b.currency).put("deposit", b.deposit)
            .put("note", b.note).put("status", b.status)
        // courseId is left out of uploads
        if (!forUpload && b.courseId.isNotBlank()) {
            body.put("courseId", b.courseId)
        }
        return body
    }

    suspend fun coachBookings(): List<Booking> {
        val list = call("/api/coach/bookings").optJSONArray("bookings") ?: JSONArray()
        // Unlike students in parseBooking, a non-object entry here throws instead of being
        // skipped.
        return (0 until list.length()).map { parseBooking(list.getJSONObject(it)) }
    }

    suspend fun saveBooking(b: Booking): Booking {
        val r = call("/api/coach/bookings", bookingJson(b, forUpload = true))
        // Throws if the response has no "booking" object.
        return parseBooking(r.getJSONObject("booking"))
    }

    suspend fun deleteBooking(id: String) {
        call("/api/coach/bookings/delete", JSONObject().put("id", id))
    }

    /**
     * isNull is also true for a missing key, so both JSON null and absence give "".
     */
    private fun parseCourseField(o: JSONObject, key: String): String =
        o.optString(key).takeIf { it != "null" }.orEmpty().let { if (o.isNull(key)) "" else it }

    fun parseCourse(o: JSONObject) = CourseInfo(
        id = parseCourseField(o, "id"),
        coach = parseCourseField(o, "coach"),
        bookingId = parseCourseField(o, "bookingId"),
        date = parseCourseField(o, "date"),
        tz = parseCourseField(o, "tz"),
        resortId = parseCourseField(o, "resortId"),
        resortName = parseCourseField(o, "resortName"),
        groupId = parseCourseField(o, "groupId"),
        start = o.optLong("start"),
        end = if (o.isNull("end")) 0L else o.optLong("end"),
        night = o.optBoolean("night"),
        autoEnd = o.optLong("autoEnd"),
        students = (o.optJSONArray("students")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()),
        status = parseCourseField(o, "status").ifBlank { "live" },
    )

    suspend fun courseStart(bookingId: String?, resortId: String?, resortName: String?):
            Triple<CourseInfo, Group, QrCode?> {
        // JSONObject.put with a null value drops the key, so a null resortId or resortName is
        // simply not sent.
        val body = JSONObject()
            .put("resortId", resortId).put("resortName", resortName)
            .put("tz", TimeZone.getDefault().id)
        if (!bookingId.isNullOrBlank()) body.put("bookingId", bookingId)
        val r = call("/api/coach/course/start", body)
        // A missing or null "qr" gives a null QrCode.
        return Triple(
            parseCourse(r.getJSONObject("course")),
            parseGroup(r.getJSONObject("group")),
            if (r.isNull("qr")) null else parseQr(r.optJSONObject("qr")),
        )
    }

}
