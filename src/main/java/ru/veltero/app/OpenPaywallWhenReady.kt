package ru.veltero.app

import kotlinx.coroutines.delay

// Ждём, пока появится main, проверяя каждые 500 мс.
internal class OpenPaywallWhenReady(private val model: AppModel) {

    suspend operator fun invoke() {
        // Never times out: waits until main is set or the coroutine is cancelled.
        while (model.main == null) {
            delay(500)
        }
    }
}
