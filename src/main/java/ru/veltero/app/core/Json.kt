package ru.veltero.app.core

import java.util.Calendar
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Разбор ответов ядра. */
val protocolJson = Json { ignoreUnknownKeys = true; isLenient = true }

// Absent keys and JSON null read as "", 0, the default and null.
private fun JsonObject.prim(k: String): JsonPrimitive? = (this[k] as? JsonPrimitive)?.takeUnless { it is JsonNull }

fun JsonObject.str(k: String): String = prim(k)?.content.orEmpty()

/** Numbers may come as text or with a fraction: "42" and 42.9 both give 42. */
fun JsonObject.long(k: String): Long = prim(k)?.content?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: 0L

fun JsonObject.bool(k: String, default: Boolean = false): Boolean = prim(k)?.booleanOrNull ?: default

fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

@JvmName("strOf") fun str(o: JsonObject, k: String) = o.str(k)
@JvmName("longOf") fun long(o: JsonObject, k: String) = o.long(k)
@JvmName("boolOf") fun bool(o: JsonObject, k: String, default: Boolean = false) = o.bool(k, default)
@JvmName("objOf") fun obj(o: JsonObject, k: String) = o.obj(k)

private val isoTime = Regex("""(\d{4})-(\d\d)-(\d\d)(?:[T ](\d\d):(\d\d)(?::(\d\d)(?:[.,]\d+)?)?)?\s*(Z|[+-]\d\d:?\d\d)?""")

/**
 * Time from the server as epoch seconds: a number (seconds, or milliseconds when it is too large
 * for seconds) or an ISO-8601 text ("2025-03-01T12:00:00Z", "2025-03-01 12:00:00+03:00",
 * "2025-03-01"; without an offset it is UTC). Missing or unreadable gives 0.
 */
fun parseTime(e: JsonElement?): Long {
    val s = (e as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content?.trim() ?: return 0L
    (s.toLongOrNull() ?: s.toDoubleOrNull()?.toLong())?.let { return if (it > 100_000_000_000L) it / 1000 else it }
    val m = isoTime.matchEntire(s) ?: return 0L
    val g = m.groupValues.map { it.toIntOrNull() ?: 0 }
    val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    c.clear()
    c.set(g[1], g[2] - 1, g[3], g[4], g[5], g[6])
    val zone = m.groupValues[7].replace(":", "")
    val offset = if (zone.length == 5) (zone.substring(1, 3).toInt() * 3600 + zone.substring(3).toInt() * 60) * (if (zone[0] == '-') -1 else 1) else 0
    return c.timeInMillis / 1000 - offset
}

/**
 * Chat messages from the "messages" reply: an array, or an object holding it under "messages".
 * An entry is mine when "mine" is true or "from" is "user"; the time is "at" or "created_at".
 */
fun parseMessages(d: JsonElement?): List<ChatMessage> =
    ((d as? JsonObject)?.get("messages") ?: d).let { it as? JsonArray }.orEmpty().mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        ChatMessage(
            id = o.str("id"),
            mine = o.bool("mine") || o.str("from") == "user",
            text = o.str("text"),
            at = parseTime(o["at"] ?: o["created_at"]),
            unread = o.bool("unread"),
        )
    }
