package ru.veltero.app.ui.screens

import androidx.compose.runtime.Composable
import ru.veltero.app.AppModel
import ru.veltero.app.SubKind
import ru.veltero.app.Texts
import ru.veltero.app.endingTitle
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.theme.Veltero

@Composable
private fun EndingNotice(m: AppModel, leftSec: Long) {
    val t = m.texts
    // Trial and paid subscription differ only in the title and button text; both open the paywall.
    val trial = m.sub == SubKind.Trial
    Notice(endingTitle(t, leftSec, trial), t.get(if (trial) "home.endsTrialBtn" else "home.endsSubBtn"), Ic.card, Veltero.colors.warning) { m.openPaywall() }
}

@Composable
fun UpdateNotice(m: AppModel) {
    val t = m.texts
    val c = Veltero.colors
    val u = m.update
    val title = t.fmt("update.availableTitle", "v" to u.latest)
    when {
        // Checked first, so quitting for an update or an "installing" state overrides any download
        // or error state.
        m.updateQuitting || u.state == "installing" ->
            Notice(title, t.get(if (m.platform.coreInstallsUpdates) "update.installingDesktop" else "update.installing"), Ic.refresh, c.accent)
        u.state == "downloading" ->
            Notice(title, t.fmt("update.downloading", "p" to u.percent.toString()), Ic.refresh, c.accent)
        // Only this branch and the last are tappable; here a tap retries through startUpdate.
        u.state == "error" ->
            Notice(title, t.fmt("update.errorDesc", "e" to updateErrorText(t, u.errorCode, u.error)), Ic.warn, c.danger) { m.startUpdate() }
        // A "ready" update the user has already requested is shown as installing, with no tap
        // action.
        m.updateRequested && u.state == "ready" ->
            Notice(title, t.get("update.installing"), Ic.refresh, c.accent)
        else -> {
            val sub = if (u.notes.isNotBlank()) "update.availableNotes" else "update.availableDesc"
            Notice(title, t.get(sub), Ic.refresh, c.accent) { m.openUpdate() }
        }
    }
}

/** Текст для кода ошибки обновления. [fallback] — сырое сообщение (на случай незнакомого кода). */
fun updateErrorText(t: Texts, code: String, fallback: String): String = when (code) {
    "no_network" -> t.get("update.errNetwork")
    "bad_file" -> t.get("update.errBadFile")
    "install_failed" -> t.get("update.errInstall")
    "update_not_applied" -> t.get("update.errApply")
    else -> fallback.ifEmpty { t.get("update.errGeneric") }
}
