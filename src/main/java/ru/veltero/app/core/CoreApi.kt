/*
 * Declares the suspend calls for exchanging with the core. state, settings, connect, disconnect
 * and changeServer return the resulting CoreState. settings takes only the parts to change, each
 * defaulting to null. api, logs and post return an ApiResult, log lines or raw JSON.
 */
package ru.veltero.app.core

import kotlinx.serialization.json.JsonObject

/**
 * Контракт обмена с ядром.
 */
interface CoreApi {
    suspend fun state(waitSeq: Long? = null): CoreState
    suspend fun settings(
        mode: Int? = null,
        services: Map<String, Boolean>? = null,
        apps: Map<String, Boolean>? = null,
        sites: List<String>? = null,
    ): CoreState
    suspend fun connect(): CoreState
    suspend fun disconnect(): CoreState
    suspend fun changeServer(): CoreState
    suspend fun api(cmd: String, args: JsonObject = JsonObject(emptyMap())): ApiResult
    suspend fun logs(): List<String>
    /** Сырой POST. */
    suspend fun post(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject
}
