/*
 * Shared Compose chrome for the app's screens: a floating bottom tab bar with a sliding highlight,
 * a top bar with a back button, a self-expiring toast, and a modal dialog and bottom sheet drawn
 * over a tappable scrim. Every piece reads its colours from Veltero.colors at composition, so a
 * theme change recolours them on the next recomposition. ToastHost, VelteroDialog and GlassSheet
 * are BoxScope extensions: they must be placed inside a full-screen Box, where they align
 * themselves to the bottom or centre. None keeps its own open state; the caller passes visible or
 * toast and is told through onDismiss or onGone when to clear it.
 */
package ru.veltero.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.veltero.app.AppModel
import ru.veltero.app.Tab
import ru.veltero.app.Toast
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

/**
 * Shared easing for the tab pill slide and the sheet's entry; it starts fast and settles slowly at
 * the end.
 */
private val SlideEase = CubicBezierEasing(0.3f, 0.8f, 0.25f, 1f)

// ─────────── TabBar: плавающая стеклянная таблетка, акцентный пилл скользит ───────────

@Composable
fun TabBar(model: AppModel, modifier: Modifier = Modifier) {
    val c = Veltero.colors
    val t = model.texts
    val shape = RoundedCornerShape(24.dp)
    val tabs = Tab.entries
    // The highlight position and the active state below are both derived from this index, so the
    // pill and the tinted icon always point at the same tab.
    val idx = tabs.indexOf(model.tab)
    // Both shadows come before clip so they are drawn outside the rounded shape; backgrounds and
    // the border come after so they stay inside it.
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = if (model.platform.useTabBarBottomMargin) 14.dp else 0.dp)
            .height(68.dp)
            .cssShadow(shape, Color(0xFF151A1B).copy(alpha = if (c.isDark) 0.5f else 0.12f), 32.dp, 12.dp)
            .cssShadow(shape, Color(0xFF151A1B).copy(alpha = 0.05f), 6.dp, 2.dp)
            .clip(shape)
            .background(c.surface.copy(alpha = if (c.isDark) 0.94f else 0.92f))
            .border(1.dp, Color.White.copy(alpha = if (c.isDark) 0.08f else 0.65f), shape),
    ) {
        // внутренняя «глянцевая» линия
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color.White.copy(alpha = if (c.isDark) 0.06f else 0.7f)),
        )
        BoxWithConstraints(Modifier.fillMaxSize().padding(6.dp)) {
            // maxWidth is measured after the 6dp inner padding; with four tabs and 336dp
            // available, each cell is 84dp.
            val cellW = maxWidth / tabs.size
            // Animates to the active cell's left edge, e.g. index 2 gives 84dp × 2 = 168dp, over
            // 380ms, so switching tabs glides the pill rather than jumping.
            val pillX by animateDpAsState(cellW * idx, tween(380, easing = SlideEase), label = "pill")
            // акцентный пилл
            Box(
                Modifier
                    .offset(x = pillX)
                    .width(cellW)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.accentSoft.copy(alpha = 0.85f)),
            )
            // The Row is composed after the pill so the labels and icons draw on top of it.
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                tabs.forEachIndexed { i, tab ->
                    val active = i == idx
                    // Each cell takes an equal weight, matching cellW, so the pill lines up
                    // exactly with the tapped cell.
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(18.dp))
                            .press(pressScale = 1f, hoverTint = null, onClick = { model.selectTab(tab) }),
                        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The when has no else branch, so adding a Tab entry fails to compile
                        // until it gets an icon pair here; first is the outline icon, second the
                        // active one.
                        val icons = when (tab) {
                            Tab.Home -> Ic.navHomeOutline to Ic.navHomeActive
                            Tab.Mode -> Ic.navModeOutline to Ic.navModeActive
                            Tab.Support -> Ic.navSupportOutline to Ic.navSupportActive
                            Tab.Settings -> Ic.navSettingsOutline to Ic.navSettingsActive
                        }
                        Box {
                            // Fades between the outline and active icons over 200ms when the tab
                            // is selected or deselected.
                            Crossfade(active, animationSpec = tween(200), label = "tabIcon") { a ->
                                Icon(if (a) icons.second else icons.first, if (a) c.accent else c.muted, 26.dp)
                            }
                            // A missing model.main counts as zero unread, so the red dot shows
                            // only when main is loaded and supportUnread is positive.
                            if (tab == Tab.Support && (model.main?.supportUnread ?: 0) > 0) {
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .offset(3.dp, (-1).dp)
                                        .size(9.dp)
                                        .clip(CircleShape)
                                        .background(c.danger)
                                        .border(1.5.dp, c.surface, CircleShape),
                                )
                            }
                        }
                        // The label key is built from the enum name, e.g. Tab.Support reads
                        // "tabs.support".
                        OneLine(t["tabs.${tab.name.lowercase()}"], T.onest(12, FontWeight.Medium),
                            if (active) c.accentInk else c.muted)
                    }
                }
            }
        }
    }
}

// ─────────── AppBar — стрелка-кружок + заголовок, правый слот свободный ───────────

@Composable
fun AppBar(
    title: String,
    onBack: () -> Unit,
    sub: String? = null,
    subColor: Color = Veltero.colors.success,
    actions: @Composable () -> Unit = {},
) {
    val c = Veltero.colors
    // A fixed 56dp bar; the weighted column takes all space left after the back button, which
    // pushes actions to the right edge.
    Row(
        Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBtn(Ic.back, c.text, 48.dp, onClick = onBack)
        Column(Modifier.weight(1f)) {
            // An empty title skips the title line, and a null sub skips the subtitle.
            if (title.isNotEmpty()) OneLine(title, T.sheetTitle, c.text)
            if (sub != null) OneLine(sub, T.exo(12, FontWeight.SemiBold), subColor)
        }
        actions()
    }
}

// ─────────── Toast — таблетка внизу экрана, скрывается через 2 секунды ───────────

@Composable
fun BoxScope.ToastHost(toast: Toast?, bottom: Dp, onGone: (Long) -> Unit) {
    val c = Veltero.colors
    // Keyed on the id, so a new toast with a different id cancels and restarts the 2000ms timer,
    // while a recomposition with the same toast leaves it running.
    LaunchedEffect(toast?.id) {
        if (toast != null) {
            delay(2000)
            // Passes the id it waited on, so the caller can tell which toast expired.
            onGone(toast.id)
        }
    }
    // The lambda is the start offset in pixels, so the toast rises 8px while fading in.
    AnimatedVisibility(
        visible = toast != null,
        enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { 8 },
        exit = fadeOut(tween(200)),
        modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 20.dp).padding(bottom = bottom),
    ) {
        // последний показанный тост остаётся на экране, пока идёт анимация исчезновения
        val last = remember { mutableListOf<Toast?>(null) }
        // While the exit fade runs, toast is already null; reading the remembered last value keeps
        // the old text visible until the fade ends.
        val t = toast ?: last[0]
        // A plain list rather than state: writing it does not trigger recomposition and only keeps
        // the most recent non-null toast.
        if (toast != null) last[0] = toast
        if (t != null) {
            Row(
                Modifier
                    .widthIn(max = 420.dp)
                    .shadow2(RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.text)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(t.icon, c.bg, 18.dp)
                // The colours are inverted against the theme: c.text is the background and c.bg is
                // the foreground, so the toast contrasts with the screen beneath it. Text is cut
                // off after two lines.
                Txt(t.text, T.onest(14, FontWeight.Medium, lineHeight = 1.35f), c.bg, maxLines = 2)
            }
        }
    }
}

// ─────────── Dialog / GlassSheet ───────────

@Composable
fun Scrim(visible: Boolean, color: Color, onClick: () -> Unit) {
    AnimatedVisibility(visible = visible, enter = fadeIn(tween(200)), exit = fadeOut(tween(200))) {
        // The indication is null, so a tap calls onClick with no ripple.
        Box(
            Modifier.fillMaxSize().background(color)
                .clickable(remember { MutableInteractionSource() }, null, onClick = onClick),
        )
    }
}

@Composable
fun BoxScope.VelteroDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    icon: ImageVector? = null,
    title: String,
    text: String,
    confirm: String,
    cancel: String,
    danger: Boolean = false,
    onConfirm: () -> Unit,
) {
    val c = Veltero.colors
    // Tapping the scrim outside the card dismisses the dialog.
    Scrim(visible, c.overlay, onDismiss)
    // The card fades out in 150ms, before the scrim's 200ms, so the card goes first.
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.Center),
        enter = fadeIn(tween(200)),
        exit = fadeOut(tween(150)),
    ) {
        val shape = RoundedCornerShape(28.dp)
        // The empty clickable consumes taps on the card, so they never reach the scrim behind it
        // and never dismiss the dialog.
        Column(
            Modifier
                .padding(horizontal = 28.dp)
                .widthIn(max = 400.dp)
                .fillMaxWidth()
                .shadow2(shape)
                .clip(shape)
                .background(c.surface)
                .clickable(remember { MutableInteractionSource() }, null, onClick = {})
                .padding(24.dp),
        ) {
            // With no icon, the title starts at the top padding and the icon tile's 14dp gap is
            // dropped too.
            if (icon != null) {
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(c.accentSoft),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, c.accentInk, 24.dp) }
                VSpace(14.dp)
            }
            Txt(title, T.exo(20, lineHeight = 1.2f), c.text)
            VSpace(10.dp)
            Txt(text, T.onest(14, lineHeight = 1.5f), c.muted)
            VSpace(20.dp)
            // Cancel is placed first and confirm last, both pushed to the right. Pressing confirm
            // only calls onConfirm, so closing the dialog afterwards is the caller's job.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                DialogButton(cancel, c.accentInk, onClick = onDismiss)
                // When danger is set, only the confirm label turns red.
                DialogButton(confirm, if (danger) c.danger else c.accentInk, onClick = onConfirm)
            }
        }
    }
}

@Composable
private fun DialogButton(text: String, color: Color, onClick: () -> Unit) {
    // clip comes before press, so press feedback stays within the circle.
    Box(
        Modifier
            .height(40.dp)
            .clip(CircleShape)
            .press(shape = CircleShape, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        OneLine(text, T.onest(14, FontWeight.SemiBold), color)
    }
}

@Composable
fun BoxScope.GlassSheet(visible: Boolean, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = Veltero.colors
    // The scrim is half as dark as the dialog's, e.g. an overlay alpha of 0.5 becomes 0.25.
    Scrim(visible, c.overlay.copy(alpha = c.overlay.alpha / 2f), onDismiss)
    AnimatedVisibility(
        visible = visible,
        modifier = Modifier.align(Alignment.BottomCenter),
        enter = slideInVertically(tween(280, easing = SlideEase)) { it },
        exit = slideOutVertically(tween(220)) { it },
    ) {
        BoxWithConstraints {
            val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight * 0.86f)
                    .shadow2(shape)
                    .clip(shape)
                    .background(Color(if (c.isDark) 0xF2151515 else 0xF5FFFFFF))
                    .border(1.dp, c.text.copy(alpha = 0.08f), shape)
                    .clickable(remember { MutableInteractionSource() }, null, onClick = {}),
            ) {
                // This draws the grab handle, a 32×4dp muted bar centred 9dp below the sheet's top
                // edge. It has no drag handling.
                Box(Modifier.fillMaxWidth().padding(top = 9.dp), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.size(width = 32.dp, height = 4.dp).clip(RoundedCornerShape(4.dp))
                            .background(c.muted.copy(alpha = 0.4f)),
                    )
                }
                content()
            }
        }
    }
}

// Круглая кнопка закрытия.
@Composable
fun CloseRound(size: Dp = 40.dp, onClick: () -> Unit) {
    val c = Veltero.colors
    // Icon size follows the button size: the default 40dp gets a 20dp icon, and from 44dp up it
    // gets 24dp.
    IconBtn(Ic.x, c.text, size, if (size >= 44.dp) 24.dp else 20.dp, c.surface2.copy(alpha = 0.8f), onClick = onClick)
}

// Прокручиваемая колонка с горизонтальным паддингом 16.dp и зазором 40dp внизу.
@Composable
fun NestedScroll(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
    ) {
        content()
        // The trailing spacer scrolls along with the content, so the last item can be scrolled
        // 40dp clear of the bottom edge.
        Spacer(Modifier.height(40.dp))
    }
}
