/*
 * Shared Compose building blocks for the app's screens: CSS-style shadows, single-line text that
 * shrinks to fit, wrapping text, tinted icons, a press and hover modifier, pill and icon buttons,
 * grouped list rows, a switch, a segmented control and a spinner. Colors come from Veltero.colors,
 * read during composition, so every component follows the current theme's isDark flag. Most
 * controls follow one modifier order: shadow first, then clip, then background, then press. This
 * keeps the shadow outside the clipped shape, and press wraps the whole chain in its scale layer.
 * Components such as VelteroSwitch and Segmented hold no selection of their own: they only report
 * a change, and the caller must feed the new value back in.
 */
package ru.veltero.app.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.veltero.app.ui.theme.Veltero
import ru.veltero.app.ui.theme.T

// Тени в духе CSS box-shadow: размытие, сдвиг по вертикали и spread поверх dropShadow.

fun Modifier.cssShadow(shape: Shape, color: Color, blur: Dp, dy: Dp = 0.dp, spread: Dp = 0.dp): Modifier =
    dropShadow(shape, Shadow(radius = blur, color = color, spread = spread, offset = DpOffset(0.dp, dy)))

/** Тень покоя: box-shadow = 0 1px 2px .06 + 0 1px 3px .08 (в тёмной теме — один чёрный слой .40). */
@Composable
fun Modifier.shadow1(shape: Shape): Modifier {
    val c = Veltero.colors
    // Each cssShadow call adds its own dropShadow, so the light branch paints two stacked layers
    // under the same shape and the dark branch paints one.
    return if (c.isDark) {
        cssShadow(shape, Color.Black.copy(0.40f), 2.dp, dy = 1.dp)
    } else {
        cssShadow(shape, c.shadowInk.copy(0.06f), 2.dp, dy = 1.dp)
            .cssShadow(shape, c.shadowInk.copy(0.08f), 3.dp, dy = 1.dp)
    }
}

/** Плавающий слой: box-shadow = 0 8px 24px .10 + 0 2px 6px .06 (в тёмной теме — 0 12px 32px чёрный .50). */
@Composable
fun Modifier.shadow2(shape: Shape): Modifier {
    val c = Veltero.colors
    // Same split as shadow1: one black layer in dark theme, two shadowInk layers in light theme,
    // here with larger blur and offset for floating surfaces.
    return if (c.isDark) {
        cssShadow(shape, Color.Black.copy(0.50f), 32.dp, dy = 12.dp)
    } else {
        cssShadow(shape, c.shadowInk.copy(0.10f), 24.dp, dy = 8.dp)
            .cssShadow(shape, c.shadowInk.copy(0.06f), 6.dp, dy = 2.dp)
    }
}

/** Текст в одну строку: от [min] (12sp) до размера стиля — ужимается, не переносится. */
@Composable
fun OneLine(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    min: TextUnit = 12.sp,
) {
    // The style's own size is the upper bound. Auto-sizing only runs when that size is in sp and
    // above min. An unspecified or em size, or one at or below 12sp, is drawn at the style size
    // without shrinking.
    val max = style.fontSize
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color, textAlign = align),
        softWrap = false,
        maxLines = 1,
        autoSize = if (max.isSp && max.value > min.value) {
            // The text tries sizes 0.5sp apart and keeps the largest that fits one line. For a
            // 16sp style that means 16, 15.5, 15 and so on down to 12. Because wrapping is off,
            // text that still does not fit at min is clipped rather than wrapped.
            TextAutoSize.StepBased(minFontSize = min, maxFontSize = max, stepSize = 0.5.sp)
        } else null,
    )
}

/** Многострочный текст с 3-точием (описания, body-блоки). */
@Composable
fun Txt(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    align: TextAlign = TextAlign.Start,
    maxLines: Int = Int.MAX_VALUE,
) {
    // With the default Int.MAX_VALUE the text wraps freely. The ellipsis only appears once a
    // caller passes a smaller maxLines.
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color, textAlign = align),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * Draws a vector as a decorative image: contentDescription is null, so accessibility services skip
 * it. The tint replaces every color in the vector with one color.
 */
@Composable
fun Icon(v: ImageVector, color: Color, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    // size is applied after the caller's modifier, so it overrides any size the caller set earlier
    // in the chain.
    Image(
        painter = rememberVectorPainter(v),
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(color),
    )
}

// ── interaction ──

private val PressEase = CubicBezierEasing(0.3f, 0.7f, 0.4f, 1f)

/**
 * Нажатие: вжимание до [pressScale] (по умолчанию .97) за 200 мс с [PressEase], без ripple.
 * Hover — тинт [hoverTint] поверх фона компонента (по форме [shape], иначе прямоугольником);
 * null — без подсветки.
 */
@Composable
fun Modifier.press(
    enabled: Boolean = true,
    pressScale: Float = 0.97f,
    hoverTint: Color? = Veltero.colors.text.copy(0.04f),
    shape: Shape? = null,
    role: Role = Role.Button,
    onClick: () -> Unit,
): Modifier {
    // Remembered so that interaction state survives recomposition. The same instance is passed to
    // hoverable and clickable below.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val hovered by source.collectIsHoveredAsState()
    // Scale moves toward pressScale only while the control is pressed and enabled, and eases back
    // to 1 over the same 200 ms. Callers that pass pressScale 1f, such as list rows and segments,
    // get a press with no visible shrink.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressScale else 1f,
        animationSpec = tween(200, easing = PressEase),
        label = "press",
    )
    // The hover tint fades in and out over 150 ms. When the control is disabled or hoverTint is
    // null, the target is transparent, so the drawBehind below paints nothing visible.
    val hoverColor by animateColorAsState(
        targetValue = if (hovered && enabled && hoverTint != null) hoverTint else Color.Transparent,
        animationSpec = tween(150),
        label = "hover",
    )
    // graphicsLayer comes first, ahead of the caller's clip and background too, so the whole
    // control scales, including the hover tint from the later drawBehind. A shared source lets
    // hoverable and clickable feed one pressed and hovered state.
    val base = Modifier.graphicsLayer { scaleX = scale; scaleY = scale }.then(this)
        .hoverable(source, enabled)
        .clickable(interactionSource = source, indication = null, enabled = enabled,
            role = role, onClick = onClick)
    // drawBehind sits after the caller's background in the chain, so the tint lands above that
    // fill but below the children. With a shape, the outline is rebuilt from the current size so
    // corners outside the shape stay untinted. Without a shape, the tint is a plain rectangle and
    // relies on an earlier clip for rounding.
    return if (shape != null)
        base.drawBehind { drawOutline(shape.createOutline(size, layoutDirection, this), hoverColor) }
    else
        base.drawBehind { drawRect(hoverColor) }
}

// ── кнопки: pill, одна строка, нажатие .97, неактивная .45 ──

@Composable
fun Btn(
    text: String,
    kind: BtnKind,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    height: Dp = 52.dp,
    enabled: Boolean = true,
    loading: Boolean = false,
    textStyle: TextStyle = T.onest(16, FontWeight.SemiBold),
    trailing: (@Composable RowScope.() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = Veltero.colors
    // Corner size 50 is a percentage of the shorter side, so the shape is a full pill at any
    // height.
    val pill = RoundedCornerShape(50)
    // Each kind maps to a pair of background and foreground colors. Primary's background is
    // Unspecified and never used, because its fill is the gradient drawn in the Primary branch
    // below.
    val (bg, fg) = when (kind) {
        BtnKind.Primary -> Color.Unspecified to c.onAccent
        BtnKind.Tonal -> c.accentSoft to c.accentInk
        BtnKind.Neutral -> c.surface2 to c.text
        BtnKind.Text -> Color.Transparent to c.accentInk
        // danger-soft = danger 12%.
        BtnKind.DangerSoft -> c.danger.copy(alpha = 0.12f) to c.danger
    }
    // The .45 layer of a disabled button comes first, so the fill and the shadow fade with the
    // label; alpha applies to each drawing, so no offscreen layer cuts the shadow at the bounds.
    val base = modifier.height(height).graphicsLayer {
        alpha = if (enabled) 1f else 0.45f  // .45 — неактивная кнопка
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }
    // Primary: тень 0 10px 28px shadowInk 28% (dark — чёрный 50%); градиент рисуется под clip.
    val surface = if (kind == BtnKind.Primary) {
        // The 28dp shadow is added before clip, so its blur extends past the pill. The gradient
        // sits in drawBehind after clip, so it gets the pill corners and is sized from the
        // button's measured width and height.
        val shadowAlpha = if (c.isDark) 0.50f else 0.28f
        base.cssShadow(pill, (if (c.isDark) Color.Black else c.shadowInk).copy(shadowAlpha), 28.dp, dy = 10.dp)
            .clip(pill).drawBehind { drawRect(c.accentGradient(size.width, size.height)) }
    } else {
        base.clip(pill).background(bg)
    }
    // press comes after the surface chain, so its scale layer wraps the shadow and fill as well.
    // Clicks are blocked while loading, not only when disabled. Padding comes after press, so the
    // whole pill, padding included, is the hit target.
    Row(
        modifier = surface
            .press(
                enabled = enabled && !loading,
                hoverTint = if (kind == BtnKind.Primary) Color.White.copy(0.06f) else c.text.copy(0.04f),
                onClick = onClick,
            )
            .padding(horizontal = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Loading takes priority over the icon: the spinner takes its slot, and the label stays
        // visible beside it.
        if (loading) Spinner(fg, 18.dp)
        else if (icon != null) Icon(icon, fg, 22.dp)
        // In a narrow button the label shrinks down to 12sp instead of wrapping onto a second
        // line.
        OneLine(text, textStyle, fg)
        // trailing runs in the Row's scope, after the label, with the same 10dp spacing.
        if (trailing != null) trailing()
    }
}

/** Маленькая кнопка-пилюля — та же pill-форма, плотный вес. */
@Composable
fun SmallBtn(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Veltero.colors
    // SmallBtn has no disabled state and no fade. Only loading blocks clicks.
    Row(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(50))
            .background(c.accentSoft)
            .press(enabled = !loading, onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) Spinner(c.accentInk, 14.dp)
        else if (icon != null) Icon(icon, c.accentInk, 16.dp)
        OneLine(text, T.onest(14, FontWeight.SemiBold), c.accentInk)
    }
}

/** Круглая icon-only кнопка (по умолчанию без фона). */
@Composable
fun IconBtn(
    icon: ImageVector,
    color: Color = Veltero.colors.text,
    size: Dp = 44.dp,
    iconSize: Dp = 24.dp,
    bg: Color = Color.Transparent,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Passing CircleShape to press keeps the hover tint round. The alpha layer is the last
    // modifier in the chain, so at 0.4 it dims only the icon inside it; bg and the hover tint are
    // painted by earlier modifiers.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg)
            .press(enabled = enabled, shape = CircleShape, onClick = onClick)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, color, iconSize) }
}

// ── сгруппированный список ──

@Composable
fun Group(modifier: Modifier = Modifier, radius: Dp = 24.dp, content: @Composable () -> Unit) {
    val c = Veltero.colors
    val shape = RoundedCornerShape(radius)
    // shadow1 comes before clip, so the shadow falls outside the rounded corners. Children are
    // clipped to the same radius.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow1(shape)
            .clip(shape)
            .background(c.surface),
    ) {
        // Children stack vertically with no spacing between them. Separators come from each
        // ListRow's divider flag.
        content()
    }
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, top: Dp = 24.dp) {
    // uppercase() uses the invariant locale, so the label's casing does not follow the device
    // language's special rules.
    Txt(
        text.uppercase(),
        T.label,
        Veltero.colors.muted,
        modifier.padding(start = 8.dp, top = top, end = 8.dp, bottom = 8.dp),
    )
}

/** Заголовок экрана. */
@Composable
fun ScreenTitle(text: String, modifier: Modifier = Modifier) {
    // Titles never wrap; a long title shrinks to fit one line, down to 12sp.
    OneLine(text, T.title, Veltero.colors.text, modifier.padding(start = 4.dp, top = 20.dp, bottom = 16.dp))
}

@Composable
fun Footnote(text: String, modifier: Modifier = Modifier, color: Color = Veltero.colors.muted) {
    // Footnotes wrap without a line limit.
    Txt(text, T.caption, color, modifier.padding(start = 12.dp, top = 8.dp, end = 12.dp))
}

/**
 * From left to right the row places: leading or icon, the title and description column, value,
 * trailing, badge dot, and chevron.
 */
@Composable
fun ListRow(
    title: String,
    icon: ImageVector? = null,
    desc: String? = null,
    value: String? = null,
    chevron: Boolean = true,
    danger: Boolean = false,
    accent: Boolean = false,
    enabled: Boolean = true,
    divider: Boolean = false,
    badge: Boolean = false,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val c = Veltero.colors
    // danger outranks accent, which outranks the default text color. The icon below uses the same
    // order but falls back to muted.
    val tint = when {
        danger -> c.danger
        accent -> c.accentInk
        else -> c.text
    }
    // The alpha sits on the outer Box, so a disabled row fades together with its divider.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f },  // неактивная строка
    ) {
        // The row is clickable only when onClick is given. Its hover tint is a plain rectangle
        // across the full width. press comes before padding, so the padded area also responds.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .then(
                    if (onClick != null)
                        Modifier.press(enabled = enabled, pressScale = 1f, onClick = onClick)  // строка — без масштаба
                    else Modifier,
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A leading composable replaces the icon entirely, including its danger or accent
            // color.
            if (leading != null) leading() else if (icon != null) Icon(icon, if (danger) c.danger else if (accent) c.accentInk else c.muted, 24.dp)
            // Row measures unweighted children first. Value, trailing, badge and chevron therefore
            // get their full widths, and this column takes only what is left, where the title can
            // shrink.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                OneLine(title, T.body, tint)
                // A null or empty description is skipped, so a title-only row stays centered
                // within its 60dp minimum height.
                if (!desc.isNullOrEmpty()) Txt(desc, T.onest(13, lineHeight = 1.3f), c.muted)
            }
            if (value != null) OneLine(value, T.mono(14), c.muted)
            trailing?.invoke()  // между value и chevron
            if (badge) Box(Modifier.size(8.dp).clip(CircleShape).background(c.danger))
            if (chevron) Icon(Ic.chev, c.muted, 20.dp)
        }
        // The divider is drawn after the Row, at the row's top edge. Its 54dp start is 16 padding
        // plus the 24 icon plus 14 spacing, which lines it up with the text column.
        if (divider) {
            // разделитель с отступом под иконку
            Box(
                Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 54.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(c.border),
            )
        }
    }
}

/** Кривая движения бегунка тумблера и чипа сегмента. */
private val ThumbEase = CubicBezierEasing(0.3f, 0.8f, 0.25f, 1f)

/** Тумблер 52×32: бегунок 24 с тенью, анимации 280 мс. */
@Composable
fun VelteroSwitch(on: Boolean, onChange: ((Boolean) -> Unit)? = null) {
    val c = Veltero.colors
    // On a 52dp track with a 24dp thumb, x of 4 leaves a 4dp gap on the left, and x of 24 leaves
    // 52 − 24 − 24 = 4 on the right. CenterStart gives the same (32 − 24) / 2 = 4 vertically.
    val x by animateDpAsState(
        targetValue = if (on) 24.dp else 4.dp,
        animationSpec = tween(280, easing = ThumbEase),
        label = "thumb",
    )
    // Track, edge and thumb colors animate over the same 280 ms as the thumb's position, so they
    // change together.
    val track by animateColorAsState(
        targetValue = if (on) c.switchOn else c.surface2,
        animationSpec = tween(280),
        label = "track",
    )
    val trackStroke by animateColorAsState(
        targetValue = if (on) c.switchOn else c.border,
        animationSpec = tween(280),
        label = "edge",
    )
    val thumb by animateColorAsState(
        targetValue = if (on) c.switchThumbOn else Color.White,
        animationSpec = tween(280),
        label = "thumbC",
    )
    // The click only calls onChange(!on); the thumb moves once the caller passes the new on.
    // Without onChange the switch shows its state but does not respond to taps.
    Box(
        modifier = Modifier
            .size(52.dp, 32.dp)
            .clip(CircleShape)
            .background(track)
            .border(2.dp, trackStroke, CircleShape)
            .then(
                if (onChange != null) Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Switch,
                    onClick = { onChange(!on) },
                )
                else Modifier,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The offset is applied before size, which shifts the whole thumb. The shadow is added
        // before the background, so it sits under the thumb's fill.
        Box(
            modifier = Modifier
                .offset(x = x)
                .size(24.dp)
                .cssShadow(CircleShape, Color(0x40141413), 3.dp, dy = 1.dp)
                .background(thumb, CircleShape),
        )
    }
}

/** Сегментный переключатель: pill 48 со скользящим чипом. */
@Composable
fun Segmented(
    items: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Veltero.colors
    // The 4dp padding comes after the background, so maxWidth inside is the inner width available
    // to the chip and cells.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(50))
            .background(c.text.copy(alpha = 0.06f))
            .padding(4.dp),
    ) {
        // Each segment gets an equal share of the inner width. For example, 300dp with three items
        // gives 100dp each, and the chip moves to 0, 100 or 200dp.
        val segW = maxWidth / items.size
        // чип скользит по сегментам за 380 мс
        val chipX by animateDpAsState(
            targetValue = segW * selected,
            animationSpec = tween(380, easing = ThumbEase),
            label = "chip",
        )
        // The chip is placed before the Row, so labels draw on top of it. It gets the resting
        // shadow.
        val pill = RoundedCornerShape(50)
        // чип с тенью покоя; в тёмной теме — на surface2
        Box(
            Modifier
                .offset(x = chipX)
                .width(segW)
                .fillMaxHeight()
                .shadow1(pill)
                .background(if (c.isDark) c.surface2 else c.surface, pill),
        )
        Row(Modifier.fillMaxWidth().fillMaxHeight(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Every cell, including the selected one, calls onSelect(i). The chip slides only when
            // the caller passes a new selected value.
            items.forEachIndexed { i, label ->
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(pill)
                        .press(pressScale = 1f, hoverTint = null) { onSelect(i) },  // без подсветки при наведении
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected label uses SemiBold and the text color. The others use Medium
                    // and the muted color.
                    OneLine(
                        label,
                        T.onest(14, if (i == selected) FontWeight.SemiBold else FontWeight.Medium),
                        if (i == selected) c.text else c.muted,
                    )
                }
            }
        }
    }
}

/** Спиннер: бледное кольцо и вращающаяся по нему дуга 100°. */
@Composable
fun Spinner(color: Color, size: Dp = 20.dp, stroke: Dp = 2.dp) {
    val t = rememberInfiniteTransition(label = "spin")
    // The angle runs from 0 to 360 every 900 ms at constant speed. It then restarts, so the arc
    // spins steadily.
    val deg by t.animateFloat(
        0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "a",
    )
    Canvas(Modifier.size(size)) {
        // Both arcs are inset by half the stroke width so the stroke stays inside the canvas. With
        // size 20dp and stroke 2dp, each arc is drawn in an 18dp box offset by 1dp.
        val sw = stroke.toPx()
        drawArc(
            color = color.copy(alpha = 0.25f), startAngle = 0f, sweepAngle = 360f, useCenter = false,
            topLeft = Offset(sw / 2, sw / 2), size = Size(this.size.width - sw, this.size.height - sw),
            style = Stroke(sw),
        )
        // дуга отсчитывается от верхней точки (−90°)
        drawArc(
            color = color,
            startAngle = deg - 90f,
            sweepAngle = 100f,
            useCenter = false,
            topLeft = Offset(sw / 2, sw / 2),
            size = Size(this.size.width - sw, this.size.height - sw),
            style = Stroke(sw, cap = StrokeCap.Round),
        )
    }
}

/**
 * Fixed-height vertical gap, meant for use inside Column layouts.
 */
@Composable
fun VSpace(h: Dp) = Spacer(Modifier.height(h))
