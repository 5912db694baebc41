package ru.veltero.app

import java.util.concurrent.CancellationException

// Диагностические логи ядра; если получить их не удалось — пустой список.
internal class OpenLogs(private val model: AppModel) {

    suspend operator fun invoke(): List<String> = try {
        model.core.logs()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
