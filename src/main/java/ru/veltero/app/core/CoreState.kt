/*
 * Builds one immutable CoreState snapshot from a JSON object sent by the core. parse reads the
 * top-level fields, the nested device block, the services, android_apps and sites arrays, and the
 * update block, turning each into a typed value. Array entries of the wrong JSON kind are skipped
 * rather than failing the whole parse.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Снимок состояния ядра. Из блока device берём только short_id/registered. */
data class CoreState(
    val seq: Long = 0,
    val tunnel: Tunnel = Tunnel.Off,
    val error: String = "",
    val errorCode: String = "",
    val connectedAt: Long = 0,
    val mode: Int = 0,
    val country: String = "",
    val rx: Long = 0,
    val tx: Long = 0,
    val shortId: String = "",
    val registered: Boolean = false,
    val apiOk: Boolean = true,
    val services: List<ServiceItem> = emptyList(),
    val androidApps: List<AndroidAppItem> = emptyList(),
    val sites: List<String> = emptyList(),
    val update: UpdateState = UpdateState(),
    val wantOn: Boolean? = null,
) {
    companion object {
        /**
         * Any unrecognised tunnel string becomes Tunnel.Off. Mode is clamped to 0..2, so 5 becomes
         * 2 and -1 becomes 0. Country is lowercased, so "DE" is stored as "de".
         */
        fun parse(o: JsonObject): CoreState {
            // When the device block is absent, shortId falls back to "" and registered to false.
            val device = o.obj("device")
            // The update block falls back to a default UpdateState when missing.
            return CoreState(
                seq = o.long("seq"),
                tunnel = when (o.str("tunnel")) {
                    "on" -> Tunnel.On
                    "connecting" -> Tunnel.Connecting
                    "error" -> Tunnel.Error
                    else -> Tunnel.Off
                },
                error = o.str("error"),
                errorCode = o.str("error_code"),
                connectedAt = o.long("connected_at"),
                mode = o.long("mode").toInt().coerceIn(0, 2),
                country = o.str("country").lowercase(),
                rx = o.long("rx"),
                tx = o.long("tx"),
                shortId = device?.str("short_id") ?: "",
                registered = device?.bool("registered") ?: false,
                apiOk = o.bool("api_ok", true),
                // want_on отсутствует в ответе — значение неизвестно (null)
                wantOn = if (o.containsKey("want_on")) o.bool("want_on") else null,
                services = (o["services"] as? JsonArray).orEmpty().mapNotNull { e ->
                    val s = e as? JsonObject ?: return@mapNotNull null
                    // Entries that are not JSON objects never reach here, because mapNotNull drops
                    // them.
                    ServiceItem(
                        id = s.str("id"), name = s.str("name"), desc = s.str("desc"),
                        color = s.str("color"), glyph = s.str("glyph"), on = s.bool("on"),
                    )
                },
                androidApps = (o["android_apps"] as? JsonArray).orEmpty().mapNotNull { e ->
                    val a = e as? JsonObject ?: return@mapNotNull null
                    // The arguments are positional, in the order name, package, on.
                    AndroidAppItem(a.str("name"), a.str("package"), a.bool("on"))
                },
                sites = (o["sites"] as? JsonArray).orEmpty().mapNotNull {
                    (it as? JsonPrimitive)?.content
                },
                update = o.obj("update")?.let { UpdateState.parse(it) } ?: UpdateState(),
            )
        }
    }
}
