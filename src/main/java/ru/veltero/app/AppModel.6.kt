package ru.veltero.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.veltero.app.core.CoreApi
import ru.veltero.app.core.CoreRefused
import ru.veltero.app.core.CoreState
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Ic

class AppModel(internal val core: CoreApi) {
    private val scope: CoroutineScope

    private var lastChangeAt: Long = 0L
    // Кулдаун смены сервера — чтоб не долбить спам на одном кнопкой.
    private val changeCooldownMs = 30_000L

    /**
     * Главная кнопка питания.
     * Пока идёт подключение, повторный тап отменяет его быстрым disconnect.
     * Пейволл открываем только при known-sub и отсутствии доступа
     * (доступ есть — подключаем; trial доступен — диалог trial; иначе — paywall).
     */
    fun power() {
        if (connectPending || state.tunnel == Tunnel.Connecting) {
            // Повторный тап во время Connect отменяет подключение. Состояние сразу становится Off,
            // не дожидаясь ответа ядра. connectCancelled не даёт позднему ответу connect
            // перезаписать состояние.
            if (connectCancelled && connectPending) return
            // Set before the state switches to Off, so a connect answer that arrives later is
            // dropped by connectCall.
            connectCancelled = true
            state = state.copy(tunnel = Tunnel.Off)
            scope.launch {
                try { applyState(core.disconnect()) }
                catch (e: Throwable) { showToast(texts.get("toasts.failed"), Ic.info) }
            }
            return
        }
        // This check comes after the cancel branch, so a running connect can still be cancelled
        // while powerBusy is set.
        if (powerBusy) return
        // Ошибка no_subscription и доступа нет: не подключаем, открываем диалог trial или пейволл.
        if (state.tunnel == Tunnel.Error && state.errorCode == "no_subscription"
                && subKnown && !hasAccess) {
            when {
                sub == SubKind.TrialAvailable -> dialog = Dialog.Trial
                else -> openPaywall()
            }
            return
        }
        when (state.tunnel) {
            Tunnel.On, Tunnel.Connecting -> coreCall { core.disconnect() }
            else -> when {
                hasAccess -> connectCall()
                !subKnown -> connectCall() // статус не подгрузился — пусть ядро решит (fail-open)
                sub == SubKind.TrialAvailable -> dialog = Dialog.Trial
                else -> openPaywall()
            }
        }
    }

    /** Подключение. Если за время ожидания его отменили, ответ ядра не применяется. */
    private fun connectCall() {
        connectPending = true
        connectCancelled = false
        coreCall {
            try {
                val r = core.connect()
                // If the user cancelled while connect was running, the current state (already Off)
                // is kept instead of the late core result.
                if (connectCancelled) state else r
            } finally {
                // Cleared even when connect throws, so the next tap is not taken as a cancel.
                connectPending = false
            }
        }
    }

    private fun coreCall(block: suspend () -> CoreState) {
        powerBusy = true
        scope.launch {
            try { applyState(block()) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                // Only a CoreRefused message is shown. Any other failure gets the generic text.
                val msg = (e as? CoreRefused)?.message.orEmpty()
                showToast(msg.ifEmpty { texts.get("toasts.failed") }, Ic.info)
            }
            finally { powerBusy = false }
        }
    }

    /** Запуск триала: start_trial на сервере, обновление данных, переход на главную и подключение. */
    fun confirmTrial() {
        dialog = null
        scope.launch {
            val r = api("start_trial")
            if (!r.ok) {
                showToast(r.message.ifEmpty { texts.get("toasts.failed") }, Ic.info)
                return@launch
            }
            refreshMain()
            showToast(texts.get("toasts.trialStarted"), Ic.gift)
            stack.clear()
            tab = Tab.Home
            connectCall()
        }
    }

    /** Смена сервера. Кулдаун 30 с. */
    fun changeServer() {
        if (changingServer) return
        val since = nowMillis() - lastChangeAt
        if (since < changeCooldownMs) {
            // Rounds up to whole seconds. For example, since = 12_345 gives (30_000 + 999 -
            // 12_345) / 1000 = 18.
            val left = (changeCooldownMs + 999 - since) / 1000
            showToast(texts.fmt("toasts.changeWait", "s" to left.toString()), Ic.info)
            return
        }
        changingServer = true
        scope.launch {
            val startedAt = nowMillis()
            var err: String? = null
            var ok = true
            try {
                applyState(core.changeServer())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ok = false
                err = (e as? CoreRefused)?.message
            }
            val elapsed = nowMillis() - startedAt
            // For example, if the core answers in 200 ms, this waits another 700 ms.
            if (elapsed < 900) delay(900 - elapsed)   // состояние смены держим не меньше 900 мс
            changingServer = false
            // Set after the minimum hold, so the 30 s cooldown counts from when the change
            // finishes.
            if (ok) lastChangeAt = nowMillis()         // кулдаун — только при успехе
            if (!ok) showToast(err?.ifEmpty { texts.get("toasts.failed") } ?: texts.get("toasts.failed"), Ic.info)
            else if (state.tunnel == Tunnel.On) showToast(texts.get("toasts.serverChanged"), Ic.refresh)
        }
    }

}
