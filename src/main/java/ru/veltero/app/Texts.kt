package ru.veltero.app

// ===== Форматтеры =====

private val MONTHS_GEN = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** «25 июля» в текущем году, «15 августа 2027», если год другой. */
fun fmtDate(epochSec: Long): String {
    // MONTHS_GEN is zero-based, so month is read as 1..12.
    val (year, month, day) = localDate(epochSec)
    val nowYear = localDate(nowMillis() / 1000).first
    return if (year == nowYear) "$day ${MONTHS_GEN[month - 1]}"
    else "$day ${MONTHS_GEN[month - 1]} $year"
}

/** Дата всегда с годом: «25 июля 2026». */
fun fmtDateYear(epochSec: Long): String {
    val (year, month, day) = localDate(epochSec)
    return "$day ${MONTHS_GEN[month - 1]} $year"
}

/** «1 день» / «3 дня» / «11 дней». */
fun plural(n: Int, one: String, few: String, many: String): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        mod10 == 1 && mod100 != 11 -> one
        // Teens take the many form: 12 дней but 22 дня, and 11 дней but 21 день.
        mod10 in 2..4 && (mod100 < 12 || mod100 > 14) -> few
        else -> many
    }
}

fun fmtDays(n: Int): String = "$n " + plural(n, "день", "дня", "дней")

/** Заголовок об окончании подписки или пробного периода: меньше суток —
 *  текст «сегодня», иначе число оставшихся дней. */
fun endingTitle(t: Texts, leftSec: Long, trial: Boolean): String {
    if (leftSec < 86_400) {
        return t.get(if (trial) "home.endsTrialToday" else "home.endsSubToday")
    }
    // Example: 86 401 seconds gives 2 days. Anything under 86 400 has already returned.
    val days = ((leftSec + 86_399) / 86_400).toInt() // округление вверх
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
    b < 1024 -> "$b Б"
    b < 1024L * 1024 -> "${oneDecimal(b / 1024.0)} КБ"
    b < 1024L * 1024 * 1024 -> "${oneDecimal(b / (1024.0 * 1024))} МБ"
    else -> "${twoDecimals(b / (1024.0 * 1024 * 1024))} ГБ"
}

private fun oneDecimal(v: Double): String {
    // Only reached with v of at least 1, so r % 10 is never negative.
    val r = kotlin.math.round(v * 10).toLong()
    return "${r / 10}.${r % 10}"
}

private fun twoDecimals(v: Double): String {
    val r = kotlin.math.round(v * 100).toLong()
    // padStart keeps 2.05 from printing as 2.5.
    return "${r / 100}.${(r % 100).toString().padStart(2, '0')}"
}

/** «1 590» — целые рубли с неразрывными пробелами между тысячами, чтобы цена
 *  не переносилась посреди числа. */
fun fmtRub(n: Int): String {
    val s = n.toString()
    val res = StringBuilder()
    s.forEachIndexed { i, c ->
        if (i > 0 && (s.length - i) % 3 == 0) res.append('\u00A0')
        res.append(c)
    }
    return res.toString()
}

/** «03:25:40» — обратный отсчёт до окончания. */
fun fmtTimer(sec: Long): String {
    // Negative input shows 00:00:00. Hours never wrap, so 100 hours prints 100:00:00.
    val sc = maxOf(0, sec)
    fun p(n: Long) = n.toString().padStart(2, '0')
    return "${p(sc / 3600)}:${p((sc / 60) % 60)}:${p(sc % 60)}"
}

/** «месяц» / «2 месяца» / «год» / «5 дней» — период тарифа. */
fun periodOf(days: Int): String =
    when {
        // Checked before the monthly rule, so 365 days reads год, not 12 месяцев.
        days in 360..370 -> "год"
        days >= 28 -> {
            // Math.rint rounds halves to even: 45 days gives 2 months, 75 also gives 2, and 28
            // gives 1.
            val months = Math.rint(days / 30.0).toInt()
            if (months == 1) "месяц" else "$months " + plural(months, "месяц", "месяца", "месяцев")
        }
        else -> fmtDays(days)
    }
