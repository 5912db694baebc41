package ru.veltero.app

/** Состояние шит-модалки оплаты. [plan] — ключ выбранного тарифа. */
data class PaywallState(
    val plan: String,
    val step: Step = Step.Choose,
    val url: String = "",
    val error: String = "",
    val baseExpiry: Long = 0,
    val browserFailed: Boolean = false, // не смогли открыть во внешнем браузере
    val viewOpen: Boolean = false,      // встроенный WebView оплаты показан
    val viewFailed: Boolean = false,    // встроенный WebView не загрузился
    val returnedOk: Boolean = false     // сигнал успеха вернулся, ждём подтверждения
) {
    /**
     * New states start at Choose; the other fields default to empty strings, zero and false.
     */
    enum class Step { Choose, Loading, Waiting, Success }
}
