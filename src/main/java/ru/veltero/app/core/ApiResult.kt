/*
 * Wraps an API reply as an ok flag, data, error and message. parse fills these from a JsonObject
 * and turns a JSON null data into Kotlin null.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** Конверт ответа API; разбирается [ApiResult.parse]. */
data class ApiResult(
    val ok: Boolean,
    val data: JsonElement?,
    val error: String,
    val message: String,
) {
    companion object {
        fun parse(o: JsonObject): ApiResult {
            return ApiResult(bool(o, "ok"), o["data"]?.takeUnless { it is JsonNull }, str(o, "error"), str(o, "message"))
        }
    }
}
