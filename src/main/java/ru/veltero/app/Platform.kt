package ru.veltero.app

/** Мост к нативу. Каждая платформа предоставляет свою реализацию. */
interface Platform {
    /**
     * Null for a key never saved.
     */
    fun loadPref(key: String): String?
    fun savePref(key: String, value: String)
    fun copy(text: String)

    /** Содержимое системного буфера обмена. */
    fun paste(): String?

    /** Открыть URL во внешнем браузере. false — не удалось. */
    fun openUrl(url: String): Boolean

    /**
     * Провести оплату [url] внутри приложения и вернуть итог по [okUrls] /
     * [failUrls]. По умолчанию недоступно.
     */
    suspend fun payInApp(url: String, title: String, okUrls: List<String>, failUrls: List<String>): PayResult =
        PayResult.Unavailable

    /** Запомнить время окончания подписки или пробного периода. По умолчанию ничего не делает. */
    fun rememberSubscriptionEnd(expiresAt: Long, trial: Boolean) = Unit

    /**
     * Установить локально скачанный пакет обновления и вернуть итог строкой.
     * По умолчанию — `"failed"`.
     */
    suspend fun installPackage(path: String): String = "failed"

    /** Ставит ли платформа обновления ядра сама ([installPackage]). */
    val coreInstallsUpdates: Boolean get() = false

    /** Открыть экран системной настройки разрешения на установку пакетов;
     *  true — действие доступно. */
    fun openInstallPermission(): Boolean = false

    /** Запросить разрешение на уведомления и вернуть итог. По умолчанию — false. */
    suspend fun askPushPermission(): Boolean = false

    /** Push-токен устройства (platform, token, env) или null, если его нет. */
    suspend fun pushToken(): PushToken? = null

    /** Показать системное локальное уведомление. По умолчанию ничего не делает. */
    suspend fun notify(title: String, text: String) = Unit

    /**
     * No default here, so every platform implementation must supply its own label.
     */
    val osLabel: String

    /**
     * Defaults to false; only an implementation that overrides it reports Android.
     */
    val isAndroid: Boolean get() = false

    /** Нужен ли нижний отступ у панели вкладок. */
    val useTabBarBottomMargin: Boolean get() = true

    /** Полный выход из приложения. */
    fun quit() {}

    /**
     * Системная предпочтительная тёмная тема ОС: true — тёмная, false — светлая.
     */
    fun systemDark(): Boolean

    /**
     * Пользователь включил в ОС «уменьшить анимации».
     */
    fun reduceMotion(): Boolean
}
