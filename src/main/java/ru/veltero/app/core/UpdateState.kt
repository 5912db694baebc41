package ru.veltero.app.core

import kotlinx.serialization.json.JsonObject

/**
 * Снимок состояния апдейтера для UI, разобранный из JSON.
 *
 * Несёт прогресс (`size/done`), состояние `state`, код ошибки `error_code`,
 * текст ошибки `error` и `file`.
 */
data class UpdateState(
    val available: Boolean = false,
    val latest: String = "",
    val mandatory: Boolean = false,
    val notes: String = "",
    val url: String = "",
    val auto: Boolean = false,
    val size: Long = 0,
    val state: String = "",
    val done: Long = 0,
    val errorCode: String = "",
    val error: String = "",
    val file: String = "",
) {
    /** 0..100 по байтам, или 0, если размер ещё неизвестен. */
    val percent: Int get() = if (size > 0) ((done * 100) / size).toInt().coerceIn(0, 100) else 0

    companion object {
        /**
         * Each field is read from the JSON key of the same name, except errorCode, which comes
         * from "error_code". A key renamed in the JSON must be renamed here too, or that field
         * silently keeps its default.
         */
        fun parse(o: JsonObject) = UpdateState(
            available = o.bool("available"),
            latest = o.str("latest"),
            mandatory = o.bool("mandatory"),
            notes = o.str("notes"),
            url = o.str("url"),
            auto = o.bool("auto"),
            size = o.long("size"),
            state = o.str("state"),
            done = o.long("done"),
            errorCode = o.str("error_code"),
            error = o.str("error"),
            file = o.str("file"),
        )
    }
}
