/*
 * Turns raw numbers into Russian UI strings (dates with genitive month names, pluralised day
 * counts, byte sizes, rouble prices, countdowns, tariff periods) and resolves UI text from a
 * remote-config JSON map. The formatters are free functions. endingTitle and reminderTexts join
 * them to a Texts instance, picking a subscription or trial key and passing the day count through
 * fmt. Texts keeps the map it was built with and reads it on every call, except the "texts"
 * object, which it pulls out once at construction. Each lookup falls back in steps: get to
 * DEFAULTS and then to the key, getFaq and getQuickReplies to default lists, link and planBadge to
 * null.
 */
package ru.veltero.app

import ru.veltero.app.core.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// ===== Форматтеры =====

private val MONTHS_GEN = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** «25 июля» в текущем году, «15 августа 2027», если год другой. */
fun fmtDate(epochSec: Long): String {
    // localDate splits epoch seconds into year, month and day. The month is used as 1-based
    // because it indexes MONTHS_GEN at month - 1, so 7 gives «июля» and a value outside 1..12
    // would throw IndexOutOfBoundsException.
    val (year, month, day) = localDate(epochSec)
    // nowMillis is divided by 1000 so both dates reach localDate in seconds. Only the year part is
    // compared, so a date next January, viewed in December, already shows its year.
    val nowYear = localDate(nowMillis() / 1000).first
    // In the same year the year is dropped, e.g. «25 июля». A date in any other year, past or
    // future, keeps it, e.g. «15 августа 2027».
    return if (year == nowYear) "$day ${MONTHS_GEN[month - 1]}"
    else "$day ${MONTHS_GEN[month - 1]} $year"
}

/** Дата всегда с годом: «25 июля 2026». */
fun fmtDateYear(epochSec: Long): String {
    // Same conversion as fmtDate but with no comparison to the current year, so the result does
    // not depend on when it is called.
    val (year, month, day) = localDate(epochSec)
    return "$day ${MONTHS_GEN[month - 1]} $year"
}

/** «1 день» / «3 дня» / «11 дней». */
fun plural(n: Int, one: String, few: String, many: String): String {
    // The Russian plural form depends on the last digit and the last two digits. For negative n
    // Kotlin's % keeps the sign, so mod10 is negative and the many form is chosen.
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // The one form covers 1, 21 and 101 but not 11 or 111. For example, 21 gives mod10 1 and
        // mod100 21, so «день».
        mod10 == 1 && mod100 != 11 -> one
        // The few form covers endings 2..4 except 12..14. 22 gives «дня», while 12 has mod100 12,
        // fails both bounds and falls to the many form, «дней». Zero also ends in the many form.
        mod10 in 2..4 && (mod100 < 12 || mod100 > 14) -> few
        else -> many
    }
}

/**
 * Puts the number in front of the chosen word: 21 gives «21 день» and 12 gives «12 дней».
 */
fun fmtDays(n: Int): String = "$n " + plural(n, "день", "дня", "дней")

/** Заголовок об окончании подписки или пробного периода: меньше суток —
 *  текст «сегодня», иначе число оставшихся дней. */
fun endingTitle(t: Texts, leftSec: Long, trial: Boolean): String {
    // Anything under one day, including zero and negative remaining time, gets the "today" wording
    // instead of a count, so «0 дней» is never shown.
    if (leftSec < 86_400) {
        return t.get(if (trial) "home.endsTrialToday" else "home.endsSubToday")
    }
    // Adding 86,399 before integer division rounds up. 86,401 s gives 172,800 / 86,400 = 2, «2
    // дня». Exactly 86,400 s gives 172,799 / 86,400 = 1, «1 день».
    val days = ((leftSec + 86_399) / 86_400).toInt() // округление вверх
    // fmt fills the {days} placeholder, which the default texts for both keys contain. An override
    // without it shows no number.
    return t.fmt(
        if (trial) "home.endsTrial" else "home.endsSub",
        "days" to fmtDays(days),
    )
}

/** Заголовок и текст напоминания об окончании. */
fun reminderTexts(t: Texts, leftSec: Long, trial: Boolean): Pair<String, String> =
    endingTitle(t, leftSec, trial) to t.get(
        if (trial) "notify.endsTrialText" else "notify.endsSubText",
    )

/** «345 Б» / «120.0 КБ» / «1.5 МБ» / «2.25 ГБ». Точка, не запятая. */
fun fmtBytes(b: Long): String = when {
    // Under 1 KiB the exact byte count is printed with no decimals.
    b < 1024 -> "$b Б"
    // Units are 1024-based: 122,880 B is 120.0 KiB and prints «120.0 КБ».
    b < 1024L * 1024 -> "${oneDecimal(b / 1024.0)} КБ"
    // 1,572,864 B is 1.5 × 1024 × 1024 and prints «1.5 МБ». From 1 GiB up, two decimals are used
    // instead of one.
    b < 1024L * 1024 * 1024 -> "${oneDecimal(b / (1024.0 * 1024))} МБ"
    else -> "${twoDecimals(b / (1024.0 * 1024 * 1024))} ГБ"
}

/**
 * Builds the string from integer parts, so the separator is a dot on every device locale, which
 * String.format would not guarantee.
 */
private fun oneDecimal(v: Double): String {
    // kotlin.math.round goes to the nearest integer with ties to even. For example, 1.46 is scaled
    // to 14.6 and rounds to 15.
    val r = kotlin.math.round(v * 10).toLong()
    // Integer division and remainder split the scaled value into the whole part and one tenths
    // digit: 15 gives «1.5» and 1200 gives «120.0».
    return "${r / 10}.${r % 10}"
}

private fun twoDecimals(v: Double): String {
    // Same approach at hundredths: 2.25 is scaled to 225 before the split.
    val r = kotlin.math.round(v * 100).toLong()
    // The remainder is padded to two digits, so 3.04 → 304 prints «3.04» and not «3.4», and 250
    // prints «2.50».
    return "${r / 100}.${(r % 100).toString().padStart(2, '0')}"
}

/** «1 590» — целые рубли с неразрывными пробелами между тысячами, чтобы цена
 *  не переносилась посреди числа. */
fun fmtRub(n: Int): String {
    // Works on the decimal string, so groups are counted from the right end while the loop walks
    // from the left.
    val s = n.toString()
    val res = StringBuilder()
    // A non-breaking space goes before a character when the characters left, counting that one,
    // are a multiple of three. For "1590", i = 1 leaves 3, giving «1 590». For "159000", i = 3
    // gives «159 000». Numbers of three or fewer digits get no separator.
    s.forEachIndexed { i, c ->
        if (i > 0 && (s.length - i) % 3 == 0) res.append('\u00A0')
        res.append(c)
    }
    return res.toString()
}

/** «03:25:40» — обратный отсчёт до окончания. */
fun fmtTimer(sec: Long): String {
    // Negative input, such as an end time already passed, is clamped to zero and shows «00:00:00».
    val sc = maxOf(0, sec)
    // Local helper that left-pads to two digits. Values of 100 or more keep all their digits.
    fun p(n: Long) = n.toString().padStart(2, '0')
    // Hours do not wrap at 24. 12,340 s gives 3 h, then 205 min mod 60 = 25 min, then 40 s:
    // «03:25:40». 90,000 s prints «25:00:00».
    return "${p(sc / 3600)}:${p((sc / 60) % 60)}:${p(sc % 60)}"
}

/** «месяц» / «2 месяца» / «год» / «5 дней» — период тарифа. */
fun periodOf(days: Int): String =
    when {
        // Checked first so 365 days reads as «год» and not «12 месяцев». Both 360 and 370 are
        // inclusive.
        days in 360..370 -> "год"
        // From 28 days up, outside the year window, the length is counted in 30-day months, so 400
        // days becomes 13 months.
        days >= 28 -> {
            // Math.rint rounds to nearest with ties to even: 28 → 0.93 → 1, 45 → 1.5 → 2, 75 → 2.5
            // → 2, 90 → 3.
            val months = Math.rint(days / 30.0).toInt()
            // One month is the bare word «месяц». Other counts get the number plus its plural,
            // e.g. «3 месяца» or «13 месяцев». Periods under 28 days, zero included, fall through
            // to fmtDays.
            if (months == 1) "месяц" else "$months " + plural(months, "месяц", "месяца", "месяцев")
        }
        else -> fmtDays(days)
    }

/**
 * Veltero remote-config texts.
 *
 *   - get("key") — UI text. Unknown key -> DEFAULTS -> key itself.
 *   - getFaq() / getQuickReplies() — structured lists from the content map.
 *   - link(name) / planBadge(code) — values from the "links" and "plan_badges" objects.
 */
class Texts(private val content: Map<String, JsonElement> = emptyMap()) {

    /**
     * Read once at construction. When "texts" is missing or not a JSON object this is null, and
     * get then looks only at the top-level keys of content.
     */
    private val texts: JsonObject? = content["texts"] as? JsonObject

    /** UI text by dotted key. Backend override -> built-in default -> the key. */
    operator fun get(key: String): String {
        // A key is looked up in the "texts" object first, then at the top level. The top level is
        // used only when the "texts" object lacks the key, not when it holds an unusable value for
        // it.
        val el = texts?.get(key) ?: content[key]
        // Only non-blank string primitives count. Numbers, booleans, JSON null, blank strings and
        // nested objects or arrays fall through to the defaults.
        if (el is JsonPrimitive && el.isString && el.content.isNotBlank()) {
            return el.content
        }
        // The last resort is the key itself, so a text missing everywhere appears on screen as its
        // dotted name, e.g. "pay.title".
        return DEFAULTS[key] ?: key
    }

    /** UI text with {var} substitution: fmt(key, k1 to v1, ...). */
    fun fmt(key: String, vararg vars: Pair<String, String>): String {
        // The base text comes through get, so it is the override if there is one, otherwise the
        // default, otherwise the key.
        var s = get(key)
        // Each pair replaces every "{k}" occurrence, in argument order. Placeholders with no
        // matching pair stay as literal text. A value that itself contains a later placeholder is
        // substituted as well.
        for ((k, v) in vars) s = s.replace("{$k}", v)
        return s
    }

    /**
     * Reads content["links"][name]. A missing "links" object or a non-primitive entry gives null.
     * The "http" prefix test accepts both http and https links, and anything else, such as a
     * relative path, also gives null.
     */
    fun link(name: String): String? =
        ((content["links"] as? JsonObject)?.get(name) as? JsonPrimitive)
            ?.content?.takeIf { it.startsWith("http") }

    /** Plan badge by plan code; null when there is none. */
    fun planBadge(code: String): String? =
        ((content["plan_badges"] as? JsonObject)?.get(code) as? JsonPrimitive)?.content

    /**
     * Builds FAQ items from content["faq"]. Each entry takes its title from "q" or "question", and
     * its steps from either a "steps" array or a single "a"/"answer" string.
     */
    fun getFaq(): List<FaqItem> {
        // A missing or non-array "faq" returns the defaults without any parsing.
        val raw = content["faq"] as? JsonArray ?: return DEFAULT_FAQ
        return raw.mapIndexedNotNull { i, el ->
            val o = el as? JsonObject ?: return@mapIndexedNotNull null
            // If "steps" is an array, its primitive elements become steps as text and other
            // elements are dropped; an empty array stays empty. Only when there is no "steps"
            // array is "a", then "answer", used as a one-step list. If that text is blank, the
            // item has no steps.
            val steps = (o["steps"] as? JsonArray)?.mapNotNull {
                (it as? JsonPrimitive)?.content
            } ?: (o.str("a").ifEmpty { o.str("answer") }
                .takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList())
            // The id fallback uses the element's position in the raw array, with skipped elements
            // still counted, so a third element without an id becomes "s2". The icon falls back to
            // "info".
            val item = FaqItem(
                id = o.str("id").ifEmpty { "s$i" },
                icon = o.str("icon").ifEmpty { "info" },
                q = o.str("q").ifEmpty { o.str("question") },
                steps = steps,
            )
            // Entries with a blank question are dropped, like non-object elements above. If every
            // entry is dropped or the array is empty, ifEmpty returns DEFAULT_FAQ, so the result
            // is never empty.
            if (item.q.isBlank()) null else item
        }.ifEmpty { DEFAULT_FAQ }
    }

    /**
     * Accepts a mixed array of plain strings and objects that carry a "q" field.
     */
    fun getQuickReplies(): List<String> {
        // A missing or non-array "quick_replies" returns DEFAULT_QUICK directly.
        val raw = content["quick_replies"] as? JsonArray ?: return DEFAULT_QUICK
        // Primitives contribute their content and objects their "q" value. Other elements, such as
        // nested arrays, are dropped. An empty result falls back to DEFAULT_QUICK, so callers
        // never get an empty list.
        return raw.mapNotNull { el ->
            (el as? JsonPrimitive)?.content
                ?: (el as? JsonObject)?.str("q")
        }.ifEmpty { DEFAULT_QUICK }
    }

    /**
     * Tables shared by all instances. DEFAULTS holds every key the formatters above request, e.g.
     * "home.endsSub" and "notify.endsTrialText", so endingTitle and reminderTexts still produce
     * real text with an empty content map.
     */
    companion object {
        /** Built-in fallback UI text. */
        val DEFAULTS: Map<String, String> = mapOf(
            "brand" to "Veltero",
            "tabs.home" to "Главная",
            "tabs.mode" to "Режим",
            "tabs.support" to "Поддержка",
            "tabs.settings" to "Настройки",
            "home.turnOn" to "Включить VPN",
            "home.connectingTitle" to "Подключаемся…",
            "home.connectingSub" to "Ищем самый быстрый сервер",
            "home.disconnectingTitle" to "Отключаемся…",
            "home.onTitle" to "Вы под защитой",
            "home.errorTitle" to "Не удалось подключиться",
            "home.errorSub" to "Проверьте интернет или смените сервер",
            "home.retry" to "Повторить",
            "home.changeServer" to "Сменить сервер",
            "home.changing" to "Меняем сервер…",
            "home.serverLabel" to "Сервер",
            "home.autoLabel" to "Авто",
            "home.autoIdle" to "Самый быстрый сервер",
            "home.countryUnknown" to "Сервер выбран",
            "home.subSection" to "Подписка",
            "home.noSubSub" to "Чтобы подключиться, оформите подписку",
            "home.noSubTitle" to "Подписка не активна",
            "home.noSubPay" to "Оплатить",
            "home.endsSub" to "Подписка закончится через {days}",
            "home.endsTrial" to "Пробный период закончится через {days}",
            "home.endsSubToday" to "Подписка закончится меньше чем через сутки",
            "home.endsTrialToday" to "Пробный период закончится меньше чем через сутки",
            "home.endsSubBtn" to "Продлить",
            "home.endsTrialBtn" to "Выбрать тариф",
            "notify.endsSubText" to "Продлите подписку в приложении Veltero, чтобы VPN продолжил работать.",
            "notify.endsTrialText" to "Выберите тариф в приложении Veltero, чтобы VPN продолжил работать.",
            "home.subEndsIn" to "Подписка закончится через {days}",
            "home.trialEndsIn" to "Закончится через {days}",
            "home.thanksTitle" to "Спасибо за покупку",
            "home.trialOnTitle" to "Пробный период активен",
            "home.subTelegram" to "Наш Telegram-канал",
            "home.subNoneTitle" to "Подписка не оформлена",
            "home.subNoneDesc" to "Подключите VPN в один клик",
            "home.subConnect" to "Подключить VPN",
            "home.trialAvailTitle" to "{trial} бесплатно",
            "home.trialAvailDesc" to "Попробуйте все функции без оплаты",
            "home.trialAvailBtn" to "Попробовать бесплатно",
            "home.promoLeft" to "Акция для новых: осталось {left} из {total} мест",
            "home.trialEndedTitle" to "Пробный период закончился",
            "home.trialEndedDesc" to "Оформите подписку, чтобы продолжить",
            "home.trialEndedBtn" to "Выбрать тариф",
            "home.transferTitle" to "Код для переноса подписки",
            "home.transferDesc" to "Введите его на новом устройстве. Если перенос начали не вы — просто никому не сообщайте код.",
            "update.availableTitle" to "Доступна версия {v}",
            "update.availableDesc" to "Обновить",
            "update.availableNotes" to "Что нового — нажмите, чтобы обновить",
            "update.downloading" to "Скачиваем обновление… {p}%",
            "update.installing" to "Устанавливаем обновление…",
            "update.installingDesktop" to "Устанавливаем — Veltero закроется и откроется сам",
            "update.errorDesc" to "{e} Нажмите, чтобы повторить.",
            "update.dialogTitle" to "Доступна версия {v}",
            "update.dialogText" to "Новая версия Veltero: исправления и улучшения. Обновление скачается и установится само.",
            "update.dialogTextAndroid" to "Новая версия Veltero. Обновление скачается само, затем Android попросит подтвердить установку.",
            "update.update" to "Обновить",
            "update.later" to "Позже",
            "tray.open" to "Открыть Veltero",
            "tray.connect" to "Подключить VPN",
            "tray.disconnect" to "Отключить VPN",
            "tray.quit" to "Выход",
            "tray.on" to "Veltero: подключено",
            "tray.onCountry" to "Veltero: подключено, {country}",
            "tray.connecting" to "Veltero: подключаемся…",
            "tray.off" to "Veltero: VPN выключен",
            "tray.hintTitle" to "Veltero продолжает работать",
            "tray.hintWindows" to "Окно закрыто, VPN не выключен. Значок Veltero — справа на панели задач (может прятаться под стрелкой ^). Выйти — правый клик по значку → «Выход».",
            "tray.hintMac" to "Окно закрыто, VPN не выключен. Значок Veltero — в строке меню вверху. Выйти — значок → «Выход» или ⌘Q.",
            "quit.title" to "Отключить VPN и выйти?",
            "quit.text" to "VPN включён или подключается. Если выйти из Veltero, он отключится. Чтобы VPN работал без окна, просто закройте окно — Veltero останется в трее.",
            "quit.ok" to "Отключить и выйти",
            "update.requiredTitle" to "Эта версия больше не поддерживается",
            "update.requiredDesc" to "Чтобы VPN снова работал, обновите Veltero до версии {v}. Подписка и настройки сохранятся.",
            "update.requiredButton" to "Обновить",
            "update.errNetwork" to "Нет связи, попробуйте позже",
            "update.errBadFile" to "Файл повреждён, попробуйте ещё раз",
            "update.errInstall" to "Не удалось установить обновление, попробуйте ещё раз",
            "update.errGeneric" to "Не удалось обновить, попробуйте позже",
            "update.errApply" to "Не удалось обновить, попробуйте ещё раз",
            "update.noLink" to "Не удалось открыть ссылку на обновление",
            "update.permTitle" to "Разрешите установку обновлений",
            "update.permText" to "Android устанавливает обновления только от приложений, которым это разрешено. Нажмите «Открыть настройки», включите «Разрешить установку из этого источника» и вернитесь в Veltero — обновление продолжится.",
            "update.permOpen" to "Открыть настройки",
            "update.settingsRow" to "Доступна версия {v}",
            "update.settingsRowDesc" to "Обновить приложение",
            "pay.title" to "Оплата подписки",
            "pay.choose" to "Выберите тариф",
            "pay.perMonth" to "/мес",
            "pay.everyMonth" to "за месяц",
            "pay.forPeriod" to "{total} ₽ за {period}",
            "pay.f1" to "Все страны и серверы",
            "pay.f2" to "Без ограничений скорости и трафика",
            "pay.f3" to "Российские сайты — напрямую и быстро",
            "pay.f4" to "Поддержка в чате 7 дней в неделю",
            "pay.go" to "Перейти к оплате",
            "pay.sbp" to "Оплатить через СБП",
            "pay.legal" to "Оплата разовая — за выбранный период, без автопродления: деньги сами не списываются. Продлить можно, оплатив ещё раз; за 3 дня до конца напомним. Нажимая кнопку оплаты, вы принимаете",
            "pay.offer" to "публичную оферту",
            "pay.loading" to "Переходим к оплате…",
            "pay.waitTitle" to "Ждём оплату",
            "pay.waitDesc" to "Страница оплаты открылась в браузере. Когда оплата пройдёт, подписка включится здесь сама.",
            "pay.viewOpen" to "Завершите оплату в открывшемся окне. Когда оплата пройдёт, окно закроется, а подписка включится здесь сама.",
            "pay.viewClosed" to "Окно оплаты закрыто. Если вы уже оплатили, подписка включится здесь сама через минуту-другую.",
            "pay.checkTitle" to "Проверяем оплату",
            "pay.checkDesc" to "Оплата прошла. Включаем подписку — это несколько секунд.",
            "pay.failed" to "Оплата не прошла. Попробуйте ещё раз или выберите другой способ.",
            "pay.browser" to "Открыть в браузере",
            "pay.reopen" to "Открыть страницу оплаты ещё раз",
            "pay.noBrowser" to "Не удалось открыть браузер. Скопируйте ссылку и откройте её вручную.",
            "pay.loadFailed" to "Страница оплаты не загрузилась. Попробуйте открыть её ещё раз или в браузере.",
            "pay.copyLink" to "Скопировать ссылку",
            "pay.successTitle" to "Оплачено",
            "pay.successDesc" to "Подписка активна до {date}",
            "pay.successConnect" to "Подключить VPN",
            "pay.successDone" to "Готово",
            "pay.unavailable" to "Оплата временно недоступна. Попробуйте позже — подписка и пробный период работают как обычно.",
            "pay.plansError" to "Не удалось загрузить тарифы",
            "pay.popular" to "Популярный",
            "pay.best" to "Выгодно",
            "mode.title" to "Режим",
            "mode.subtitle" to "Как VPN работает с сайтами",
            "mode.appsLabel" to "Приложения напрямую",
            "mode.appsHint" to "Эти приложения обходят VPN целиком. Список обновляется автоматически.",
            "mode.smartTitle" to "Умный режим",
            "mode.smartBadge" to "АВТО",
            "mode.smartDesc" to "Российские сайты — напрямую, зарубежные — через VPN. Настраивать ничего не нужно.",
            "mode.fullTitle" to "Весь трафик",
            "mode.fullDesc" to "Все сайты и приложения, включая российские, идут через VPN.",
            "mode.sitesTitle" to "Выборочно",
            "mode.sitesDesc" to "Через VPN идут только выбранные сервисы и сайты. Всё остальное — напрямую.",
            "mode.customLabel" to "Свои сайты",
            "mode.customPlaceholder" to "Например, example.com",
            "mode.customHint" to "Добавьте адрес — сайт будет открываться через VPN",
            "mode.customEmpty" to "Вы ещё не добавили ни одного сайта",
            "mode.errInvalid" to "Похоже, это не адрес сайта. Пример: example.com",
            "mode.errDup" to "Этот сайт уже в списке",
            "mode.listInactive" to "Работает в режиме «Выборочно»",
            "mode.offTitle" to "VPN выключен",
            "mode.offDesc" to "Режим заработает после подключения на «Главной»",
            "mode.smartInfoTitle" to "Мы всё настроили за вас",
            "mode.smartInfoDesc" to "Банки, Госуслуги и маркетплейсы всегда открываются напрямую. Список обновляется автоматически.",
            "mode.sitesInfoTitle" to "Список ведём мы",
            "mode.sitesInfoDesc" to "В него входят сервисы, которые в России открываются только через VPN. Список обновляется автоматически.",
            "mode.servicesLabel" to "Через VPN",
            "support.title" to "Поддержка",
            "support.heroTitle" to "Мы на связи",
            "support.heroDesc" to "Опишите проблему в чате — поможем разобраться. Обычно отвечаем за 5 минут.",
            "support.cta" to "Написать в чат",
            "support.online" to "Поддержка онлайн",
            "support.faqLabel" to "Частые вопросы",
            "support.faqNotHelped" to "Не помогло — написать в чат",
            "support.chatTitle" to "Поддержка",
            "support.chatSub" to "онлайн",
            "support.chatPlaceholder" to "Сообщение",
            "support.chatHello" to "Здравствуйте! Выберите тему или напишите вопрос своими словами — оператор ответит здесь.",
            "support.today" to "Сегодня",
            "support.sendError" to "Сообщение не отправлено. Проверьте подключение и попробуйте ещё раз",
            "settings.title" to "Настройки",
            "settings.appearance" to "Оформление",
            "settings.themeAuto" to "Авто",
            "settings.themeDark" to "Тёмная",
            "settings.themeLight" to "Светлая",
            "settings.account" to "Подписка и устройство",
            "settings.transfer" to "Перенести подписку",
            "settings.transferDesc" to "С другого устройства на это",
            "settings.subscription" to "Подписка",
            "settings.sub.active" to "Активна до {date}",
            "settings.sub.trial" to "Пробный период до {date}",
            "settings.sub.none" to "Не оформлена",
            "settings.sub.trialAvailable" to "Доступно {trial} бесплатно",
            "settings.sub.trialEnded" to "Пробный период закончился",
            "settings.copyId" to "Скопировать ID",
            "settings.idNote" to "ID нужен, чтобы перенести подписку на другое устройство или написать в поддержку.",
            "settings.more" to "Дополнительно",
            "settings.telegram" to "Наш Telegram-канал",
            "settings.telegramDesc" to "Новости и статус серверов",
            "settings.about" to "О приложении",
            "settings.version" to "Версия",
            "settings.debug" to "Отладка",
            "settings.logs" to "Логи для поддержки",
            "settings.logsDesc" to "Помогут быстрее решить проблему",
            "logs.title" to "Логи",
            "logs.empty" to "Логов пока нет",
            "logs.copied" to "Логи скопированы",
            "logs.sent" to "Логи отправлены в поддержку",
            "logs.sendError" to "Не удалось отправить логи",
            "about.title" to "О приложении",
            "about.text" to "Быстрый и безопасный VPN. Российские сервисы работают напрямую, зарубежные — через защищённое соединение.",
            "about.privacy" to "Конфиденциальность",
            "about.terms" to "Условия использования",
            "about.licenses" to "Лицензии открытого ПО",
            "about.copyright" to "© 2026",
            "subscr.title" to "Подписка",
            "subscr.status.active" to "Активна",
            "subscr.status.trial" to "Пробный период",
            "subscr.status.none" to "Нет подписки",
            "subscr.status.trialAvailable" to "Доступен пробный период",
            "subscr.status.trialEnded" to "Пробный период закончился",
            "subscr.head.active" to "Подписка до {date}",
            "subscr.head.trial" to "Пробный до {date}",
            "subscr.head.none" to "Подписка не оформлена",
            "subscr.head.trialAvailable" to "{trial} бесплатно",
            "subscr.head.trialEnded" to "Подписка не оформлена",
            "subscr.desc.active" to "Осталось {days}. Все страны и серверы доступны.",
            "subscr.desc.trial" to "Осталось {days}. Потом можно выбрать тариф.",
            "subscr.desc.none" to "Подключите VPN в один клик.",
            "subscr.desc.trialAvailable" to "Попробуйте все функции без оплаты.",
            "subscr.desc.trialEnded" to "Оформите подписку, чтобы продолжить.",
            "subscr.btn.active" to "Продлить подписку",
            "subscr.btn.trial" to "Оформить подписку",
            "subscr.btn.none" to "Оформить подписку",
            "subscr.btn.trialAvailable" to "Попробовать бесплатно",
            "subscr.btn.trialEnded" to "Оформить подписку",
            "subscr.oneTime" to "Оплата разовая, без автопродления — деньги сами не списываются. Чтобы продлить, оплатите ещё раз: дни добавятся к текущим. За 3 дня до конца напомним.",
            "subscr.history" to "История платежей",
            "subscr.empty" to "Платежей пока нет",
            "transfer.title" to "Перенос подписки",
            "transfer.step" to "Шаг {n} из 2",
            "transfer.s1Title" to "ID старого устройства",
            "transfer.s1Desc" to "Там сейчас ваша подписка. Мы отправим на него код подтверждения.",
            "transfer.label" to "ID старого устройства",
            "transfer.s1Placeholder" to "Вставьте ID",
            "transfer.hint" to "На старом устройстве: Настройки → Скопировать ID",
            "transfer.s1Btn" to "Получить код",
            "transfer.s2Title" to "Введите код",
            "transfer.s2Desc" to "Код появился в приложении на старом устройстве",
            "transfer.codeLabel" to "Код подтверждения",
            "transfer.codeHint" to "Код действует несколько минут",
            "transfer.s2Btn" to "Перенести подписку",
            "transfer.resend" to "Отправить код ещё раз",
            "transfer.resent" to "Код отправлен ещё раз",
            "transfer.done" to "Подписка перенесена",
            "transfer.errEmpty" to "Вставьте ID старого устройства",
            "transfer.errSelf" to "Это ID этого же устройства — нужен ID старого",
            "transfer.errCodeEmpty" to "Введите код из 6 цифр",
            "transfer.errGeneric" to "Не получилось. Проверьте данные и попробуйте ещё раз",
            "dialogs.trialTitle" to "Активировать пробный период?",
            "dialogs.trialText" to "Бесплатный доступ до {date} включительно — {trial}. Пробный период можно активировать только один раз на этом устройстве.",
            "dialogs.trialOk" to "Активировать",
            "dialogs.cancel" to "Отмена",
            "toasts.idCopied" to "ID скопирован",
            "toasts.trialStarted" to "Пробный период начался",
            "toasts.subPaid" to "Подписка оформлена",
            "toasts.siteAdded" to "Сайт добавлен",
            "toasts.serverChanged" to "Сервер сменён",
            "toasts.codeCopied" to "Код скопирован",
            "toasts.linkCopied" to "Ссылка скопирована",
            "toasts.noLink" to "Ссылка пока недоступна",
            "toasts.failed" to "Не получилось. Попробуйте ещё раз",
            "toasts.changeWait" to "Сервер только что сменился. Сменить снова можно через {s} с",
            "toasts.tooFast" to "Не так быстро — подождите пару секунд",
            "down.title" to "Служба Veltero не запущена",
            "down.desc" to "Приложение не видит службу Veltero на этом компьютере — без неё VPN не работает. Перезагрузите компьютер или установите Veltero заново.",
            "down.noToken" to "Служба Veltero запущена, но не дала приложению доступ. Войдите в систему под своим пользователем или установите Veltero заново.",
            "down.retry" to "Проверить ещё раз",
            "down.checking" to "Проверяем…",
            "down.connecting" to "Подключаемся к службе Veltero…",
        )

        /** Default FAQ, used when the content has no "faq" array or it yields no items. */
        val DEFAULT_FAQ: List<FaqItem> = listOf(
            FaqItem("noconnect", "plug", "VPN не подключается", listOf(
                "Выключите и снова включите VPN на «Главной».",
                "Нажмите «Сменить сервер» — приложение само подберёт рабочий.",
                "Подключитесь к другой сети: другой Wi-Fi или раздача с телефона.",
                "Не помогло — отправьте нам логи: Настройки → Отладка → Логи для поддержки.",
            )),
            FaqItem("mobile", "signal", "Сбои в сети провайдера", listOf(
                "Некоторые провайдеры временно ограничивают VPN — это не поломка приложения.",
                "Нажмите «Сменить сервер» на «Главной».",
                "Напишите нам провайдера и город — мы подберём сервер, который у вас работает.",
            )),
            FaqItem("site", "globe", "Сайт не открывается с VPN", listOf(
                "В «Умном режиме» российские сайты идут напрямую — проверьте адрес без VPN.",
                "Попробуйте режим «Весь трафик» в разделе «Режим».",
                "Не помогло — напишите в чат адрес сайта, разберёмся.",
            )),
            FaqItem("slow", "gauge", "Медленно работает", listOf(
                "Нажмите «Сменить сервер» на «Главной».",
                "Попробуйте «Умный режим»: российские сайты пойдут напрямую и быстрее.",
                "Если медленно всё время — напишите нам, проверим.",
            )),
            FaqItem("bank", "bank", "Не открывается банк", listOf(
                "Включите «Умный режим» — банки и Госуслуги пойдут напрямую.",
            )),
            FaqItem("transfer", "swap", "Перенос на новое устройство", listOf(
                "На старом устройстве: Настройки → «Скопировать ID». Перешлите ID себе, например в Telegram.",
                "На новом устройстве: Настройки → «Перенести подписку» → вставьте ID.",
                "На старое устройство придёт код — введите его на новом. Подписка сразу заработает здесь.",
            )),
            FaqItem("renew", "card", "Есть ли автопродление?", listOf(
                "Нет. Оплата разовая — за выбранный период, деньги сами не списываются, отменять ничего не нужно.",
                "Чтобы продлить, откройте Настройки → Подписка → «Продлить подписку» и оплатите ещё раз: дни добавятся к текущим.",
                "За 3 дня до конца подписки приложение напомнит.",
            )),
        )

        /**
         * Default quick replies, returned by getQuickReplies whenever the content yields none.
         */
        val DEFAULT_QUICK: List<String> = listOf(
            "Не подключается", "Медленно работает", "Вопрос по оплате",
            "Перенести подписку",
        )

        /** UI names of countries by country code. */
        val COUNTRIES: Map<String, String> = mapOf(
            "ee" to "Эстония", "fi" to "Финляндия", "nl" to "Нидерланды", "de" to "Германия",
            "us" to "США", "ke" to "Кения", "se" to "Швеция", "no" to "Норвегия",
            "pl" to "Польша", "lv" to "Латвия", "lt" to "Литва", "fr" to "Франция",
            "gb" to "Великобритания", "ch" to "Швейцария", "at" to "Австрия",
            "cz" to "Чехия", "tr" to "Турция", "kz" to "Казахстан", "ge" to "Грузия",
            "am" to "Армения", "jp" to "Япония", "sg" to "Сингапур", "ca" to "Канада",
            "es" to "Испания", "it" to "Италия", "il" to "Израиль", "ae" to "ОАЭ",
            "hk" to "Гонконг", "rs" to "Сербия", "bg" to "Болгария", "ro" to "Румыния",
            "md" to "Молдова", "hu" to "Венгрия", "is" to "Исландия", "ie" to "Ирландия",
            "dk" to "Дания", "be" to "Бельгия", "pt" to "Португалия", "lu" to "Люксембург",
            "gr" to "Греция", "in" to "Индия", "au" to "Австралия", "br" to "Бразилия",
            "ar" to "Аргентина", "mx" to "Мексика", "za" to "ЮАР", "kr" to "Южная Корея",
            "tw" to "Тайвань", "th" to "Таиланд", "vn" to "Вьетнам", "id" to "Индонезия",
            "my" to "Малайзия", "ph" to "Филиппины", "eg" to "Египет", "ua" to "Украина",
            "by" to "Беларусь",
        )
    }
}
