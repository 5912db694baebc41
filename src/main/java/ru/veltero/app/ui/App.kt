/*
 * Root Compose UI: works out light or dark theme, then fills the whole window with exactly one of
 * four views, chosen from the model's core link, first-sync counter and update flags. The checks
 * run in a fixed order: core down, first connection, mandatory update, then the main shell. The
 * main shell shows either the top of the screen stack or the current tab, plus the tab bar, a FAQ
 * sheet, a paywall sheet, dialogs and toasts. Everything is read from AppModel, and user actions
 * go back through model fields and methods such as m.dialog, m.faq, startUpdate and hideToast.
 */
package ru.veltero.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.veltero.app.AppModel
import ru.veltero.app.CoreLink
import ru.veltero.app.Dialog
import ru.veltero.app.Screen
import ru.veltero.app.Tab
import ru.veltero.app.ThemePref
import ru.veltero.app.core.CoreUnavailable
import ru.veltero.app.fmtDate
import ru.veltero.app.nowMillis
import ru.veltero.app.ui.screens.AboutScreen
import ru.veltero.app.ui.screens.ChatScreen
import ru.veltero.app.ui.screens.FaqSheetContent
import ru.veltero.app.ui.screens.HomeBackdrop
import ru.veltero.app.ui.screens.HomeScreen
import ru.veltero.app.ui.screens.LicensesScreen
import ru.veltero.app.ui.screens.LogsScreen
import ru.veltero.app.ui.screens.ModeScreen
import ru.veltero.app.ui.screens.PaywallSheet
import ru.veltero.app.ui.screens.SettingsScreen
import ru.veltero.app.ui.screens.SubscriptionScreen
import ru.veltero.app.ui.screens.SupportScreen
import ru.veltero.app.ui.screens.TransferScreen
import ru.veltero.app.ui.screens.Wordmark
import ru.veltero.app.ui.screens.updateErrorText
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.VelteroTheme
import ru.veltero.app.ui.theme.ProvideFonts
import ru.veltero.app.ui.theme.T

/** Верхний отступ контента всех экранов. */
val TopStrip = 36.dp

@Composable
fun VelteroApp(m: AppModel, topStrip: @Composable () -> Unit = {}) {
    // Тема: ручной выбор или «Авто» — тогда системная тема опрашивается
    // раз в 5 секунд вне main-потока.
    val sysDark = remember { mutableStateOf(m.platform.systemDark()) }
    // The effect is keyed on m.theme, so changing the preference cancels the running loop and
    // starts a new one. Leaving Auto therefore stops the polling. The initial sysDark value comes
    // from a direct systemDark call made during the first composition.
    LaunchedEffect(m.theme) {
        if (m.theme != ThemePref.Auto) return@LaunchedEffect   // вне Авто — systemDark не нужен
        while (true) {
            // The loop never exits on its own; it ends only when the key changes or VelteroApp
            // leaves composition. The wait is 5 s between samples, so in Auto a system theme
            // switch can take up to about 5 s to show.
            sysDark.value = withContext(Dispatchers.Default) { m.platform.systemDark() }
            delay(5_000)
        }
    }
    val isDark = when (m.theme) {
        ThemePref.Light -> false
        ThemePref.Dark -> true
        ThemePref.Auto -> sysDark.value
    }
    VelteroTheme(isDark) { ProvideFonts {
    val p = Veltero.colors
    // BoxWithConstraints exposes the window's maxHeight, which is passed through Main to
    // HomeScreen for its layout.
    BoxWithConstraints(Modifier.fillMaxSize().background(p.bg)) {
        val winH = maxHeight
        val link = m.link
        // Branch order decides priority. A down core hides even a mandatory update. The spinner
        // appears only while connecting before any state has arrived (seq 0). A reconnect with seq
        // > 0 falls through and keeps showing the update or main view.
        when {
            // Ядро недоступно — экран с кнопкой «Повторить».
            link is CoreLink.Down ->
                ServiceDown(m, link.reason)
            // Первое подключение (seq == 0) — короткий спиннер вместо пустого окна.
            link == CoreLink.Connecting && m.state.seq == 0L -> Connecting(m)
            // Обязательное обновление перекрывает основной интерфейс.
            m.update.mandatory -> UpdateRequired(m)
            else -> Main(m, winH)
        }
        // topStrip is emitted after the chosen view, so it is drawn on top of every screen in the
        // window box.
        topStrip()
    }
} }
}

/** Сервис недоступен — экран с кнопкой повтора. */
@Composable
private fun ServiceDown(m: AppModel, reason: CoreUnavailable.Reason) {
    val p = Veltero.colors
    val t = m.texts
    // retrying is local UI state only. It flips back to false after 1.5 s whatever retryCore
    // achieves; if the core comes back, this screen simply leaves composition.
    var retrying by remember { mutableStateOf(false) }
    // «Проверяем…» показывается 1,5 секунды после нажатия, затем снова «Повторить».
    LaunchedEffect(retrying) {
        // Setting retrying to false restarts the effect with the new key, and that run does
        // nothing.
        if (retrying) { delay(1500); retrying = false }
    }
    Column(Modifier.fillMaxSize().padding(top = TopStrip).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Wordmark(t.get("brand"))
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            Column(Modifier.widthIn(max = 360.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.size(88.dp).clip(RoundedCornerShape(28.dp)).background(p.danger.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.Center) { Icon(Ic.plug, p.danger, 40.dp) }
                VSpace(20.dp)
                Txt(t.get("down.title"), T.heroTitle, p.text, align = TextAlign.Center)
                VSpace(10.dp)
                // Both NoToken and Unauthorized map to the same message key; every other reason
                // gets the generic description.
                Txt(t.get(
                        if (reason == CoreUnavailable.Reason.NoToken || reason == CoreUnavailable.Reason.Unauthorized) "down.noToken"
                        else "down.desc"),
                    T.onest(14, lh = 1.5f), p.muted, align = TextAlign.Center)
                VSpace(24.dp)
                Btn(t.get(if (retrying) "down.checking" else "down.retry"), BtnKind.Tonal,
                    onClick = { retrying = true; m.retryCore() }, loading = retrying)
            }
        }
        // The fixed 48dp spacer under the weighted box makes the centred block sit above the true
        // middle of the area below the wordmark.
        Box(Modifier.height(48.dp))
    }
}

/** Первичная загрузка ядра — короткий спиннер. */
@Composable
private fun Connecting(m: AppModel) {
    val p = Veltero.colors
    // Same frame as ServiceDown, but without horizontal padding, because it shows only a spinner
    // and one line of text.
    Column(Modifier.fillMaxSize().padding(top = TopStrip), horizontalAlignment = Alignment.CenterHorizontally) {
        Wordmark(m.texts.get("brand"))
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spinner(p.muted, 24.dp)
                VSpace(14.dp)
                Txt(m.texts.get("down.connecting"), T.onest(14), p.muted)
            }
        }
    }
}

// Диалог разрешения на установку приложений; общий для UpdateRequired и Main.
@Composable
private fun InstallPermissionDialog(scope: BoxScope, m: AppModel) { with(scope) {
    val t = m.texts
    // with(scope) makes the caller's BoxScope the receiver for VelteroDialog. The dialog is
    // visible only while m.dialog is InstallPermission, and dismissing it clears m.dialog.
    VelteroDialog(m.dialog == Dialog.InstallPermission, { m.dialog = null },
        icon = Ic.shield, title = t.get("update.permTitle"), text = t.get("update.permText"),
        confirm = t.get("update.permOpen"), cancel = t.get("update.later"),
        onConfirm = { m.openInstallPermission() })
} }

/** Экран обязательного обновления: та же рамка с Wordmark-шапкой,
 *  что у ServiceDown/Connecting, другая только середина. */
@Composable
private fun UpdateRequired(m: AppModel) {
    val p = Veltero.colors
    val t = m.texts
    val u = m.update
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(top = TopStrip).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Wordmark(t.get("brand"))
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                Column(Modifier.widthIn(max = 360.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(Modifier.size(88.dp).clip(RoundedCornerShape(28.dp)).background(p.accentSoft),
                        contentAlignment = Alignment.Center) {
                        Icon(Ic.refresh, p.accentInk, 40.dp)
                    }
                    VSpace(20.dp)
                    Txt(t.get("update.requiredTitle"), T.heroTitle, p.text, align = TextAlign.Center)
                    VSpace(10.dp)
                    Txt(t.fmt("update.requiredDesc", "v" to u.latest),
                        T.onest(14, lh = 1.5f), p.muted, align = TextAlign.Center)
                    if (u.notes.isNotBlank()) {
                        VSpace(10.dp)
                        Txt(u.notes, T.onest(13, lh = 1.4f), p.muted, align = TextAlign.Center)
                    }
                    VSpace(24.dp)
                    // The button counts as busy while the app is quitting, downloading or
                    // installing. It also counts as busy when the user has asked for the update
                    // and the package is "ready", meaning install is imminent. A "ready" state
                    // without updateRequested leaves the button enabled.
                    val updBusy   = m.updateQuitting || (     u.state == "downloading" || u.state == "installing" || (m.updateRequested && u.state == "ready"))
                    // Conditions are checked top-down, so quitting and installing win over
                    // downloading. For example, state "downloading" with percent 42 formats
                    // update.downloading with p = "42".
                    val updLabel = when {
                        m.updateQuitting                                                        -> t.get("update.installing")
                        u.state == "installing" || (m.updateRequested && u.state == "ready") -> t.get("update.installing")
                        u.state == "downloading"                                             -> t.fmt("update.downloading", "p" to u.percent.toString())
                        else                                                                -> t.get("update.requiredButton")
                    }
                    // Disabling the button while busy keeps this screen from calling startUpdate
                    // again mid-download or mid-install.
                    Btn(updLabel, BtnKind.Primary, Modifier.fillMaxWidth(), enabled = !updBusy,
                        loading = updBusy, onClick = { m.startUpdate() })
                    // Ошибка обновления — текстом по типизированной причине.
                    if (u.state == "error") {
                        VSpace(12.dp)
                        Txt(updateErrorText(t, u.errorCode, u.error), T.onest(13, lh = 1.4f),
                            p.danger, align = TextAlign.Center)
                    }
                }
            }
            Box(Modifier.height(48.dp))
        }
        // The dialogs and the toast host come after the Column inside the same Box, so they draw
        // above the update content.
        InstallPermissionDialog(this, m)
        // Диалог выхода и тосты должны работать и на этом экране.
        VelteroDialog(m.dialog == Dialog.Quit, { m.dialog = null },
            icon = Ic.power,
            title = m.texts.get("quit.title"), text = m.texts.get("quit.text"),
            confirm = m.texts.get("quit.ok"), cancel = m.texts.get("dialogs.cancel"),
            onConfirm = { m.confirmQuit() })
        // No tab bar exists on this screen, so toasts sit 24dp from the bottom.
        ToastHost(m.toast, 24.dp, onGone = { id -> m.hideToast(id) })
    }
}

@Composable
private fun Main(m: AppModel, winH: Dp) {
    val p = Veltero.colors
    val t = m.texts
    // The last stack entry, when present, replaces tab content and hides the tab bar. Tabs show
    // only when the stack is empty.
    val top = m.stack.lastOrNull()
    Box(Modifier.fillMaxSize()) {
        // Фон — только на главной вкладке без открытого экрана.
        if (top == null && m.tab == Tab.Home) HomeBackdrop(TopStrip)

        // Контент — с отступом сверху, шириной не более 480dp.
        Box(Modifier.fillMaxSize().padding(top = TopStrip), contentAlignment = Alignment.TopCenter) {
            Box(Modifier.widthIn(max = 480.dp).fillMaxSize(), contentAlignment = Alignment.TopStart) {
                when {
                    top != null -> when (top) {
                        Screen.Chat -> ChatScreen(m)
                        Screen.Transfer -> TransferScreen(m)
                        Screen.Subscription -> SubscriptionScreen(m)
                        Screen.Logs -> LogsScreen(m)
                        Screen.Licenses -> LicensesScreen(m)
                        Screen.About -> AboutScreen(m)
                    }
                    m.tab == Tab.Home -> HomeScreen(m, winH)
                    m.tab == Tab.Mode -> ModeScreen(m)
                    m.tab == Tab.Support -> SupportScreen(m)
                    else -> SettingsScreen(m)
                }
            }
        }

        // The tab bar is shown only when no stacked screen is open. It is centred at the bottom
        // with the same 480dp cap as the content.
        if (top == null) TabBar(m, Modifier.align(Alignment.BottomCenter).widthIn(max = 480.dp))

        // Последний показанный FAQ держим, пока лист анимированно скрывается.
        var lastFaq by remember { mutableStateOf(m.faq) }
        // lastFaq is updated during composition only while a FAQ is set. When m.faq becomes null,
        // the sheet keeps rendering the previous item through its exit animation instead of going
        // blank.
        if (m.faq != null) lastFaq = m.faq
        GlassSheet(visible = m.faq != null, onDismiss = { m.faq = null }) {
            lastFaq?.let { FaqSheetContent(m, it) }
        }

        // Затемнение на весь экран под листом покупки
        Scrim(visible = m.paywall != null, color = p.overlay, onClick = { })

        // This follows the same pattern as lastFaq: the last paywall stays rendered while
        // AnimatedVisibility plays its exit.
        var lastPaywall by remember { mutableStateOf(m.paywall) }
        if (m.paywall != null) lastPaywall = m.paywall
        // Enter slides up from the sheet's full height over 300 ms and fades in over 150 ms. Exit
        // slides down over 250 ms with no fade. The top padding keeps the sheet below TopStrip.
        AnimatedVisibility(
            visible = m.paywall != null,
            enter = slideInVertically(tween(300)) { it } + fadeIn(tween(150)),
            exit = slideOutVertically(tween(250)) { it },
            modifier = Modifier.padding(top = TopStrip),
        ) { lastPaywall?.let { PaywallSheet(m, it) } }

        // ── Диалоги ─────────────────────────────────────────────────────────────
        VelteroDialog(m.dialog == Dialog.Trial, { m.dialog = null },
            icon = Ic.gift, title = t.get("dialogs.trialTitle"),
            text = t.fmt("dialogs.trialText", "date" to fmtDate(nowMillis() / 1000 + (m.main?.trialDays ?: 3) * 86400L),
                "trial" to m.trialText),
            confirm = t.get("dialogs.trialOk"), cancel = t.get("dialogs.cancel"),
            onConfirm = { m.confirmTrial() })

        // Необязательное обновление; без заметок к версии — текст по платформе.
        VelteroDialog(m.dialog == Dialog.Update, { m.dialog = null },
            icon = Ic.refresh,
            title = t.fmt("update.dialogTitle", "v" to m.update.latest),
            text = m.update.notes.ifBlank {
                // With no release notes, coreInstallsUpdates picks between the generic text and
                // the Android-specific text.
                t.get(if (m.platform.coreInstallsUpdates) "update.dialogText" else "update.dialogTextAndroid")
            },
            confirm = t.get("update.update"), cancel = t.get("update.later"),
            onConfirm = { m.startUpdate() })

        // Each dialog here is gated on m.dialog equalling one value, and m.dialog holds a single
        // value. So at most one of these dialogs is visible at any time.
        InstallPermissionDialog(this, m)

        // Выход из приложения.
        VelteroDialog(m.dialog == Dialog.Quit, { m.dialog = null },
            icon = Ic.power, title = t.get("quit.title"), text = t.get("quit.text"),
            confirm = t.get("quit.ok"), cancel = t.get("dialogs.cancel"),
            onConfirm = { m.confirmQuit() })

        // Тост выше панели вкладок, если она видна.
        val toastBottom = if (top == null && m.paywall == null) 96.dp else 24.dp
        // toastBottom is 96dp only when the tab bar shows, meaning no stacked screen and no
        // paywall; otherwise it is 24dp. ToastHost is emitted last, so toasts draw above sheets
        // and dialogs.
        ToastHost(m.toast, toastBottom, onGone = { id -> m.hideToast(id) })
    }
}
