/*
 * Implements CoreApi by sending method, path and JSON body requests to the native core through
 * CoreNative.request on the IO dispatcher. Every public method goes through call. Connect,
 * disconnect, changeServer, settings and state go through stateCall, which turns an {"ok":false}
 * reply into CoreRefused and otherwise parses a CoreState. connect first asks the injected
 * vpnPermission callback and sends nothing if it returns false. No response or status 503 becomes
 * CoreUnavailable NotRunning, unparsable JSON becomes CoreUnavailable Protocol, and any other
 * non-2xx status becomes IOException.
 */
package ru.veltero.app.android

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.core.protocolJson

/**
 * Реализация [CoreApi] поверх JNI-вызовов ядра ([CoreNative]): каждый метод — запрос
 * через один [call].
 */
class AndroidCoreApi(
    /** Запрос разрешения Android на VPN-подключение; false — пользователь отказал. */
    private val vpnPermission: suspend () -> Boolean,
) : CoreApi {
    /**
     * A null waitSeq gives "/v1/state"; 42 gives "/v1/state?wait=42".
     */
    override suspend fun state(waitSeq: Long?) =
        stateCall("GET", """/v1/state${waitSeq?.let { "?wait=$it" } ?: ""}""")

    override suspend fun connect(): CoreState {
        // Android требует явного одобрения VPN-подключения; отказ пользователя
        // возвращаем как CoreRefused.
        if (!vpnPermission()) {
            // Thrown before any request, so the core never receives the connect call.
            throw CoreRefused(
                "vpn_permission",
                "Разрешите Veltero создать VPN-подключение",
            )
        }
        return stateCall("POST", "/v1/connect")
    }

    override suspend fun disconnect() = stateCall("POST", "/v1/disconnect")

    override suspend fun changeServer() = stateCall("POST", "/v1/change_server")

    override suspend fun settings(
        mode: Int?,
        services: Map<String, Boolean>?,
        apps: Map<String, Boolean>?,
        sites: List<String>?,
    ): CoreState {
        // Null arguments add no key, so with all four null the body is {}.
        val body = buildJsonObject {
            mode?.let { put("mode", it) }
            services?.let { m -> put("services", buildJsonObject { m.forEach { (k, v) -> put(k, v) } }) }
            apps?.let { m -> put("apps", buildJsonObject { m.forEach { (k, v) -> put(k, v) } }) }
            // Each site becomes a JSON string element.
            sites?.let { put("sites", JsonArray(it.map(::JsonPrimitive))) }
        }
        return stateCall("POST", "/v1/settings", body)
    }

    override suspend fun api(cmd: String, args: JsonObject): ApiResult {
        val body = buildJsonObject {
            put("cmd", cmd)
            put("args", args)
        }
        return ApiResult.parse(parseObject(call("POST", "/v1/api", body)))
    }

    /**
     * A reply without an array "lines" yields an empty list, and non-primitive entries are
     * dropped.
     */
    override suspend fun logs(): List<String> =
        (parseObject(call("GET", "/v1/logs"))["lines"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()

    override suspend fun post(path: String, body: JsonObject): JsonObject =
        parseObject(call("POST", path, body))

    /**
     * Запрос к ядру в IO-потоке: нет ответа — [CoreUnavailable], 503 — ядро не запущено,
     * прочие коды вне 2xx — [IOException].
     */
    private suspend fun call(method: String, path: String, body: JsonObject? = null): String {
        // A given body is sent as serialized JSON; without one, POST sends "{}" and GET sends an
        // empty string.
        val payload = body?.toString() ?: if (method == "POST") "{}" else ""
        return withContext(Dispatchers.IO) {
            // A null result means the core gave no response; the message is CoreNative.failure, or
            // a fixed text when that is null.
            val (status, response) = CoreNative.request(method, path, payload)
                ?: throw CoreUnavailable(
                    CoreUnavailable.Reason.NotRunning,
                    CoreNative.failure ?: "core is not running"
                )
            when {
                status in 200..299 -> response
                status == 503 -> throw CoreUnavailable(CoreUnavailable.Reason.NotRunning, "core is not running")
                else -> throw IOException("core answered $status")
            }
        }
    }

    /**
     * Also catches valid JSON that is not an object, since jsonObject throws for it.
     */
    private fun parseObject(s: String): JsonObject = try {
        protocolJson.parseToJsonElement(s).jsonObject
    } catch (e: Exception) {
        throw CoreUnavailable(CoreUnavailable.Reason.Protocol, "bad JSON from core")
    }

    /** Ответ ядра: либо {"ok":false,...} (CoreRefused), либо снимок (CoreState), возможно в поле "state". */
    private suspend fun stateCall(method: String, path: String, body: JsonObject? = null): CoreState {
        val obj = parseObject(call(method, path, body))
        // Returns "" for a missing or non-primitive field.
        fun str(k: String) = (obj[k] as? JsonPrimitive)?.content.orEmpty()
        // Both JSON false and the string "false" match; a missing "ok" falls through to parsing.
        if (str("ok") == "false") throw CoreRefused(str("error"), str("message"))
        // When "state" is absent or not an object, the whole reply is parsed as the snapshot.
        return CoreState.parse(obj["state"] as? JsonObject ?: obj)
    }
}
