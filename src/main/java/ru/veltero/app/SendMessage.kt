package ru.veltero.app

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import ru.veltero.app.core.ApiResult

// Клиент шлёт только текст сообщения.
internal class SendMessage(private val model: AppModel, private val t: String) {

    /**
     * Same method as SendLogs, but the body has no kind field.
     */
    suspend operator fun invoke(): ApiResult = model.api(
        "send_message",
        buildJsonObject { put("text", t) },
    )
}
