/*
 * Builds the mode settings screen from AppModel state. Two mode cards call m.setMode with 0 or 2.
 * A warning strip opens the Home tab whenever the tunnel is not On. Rows for Android apps,
 * services and custom sites pass their toggles and edits to model methods. The only local state is
 * the text of the site field; everything else is read again from m.state on each recomposition, so
 * a change appears only after the model updates it. Outside mode 2, a draw-only modifier dims the
 * services and custom sites block, and their handlers are set to null or disabled.
 */
package ru.veltero.app.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.lerp

import ru.veltero.app.AppModel
import ru.veltero.app.Tab
import ru.veltero.app.core.Tunnel
import ru.veltero.app.ui.Ic
import ru.veltero.app.ui.VelteroSwitch
import ru.veltero.app.ui.Footnote
import ru.veltero.app.ui.Group
import ru.veltero.app.ui.Icon
import ru.veltero.app.ui.IconBtn
import ru.veltero.app.ui.ListRow
import ru.veltero.app.ui.OneLine
import ru.veltero.app.ui.SectionLabel
import ru.veltero.app.ui.ServiceLogo
import ru.veltero.app.ui.Txt
import ru.veltero.app.ui.VSpace
import ru.veltero.app.ui.hasServiceLogo
import ru.veltero.app.ui.press
import ru.veltero.app.ui.shadow1
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/** Режим работы + список умных сервисов (с тумблерами) + свои сайты. */
@Composable
fun ModeScreen(m: AppModel) {
    val c = Veltero.colors
    val t = m.texts
    // Режим 0 — умный, режим 2 — только выбранные сайты.
    val sites = m.state.mode == 2
    // The scroll state is remembered, so the scroll position survives recomposition while the
    // screen stays composed.
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.Start) {
        OneLine(t["mode.title"], T.title, c.text, Modifier.padding(top = 20.dp, start = 4.dp))
        VSpace(8.dp)
        Txt(t["mode.subtitle"], T.onest(14), c.muted, Modifier.padding(start = 4.dp))

        VSpace(12.dp)
        // remember(m) keeps one lambda instance per model, so ModeCard gets the same onClick on
        // every recomposition instead of a new one each time.
        ModeCard(
            title = t["mode.smartTitle"],
            desc = t["mode.smartDesc"],
            active = !sites,
            badge = t["mode.smartBadge"],
            onClick = remember(m) { { m.setMode(0) } },
        )
        VSpace(10.dp)
        ModeCard(
            title = t["mode.sitesTitle"],
            desc = t["mode.sitesDesc"],
            active = sites,
            onClick = remember(m) { { m.setMode(2) } },
        )

        // The strip appears for every Tunnel value other than On, and tapping it switches the
        // model to the Home tab.
        if (m.state.tunnel != Tunnel.On) {
            VSpace(10.dp)
            ModeNotice(
                title = t["mode.offTitle"],
                desc = t["mode.offDesc"],
                onClick = remember(m) { { m.selectTab(Tab.Home) } },
            )
        }

        // Выбор приложений: только на Android, в умном режиме и при непустом списке.
        if (m.platform.isAndroid && !sites && m.state.androidApps.isNotEmpty()) {
            VSpace(14.dp)
            SectionLabel(t["mode.appsLabel"])
            Footnote(t["mode.appsHint"], Modifier.padding(bottom = 10.dp))
            Group {
                // Only rows with an index above zero get a divider; with three apps, rows 1 and 2
                // are drawn with one and row 0 is not.
                m.state.androidApps.forEachIndexed { i, app ->
                    val on = app.on
                    // Both the switch and the row call toggleAndroidApp with the package name. The
                    // switch ignores its Boolean argument, so the shown state always comes back
                    // from app.on in the model. The callbacks are keyed on app, so a replaced
                    // entry gets fresh lambdas.
                    ListRow(
                        title = app.name,
                        desc = app.packageName,
                        divider = i > 0,
                        leading = {
                            Box(
                                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                                    .background(c.surface2),
                                contentAlignment = Alignment.Center,
                            ) { Icon(Ic.shield, c.accent, 19.dp) }
                        },
                        trailing = {
                            VelteroSwitch(on, remember(m, app) {
                                { _ -> m.toggleAndroidApp(app.packageName) }
                            })
                        },
                        onClick = remember(m, app) { { m.toggleAndroidApp(app.packageName) } },
                    )
                }
            }
        }

        // Вне режима сайтов список сервисов гаснет и не принимает нажатий.
        // This modifier only changes drawing. Taps are blocked separately, because the rows below
        // get null handlers and CustomSites gets enabled = false outside sites mode.
        Column(if (!sites) Modifier.inactive() else Modifier, horizontalAlignment = Alignment.Start) {
            SectionLabel(t["mode.servicesLabel"])
            // The footnote that explains why the list is inactive is shown only outside sites
            // mode.
            if (!sites) Footnote(t["mode.listInactive"], Modifier.padding(bottom = 10.dp))
            Group {
                m.state.services.forEachIndexed { i, svc ->
                    val on = svc.on
                    // This uses the same toggle pattern as the apps, keyed by svc.id. Outside
                    // sites mode both the switch handler and the row handler are null, so the rows
                    // only display state.
                    ListRow(
                        title = svc.name,
                        desc = svc.desc,
                        divider = i > 0,
                        leading = {
                            if (hasServiceLogo(svc.id)) ServiceLogo(svc.id)
                            else ServiceAvatar(svc.color, svc.glyph)
                        },
                        trailing = {
                            VelteroSwitch(on, if (sites) remember(m, svc) {
                                { _: Boolean -> m.toggleService(svc.id) }
                            } else null)
                        },
                        onClick = if (sites) remember(m, svc) { { m.toggleService(svc.id) } } else null,
                    )
                }
            }
            // Sites mode is passed in as enabled, and the block sits inside the dimmed column, so
            // it fades together with the services.
            CustomSites(m, sites)
        }
        // This adds TabBarClearance of empty space at the end of the scrolling column.
        VSpace(TabBarClearance)
    }
}

/** Свои сайты: поле, кнопка `+` и список. */
@Composable
private fun CustomSites(m: AppModel, enabled: Boolean) {
    val c = Veltero.colors
    val t = m.texts
    // The draft is remembered without keys, so it outlives recomposition but is lost when this
    // composable leaves composition.
    var draft by remember { mutableStateOf("") }
    // draft is not a key, but the lambda reads the delegated state when it runs, so it always
    // submits the current text. The field is cleared only when addSite returns true, so rejected
    // input stays for editing. When the block is disabled, the call does nothing.
    val add = remember(enabled, m) {
        { if (enabled && m.addSite(draft)) draft = "" }
    }

    SectionLabel(t["mode.customLabel"])
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(52.dp).clip(RoundedCornerShape(16.dp))
            .background(c.surface).padding(horizontal = 16.dp), contentAlignment = Alignment.CenterStart) {
            // The placeholder sits in the same Box under the field and is drawn only while the
            // draft is empty.
            if (draft.isEmpty()) Txt(t["mode.customPlaceholder"], T.body, c.muted)
            BasicTextField(
                draft, { draft = it.take(253); if (m.siteError.isNotEmpty()) m.clearSiteError() },
                // Enter с клавиатуры добавляет сайт так же, как кнопка `+`.
                Modifier.fillMaxWidth().onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)) {
                        add(); true
                    } else false
                },
                enabled = enabled, singleLine = true,
                textStyle = T.body.copy(color = c.text),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { add() }),
                cursorBrush = SolidColor(c.text),
            )
        }
        Box(Modifier.size(52.dp).clip(RoundedCornerShape(16.dp))
            .background(c.accentGradient(52f, 52f))
            .press(enabled) { add() },
            contentAlignment = Alignment.Center) {
            Icon(Ic.plus, c.onAccent, 22.dp)
        }
    }
    // Ошибка адреса показывается вместо подсказки.
    if (m.siteError.isNotEmpty()) {
        Txt(m.siteError, T.onest(12), c.danger, Modifier.padding(start = 12.dp, top = 6.dp, end = 12.dp))
    } else Footnote(t["mode.customHint"])

    // With no sites, a centered empty message replaces the list group.
    if (m.state.sites.isEmpty()) {
        Txt(t["mode.customEmpty"], T.onest(14), c.muted,
            Modifier.fillMaxWidth().padding(vertical = 18.dp), TextAlign.Center)
    } else {
        VSpace(10.dp)
        Group {
            // Site rows have no onClick; the remove button is their only action, and it is
            // disabled outside sites mode.
            m.state.sites.forEachIndexed { i, host ->
                ListRow(
                    title = host,
                    divider = i > 0,
                    leading = {
                        Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(c.surface2),
                            contentAlignment = Alignment.Center) { Icon(Ic.globe, c.accent, 20.dp) }
                    },
                    trailing = {
                        IconBtn(Ic.x, c.danger, 40.dp, 20.dp, enabled = enabled) { m.removeSite(host) }
                    },
                )
            }
        }
    }
}

@Composable
private fun ServiceAvatar(color: String, glyph: String) {
    // Цвет сервиса, если он задан корректным hex, иначе нейтральный surface2.
    val bg = parseHex(color) ?: Veltero.colors.surface2
    Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(bg),
        contentAlignment = Alignment.Center) {
        // The glyph is always white, whether it sits on the parsed service color or on the
        // surface2 fallback.
        OneLine(glyph, T.onest(13, FontWeight.Bold), Color.White)
    }
}

/**
 * Exactly six hex digits are accepted after removing at most one leading "#". For example,
 * "#1A2B3C" becomes 0x1A2B3C, and OR with 0xFF000000 gives the opaque 0xFF1A2B3C. Three- or
 * eight-digit forms return null, and so does any non-hex character, because toLongOrNull returns
 * null.
 */
private fun parseHex(s: String): Color? {
    val hex = s.removePrefix("#")
    if (hex.length != 6) return null
    return hex.toLongOrNull(16)?.let { Color(it or 0xFF000000) }
}

/** Неактивный блок списка: 0.42 + 0.6 насыщение — явный визуальный отказ. */
private fun Modifier.inactive(): Modifier = drawWithContent {
    // Saturation is lowered to 0.6, keeping part of the original color.
    val cm = ColorMatrix().apply { setToSaturation(0.6f) }
    // The content is drawn into one offscreen layer the size of the block, then composited at
    // alpha 0.42 through the filter on restore. The whole block therefore fades as one image, and
    // overlapping children do not stack their transparency. Every saveLayer must be paired with
    // the restore below.
    drawContext.canvas.saveLayer(
        Rect(Offset.Zero, size),
        Paint().apply { alpha = 0.42f; colorFilter = ColorFilter.colorMatrix(cm) },
    )
    drawContent()
    drawContext.canvas.restore()
}

/** Широкая карточка выбора режима. `desc` – описание, `badge` – рекомендация. */
@Composable
private fun ModeCard(title: String, desc: String, active: Boolean, badge: String? = null, onClick: () -> Unit) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(24.dp)
    // The background and the edge animate over 200 ms whenever active changes, so switching modes
    // cross-fades both cards.
    val bg by animateColorAsState(if (active) c.accentSoft else c.surface, tween(200), label = "bg")
    val edge by animateColorAsState(if (active) c.accent else Color.Transparent, tween(200), label = "edge")
    Row(
        Modifier.fillMaxWidth()
            .shadow1(shape)
            .clip(shape).background(bg)
            // Кант виден только у активной карточки: у неактивной он прозрачный.
            .border(2.dp, edge, shape)
            .press(pressScale = 0.99f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Радио: пустое кольцо или градиентный круг с галочкой.
        Box(Modifier.padding(start = 2.dp, top = 2.dp), contentAlignment = Alignment.TopStart) {
            // The radio shows a gradient circle with a check when active, and a muted outline ring
            // otherwise.
            if (active) {
                Box(Modifier.size(24.dp).clip(CircleShape)
                    .background(c.accentGradient(24f, 24f)),
                    contentAlignment = Alignment.Center) {
                    Icon(Ic.check, c.onAccent, 15.dp)
                }
            } else {
                Box(Modifier.size(24.dp).border(2.dp, c.muted, CircleShape))
            }
        }
        Column(Modifier.weight(1f), Arrangement.spacedBy(4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OneLine(title, T.onest(16, FontWeight.SemiBold), c.text)
                // Only the smart card passes a badge; with null, the title row holds just the
                // title.
                if (badge != null) {
                    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(c.accentSoft)
                        .padding(horizontal = 8.dp, vertical = 3.dp)) {
                        OneLine(badge, T.badge, c.accentInk)
                    }
                }
            }
            Txt(desc, T.onest(14, lineHeight = 1.45f), c.muted)
        }
    }
}

/** Информационная плашка-навигация (туннель выключен) — не карточка выбора. */
@Composable
private fun ModeNotice(title: String, desc: String, onClick: () -> Unit) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth()
            .clip(shape).background(lerp(c.surface, c.warning, 0.12f))
            .press(pressScale = 1f, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.warn, c.warning, 24.dp)
        Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
            Txt(title, T.onest(14, FontWeight.SemiBold), c.text)
            Txt(desc, T.onest(13, lineHeight = 1.3f), c.muted)
        }
        // The trailing chevron marks the strip as navigation to another tab rather than a choice
        // on this screen.
        Icon(Ic.chev, c.text, 24.dp)
    }
}
