package ru.veltero.app

fun normDomain(s: String): String = s.trim().lowercase().replace(reScheme, "").removePrefix("www.")
                    .split('/', '?', '#', ':')[0]

fun isDomain(s: String): Boolean {
    if (reDomain.matches(s) || reRF.matches(s)) return true
    // Otherwise any string with a dot, no whitespace and at most 253 characters passes.
    if (!s.contains('.') || s.any { it.isWhitespace() }) return false
    return s.length <= 253
}

// Порог «скоро кончится», в секундах.
const val ENDING_SOON_SEC = 3L * 86_400L
const val ENDING_SOON_TRIAL_SEC = 24L * 3_600L

// Для пробного периода порог короче.
fun endingSoonSec(trial: Boolean): Long = if (trial) ENDING_SOON_TRIAL_SEC else ENDING_SOON_SEC

private const val CHANGE_GAP_MS = 30_000L

private const val UPDATE_EVERY_MS = 6 * 3_600_000L

const val REMIND_DAY_PREF = "remind.day"

private const val PAY_OK_URL = "https://pay.shop.example/ok"
private const val PAY_FAIL_URL = "https://pay.shop.example/fail"

private val reRF = Regex("^([a-zа-я0-9-]+\\.)+(рф|xn--p1ai)$")
private val reDomain = Regex("^([a-z0-9-]+\\.)+[a-z]{2,}$")
private val reScheme = Regex("^[a-z]+://")
