/*
 * Stands in for the PelsaVia API (which can't be had here): the small helpers of the stand-in
 * server — API errors, JSON building and reading, timestamps, multipart parsing and a tiny PNG
 * encoder for the seed members' generated photos.
 */
package com.pelsavia.stubs

import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** An error answer: `{"error":{"code","message","detail"}}` with [status]. */
class ApiError(val status: Int, val code: String, override val message: String, val detail: Any? = null) :
    RuntimeException(message)

fun fail(status: Int, code: String, message: String, detail: Any? = null): Nothing =
    throw ApiError(status, code, message, detail)

/** Turns plain Kotlin values (maps, lists, strings, numbers …) into JSON. */
fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { it.first to json(it.second) })

/** Read access to a JSON request body with 422s for wrong or missing fields. */
class Body(val o: JsonObject) {
    private fun prim(k: String): JsonPrimitive? = (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }

    fun has(k: String) = prim(k) != null || o[k] is JsonArray

    fun str(k: String): String? = prim(k)?.content

    /** A trimmed, non-blank string, or a 422 naming [label]. */
    fun text(k: String, label: String): String =
        str(k)?.trim()?.takeIf { it.isNotEmpty() } ?: fail(422, "missing_field", "$label is required.", obj("field" to k))

    fun int(k: String): Int? = prim(k)?.let {
        it.intOrNull ?: it.content.toDoubleOrNull()?.toInt() ?: fail(422, "invalid_field", "$k must be a number.", obj("field" to k))
    }

    fun bool(k: String): Boolean? = prim(k)?.let {
        it.booleanOrNull ?: fail(422, "invalid_field", "$k must be true or false.", obj("field" to k))
    }

    fun strings(k: String): List<String>? = when (val e = o[k]) {
        null, is JsonNull -> null
        is JsonArray -> e.map { (it as? JsonPrimitive)?.content?.trim() ?: fail(422, "invalid_field", "$k must be a list of text.") }
            .filter { it.isNotEmpty() }
        else -> fail(422, "invalid_field", "$k must be a list.", obj("field" to k))
    }
}

// --- time ----------------------------------------------------------------------------------------

/** ISO-8601 UTC of fixed width (millisecond precision), so timestamps sort as strings. */
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun iso(t: Instant): String = ISO.format(t)

object Clock {
    private var last = 0L

    fun now(): Instant = Instant.now()

    /** A current instant strictly later than every earlier stamp, so creation order survives sorting. */
    @Synchronized fun stamp(): Instant {
        last = maxOf(last + 1, System.currentTimeMillis())
        return Instant.ofEpochMilli(last)
    }
}

// --- multipart -----------------------------------------------------------------------------------

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = bytes.toString(Charsets.UTF_8)
}

/** Splits a multipart/form-data body into its parts, by field name. */
fun parseMultipart(body: ByteArray, contentType: String): Map<String, Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1)
        ?: fail(400, "bad_request", "The upload could not be read.")
    val delim = "--$boundary".toByteArray()
    val parts = linkedMapOf<String, Part>()
    var pos = indexOf(body, delim, 0)
    while (pos >= 0) {
        var start = pos + delim.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        start += 2 // CRLF after the delimiter
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        val next = indexOf(body, delim, start)
        if (headEnd < 0 || next < 0) break
        val headers = body.copyOfRange(start, headEnd).toString(Charsets.UTF_8).split("\r\n")
        val disposition = headers.firstOrNull { it.startsWith("content-disposition", true) }.orEmpty()
        val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val type = headers.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim()
        val content = body.copyOfRange(headEnd + 4, maxOf(headEnd + 4, next - 2)) // minus CRLF before the delimiter
        if (name != null) parts[name] = Part(name, fileName, type, content)
        pos = next
    }
    return parts
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

// --- images --------------------------------------------------------------------------------------

fun extensionFor(mime: String): String = when {
    "png" in mime -> "png"
    "webp" in mime -> "webp"
    "gif" in mime -> "gif"
    "mp4" in mime -> "mp4"
    "quicktime" in mime -> "mov"
    else -> "jpg"
}

/** Width and height read from a PNG, GIF or JPEG header, or null for anything else. */
fun imageSize(b: ByteArray): Pair<Int, Int>? {
    fun u16(i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
    fun u32(i: Int) = (u16(i) shl 16) or u16(i + 2)
    return when {
        b.size > 24 && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() -> u32(16) to u32(20)
        b.size > 10 && b[0] == 'G'.code.toByte() && b[1] == 'I'.code.toByte() ->
            ((b[6].toInt() and 0xff) or ((b[7].toInt() and 0xff) shl 8)) to ((b[8].toInt() and 0xff) or ((b[9].toInt() and 0xff) shl 8))
        b.size > 4 && (b[0].toInt() and 0xff) == 0xFF && (b[1].toInt() and 0xff) == 0xD8 -> {
            var i = 2
            while (i + 9 < b.size && (b[i].toInt() and 0xff) == 0xFF) {
                val marker = b[i + 1].toInt() and 0xff
                if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) return u16(i + 7) to u16(i + 5)
                i += 2 + u16(i + 2)
            }
            null
        }
        else -> null
    }
}

/** A small vertical-gradient PNG in [hex] colour, so seed members have photos without outside hosts. */
fun gradientPng(hex: String, width: Int = 96, height: Int = 120): ByteArray {
    val rgb = hex.removePrefix("#").toInt(16)
    val (r, g, b) = Triple(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff)
    val raw = ByteArrayOutputStream()
    for (y in 0 until height) {
        raw.write(0) // filter: none
        val shade = 1.0 - 0.45 * y / height
        repeat(width) { raw.write((r * shade).toInt()); raw.write((g * shade).toInt()); raw.write((b * shade).toInt()) }
    }
    val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
    val z = ByteArrayOutputStream()
    val buf = ByteArray(8192)
    while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
    fun chunk(type: String, data: ByteArray) {
        out.write(int(data.size))
        val td = type.toByteArray() + data
        out.write(td)
        out.write(int(CRC32().apply { update(td) }.value.toInt()))
    }
    chunk("IHDR", int(width) + int(height) + byteArrayOf(8, 2, 0, 0, 0))
    chunk("IDAT", z.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
