package ru.veltero.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import ru.veltero.app.core.ApiResult
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.core.Tunnel

/** Состояние связи с ядром, видимое UI. */
sealed interface CoreLink {
    data object Connecting : CoreLink
    data class Down(val reason: CoreUnavailable.Reason) : CoreLink
    data object Ok : CoreLink
}

/**
 * Единственный источник состояния экрана. Всё общение с ядром идёт через него.
 * Если ядро недоступно, показывается экран «нет связи» и связь переподключается сама.
 */
class AppModel private constructor(
    internal val core: CoreApi,
    private val scope: CoroutineScope,
) {

    var link by mutableStateOf<CoreLink>(CoreLink.Connecting)
        private set

    var state by mutableStateOf(CoreState())
        private set

    /**
     * Conflated, so several retryCore calls made before the loop waits leave only one pending
     * wake, and trySend never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)

    init {
        // Опрос состояния ядра
        scope.launch { stateLoop() }
    }

    private suspend fun stateLoop() {
        var seq: Long? = null
        var failures = 0
        var firstLink = true
        while (scope.isActive) {
            try {
                val s = core.state(seq)
                applyState(s)
                seq = s.seq
                failures = 0
                if (link != CoreLink.Ok) {
                    link = CoreLink.Ok
                    // Fires only on the first successful connection, not after reconnects.
                    if (firstLink) {
                        firstLink = false
                        // Первое подключение: подтягиваем данные главного экрана и проверяем обновление.
                        scope.launch { refreshMain(); checkUpdate() }
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation has to be rethrown, or the generic catch below would swallow it and
                // the loop would keep polling after the scope is cancelled.
                throw e
            } catch (e: CoreUnavailable) {
                link = CoreLink.Down(e.reason)
                // Waits up to 2 seconds, or less if retryCore sends a wake.
                withTimeoutOrNull(2_000) { wake.receive() }
            } catch (_: Exception) {
                // Other errors mark the link down only after three failures in a row; any
                // successful poll resets the count.
                if (++failures >= 3) link = CoreLink.Down(CoreUnavailable.Reason.NotRunning)
                withTimeoutOrNull(2_000) { wake.receive() }
            }
        }
    }

    private fun applyState(s: CoreState) {
        // The previous state is kept so that changes are detected by comparing old with new.
        val was = state
        // Туннель только что поднялся (connecting -> on) — запоминаем момент.
        if (was.tunnel == Tunnel.Connecting && s.tunnel == Tunnel.On) connectedFlashAt = nowMillis()
        // API ядра только что стало доступно
        val becameSub = s.apiOk && !was.apiOk && s.errorCode != "no_subscription"
        // флаг стал «подписки нет»
        val becameNoSub = s.errorCode == "no_subscription"
        if (becameSub || becameNoSub) scope.launch { refreshMain() }
        state = s

        // Запрошенное обновление скачано — устанавливаем.
        if (updateRequested && s.update.state == "ready" && was.update.state != "ready") {
            scope.launch { installUpdate() }
        }
        // Обновление завершилось ошибкой — снимаем запрос.
        if (s.update.state == "error" && was.update.state != "error") updateRequested = false
    }

    fun retryCore() { wake.trySend(Unit) }

    internal suspend fun api(cmd: String, args: JsonObject = JsonObject(emptyMap())): ApiResult =
        try {
            core.api(cmd, args)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any failure other than cancellation becomes a failed result instead of an exception.
            ApiResult(false, null, "core", "")
        }
}
