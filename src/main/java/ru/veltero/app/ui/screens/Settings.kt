package ru.veltero.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.veltero.app.AppModel
import ru.veltero.app.Screen
import ru.veltero.app.SubKind
import ru.veltero.app.ThemePref
import ru.veltero.app.fmtDate
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.ScreenTitle
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.Segmented
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.theme.Veltero

@Composable
fun SettingsScreen(m: AppModel) {
    val t = Veltero.colors
    val texts = m.texts
    val s = m.state
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp)) {
        ScreenTitle(texts.get("settings.title"))

        SectionLabel(texts.get("settings.appearance"), top = 8.dp)
        val shape = RoundedCornerShape(24.dp)
        Box(Modifier.fillMaxWidth().shadow1(shape).clip(shape).background(t.surface).padding(8.dp)) {
            // This order must match the three labels below, because the chosen segment index is
            // mapped back through this list to set the theme.
            val modes = listOf(ThemePref.Auto, ThemePref.Dark, ThemePref.Light)
            Segmented(
                items = listOf(texts.get("settings.themeAuto"), texts.get("settings.themeDark"), texts.get("settings.themeLight")),
                index = modes.indexOf(m.theme),
                onChange = { m.theme = modes[it] },
            )
        }

        SectionLabel(texts.get("settings.account"))
        Group {
            ListRow(
                texts.get("settings.transfer"),
                Ic.swap,
                desc = texts.get("settings.transferDesc"),
                onClick = { m.openTransfer() },
            )
            // An expiry of zero or less counts as no date, so the subscription text gets an empty
            // date instead of a formatted one.
            val dateStr = run {
                val exp = m.main?.subscription?.expiresAt
                if (exp != null && exp > 0) fmtDate(exp) else null
            }
            val subTitle = when (m.sub) {
                SubKind.Active -> texts.fmt("settings.sub.active", "date" to (dateStr ?: ""))
                SubKind.Trial -> texts.fmt("settings.sub.trial", "date" to (dateStr ?: ""))
                SubKind.TrialAvailable -> texts.fmt("settings.sub.trialAvailable", "trial" to m.trialText)
                SubKind.TrialEnded -> texts.get("settings.sub.trialEnded")
                SubKind.None -> texts.get("settings.sub.none")
            }
            // Until the main data has loaded, the row shows "…" and no badge. The badge only
            // appears once the data shows there is no access.
            ListRow(
                texts.get("settings.subscription"),
                Ic.card,
                desc = if (m.main == null) "…" else subTitle,
                badge = m.main != null && !m.hasAccess,
                divider = true,
                onClick = { m.stack.add(Screen.Subscription) },
            )
            // With no short ID, the row shows a dash and is disabled, so there is nothing to copy.
            val id = s.shortId.ifEmpty { "—" }
            ListRow(
                texts.get("settings.copyId"),
                Ic.copy,
                value = id,
                chevron = false,
                enabled = s.shortId.isNotEmpty(),
                divider = true,
                onClick = { m.copyId() },
            )
        }
        Footnote(texts.get("settings.idNote"))

        SectionLabel(texts.get("settings.more"))
        Group {
            // The Telegram row appears only when the texts provide a Telegram link.
            val hasTelegram = texts.link("telegram") != null
            // Tracks whether no row has been shown yet, so later rows know if they need a divider.
            var restFirst = true
            if (m.update.available) {
                ListRow(
                    texts.fmt("update.settingsRow", "v" to m.update.latest),
                    Ic.refresh,
                    desc = texts.get("update.settingsRowDesc"),
                    badge = true,
                    onClick = { m.openUpdate() },
                )
                restFirst = false
            }
            if (hasTelegram) {
                ListRow(
                    texts.get("settings.telegram"),
                    Ic.telegram,
                    desc = texts.get("settings.telegramDesc"),
                    divider = !restFirst,
                    onClick = { m.openTelegram() },
                )
                restFirst = false
            }
            // About is always shown. It draws a divider only if the update or Telegram row came
            // before it.
            ListRow(
                texts.get("settings.about"),
                Ic.info,
                divider = !restFirst,
                onClick = { m.stack.add(Screen.About) },
            )
            // This row always follows About, so it always draws a divider.
            ListRow(
                texts.get("settings.version"),
                Ic.doc,
                value = "1.1.30",
                chevron = false,
                divider = true,
            )
        }

        SectionLabel(texts.get("settings.debug"))
        Group {
            ListRow(
                texts.get("settings.logs"),
                Ic.logs,
                desc = texts.get("settings.logsDesc"),
                onClick = { m.openLogs() },
            )
        }
        // Bottom space of tabBarClearance at the end of the scrolling column.
        VSpace(tabBarClearance)
    }
}
