package ru.veltero.app

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.veltero.app.core.ApiResult

// Логи уходят тем же методом send_message, с пометкой kind=logs.
internal class SendLogs(
    private val model: AppModel,
    private val header: String,
    private val tail: String,
) {

    suspend operator fun invoke(): ApiResult = model.api(
        "send_message",
        buildJsonObject {
            // Header and tail are joined with no separator; any line break must already be in one
            // of them.
            put("text", header + tail)
            // This field is the only difference from the body SendMessage builds.
            put("kind", "logs")
        },
    )
}
