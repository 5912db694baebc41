/*
 * Draws small icons on a Compose Canvas, using a private map that ties each short id to a
 * DrawScope drawing function. ServiceLogo looks up the id and runs the matching function inside a
 * square canvas. Each drawing function goes through unit, which passes it a scale factor u so that
 * grid coordinates multiply into pixels. The helpers path, edge and tiktokNote are shared steps.
 * Later shapes paint over earlier ones, and several marks rely on this to cut holes or outlines by
 * repainting in the tile's own color.
 */
package ru.veltero.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Vector brand marks drawn on a Canvas, keyed by service id.
// All coordinates are on a 24x24 design grid scaled to the canvas size.

private val logos: Map<String, DrawScope.() -> Unit> = mapOf(
    "yt" to { youtube() },
    "ig" to { instagram() },
    "tg" to { telegram() },
    "wa" to { whatsapp() },
    "dc" to { discord() },
    "tt" to { tiktok() },
    "ai" to { chatgpt() },
    "cl" to { claude() },
    "x" to { xLogo() },
    "cf" to { cloudflare() },
)

// True for exactly the ids this file has an icon for.
fun hasServiceLogo(id: String): Boolean = id in logos

/**
 * An unknown id returns before Canvas is called, so nothing is emitted and no space is taken;
 * callers can check hasServiceLogo first to choose a fallback. Modifier.size makes the canvas
 * square, so minDimension equals the side: for example, 36.dp at density 2 gives 72px and u = 3.
 */
@Composable
fun ServiceLogo(id: String, size: Dp = 36.dp) {
    val draw = logos[id] ?: return
    Canvas(Modifier.size(size)) { draw() }
}

// Compose's Color(Long) is 0xAARRGGBB, so opaque alpha gets OR'd in.
private fun c(hex: Long): Color = Color(hex or 0xFF000000L)

// Scales the 24x24 design grid to the canvas's real size, so the coordinates
// stay the same at any ServiceLogo(size) instead of hardcoding pixels.
private inline fun DrawScope.unit(block: DrawScope.(u: Float) -> Unit) = block(size.minDimension / 24f)

/**
 * The first point starts the path with moveTo, each later point adds a straight line, and close
 * joins the last point back to the first, so the caller never repeats the start. Points are in
 * grid units and multiplied by u.
 */
private fun path(u: Float, vararg pts: Pair<Float, Float>) = Path().apply {
    pts.forEachIndexed { i, (x, y) -> val px = x * u; val py = y * u; if (i == 0) moveTo(px, py) else lineTo(px, py) }
    close()
}

/**
 * The tile spans x 1..23 and y 5..19.5. The triangle is drawn after it, so it sits on top: its
 * left edge is at x 9.6 and it points right to x 16.
 */
private fun DrawScope.youtube() = unit { u ->
    drawRoundRect(c(0xFF0033), Offset(1 * u, 5 * u), Size(22 * u, 14.5f * u), CornerRadius(4.5f * u))
    drawPath(path(u, 9.6f to 8.6f, 16f to 12.25f, 9.6f to 15.9f), Color.White)
}

/**
 * The gradient runs from bottom-left (2,22) to top-right (22,2) with five evenly spaced stops. The
 * two outlines are strokes centered on their shapes, so a 1.8 width extends 0.9 to each side.
 */
private fun DrawScope.instagram() = unit { u ->
    val gradient = Brush.linearGradient(listOf(c(0xFED575), c(0xFA7E1E), c(0xD62976), c(0x962FBF), c(0x4F5BD5)), Offset(2 * u, 22 * u), Offset(22 * u, 2 * u))
    drawRoundRect(gradient, Offset(1.5f * u, 1.5f * u), Size(21 * u, 21 * u), CornerRadius(6 * u))
    drawRoundRect(Color.White, Offset(5.5f * u, 5.5f * u), Size(13 * u, 13 * u), CornerRadius(4 * u), style = Stroke(width = 1.8f * u))
    drawCircle(Color.White, radius = 3.2f * u, center = Offset(12 * u, 12 * u), style = Stroke(width = 1.8f * u))
    drawCircle(Color.White, radius = 0.95f * u, center = Offset(16 * u, 8 * u))
}

/**
 * The circle spans y 1..23, and the vertical gradient runs over exactly that span, from top to
 * bottom.
 */
private fun DrawScope.telegram() = unit { u ->
    drawCircle(
        Brush.linearGradient(listOf(c(0x37BBFE), c(0x007DBB)), Offset(12 * u, 1 * u), Offset(12 * u, 23 * u)),
        radius = 11 * u, center = Offset(12 * u, 12 * u),
    )
    // These eight points form one filled polygon, which close completes back at (5.2,11.6).
    drawPath(
        path(u,
            5.2f to 11.6f, 17.3f to 6.9f, 15.4f to 17.2f, 11.6f to 14.4f,
            9.6f to 16.3f, 9.9f to 13.3f, 15.2f to 8.6f, 8.8f to 12.6f),
        Color.White,
    )
}

/**
 * The triangle below shares the circle's color and center area, so the two merge into one bubble
 * with a tail at the lower left (2.2,22).
 */
private fun DrawScope.whatsapp() = unit { u ->
    drawCircle(c(0x25D366), radius = 10.2f * u, center = Offset(12.2f * u, 11.6f * u))
    drawPath(path(u, 2.2f to 22f, 3.6f to 16.6f, 7.4f to 19.6f), c(0x25D366))
    drawCircle(Color.White, radius = 7.6f * u, center = Offset(12.2f * u, 11.6f * u), style = Stroke(width = 1.6f * u))
    // This path is never closed, so only its stroke shows, with round caps at both ends.
    val glyph = Path().apply {
        moveTo(9.2f * u, 8.3f * u)
        cubicTo(8.4f * u, 9.4f * u, 9.4f * u, 12.4f * u, 11.6f * u, 14f * u)
        cubicTo(13.6f * u, 15.6f * u, 15.4f * u, 15.6f * u, 15.9f * u, 14.6f * u)
    }
    drawPath(glyph, Color.White, style = Stroke(width = 2.2f * u, cap = StrokeCap.Round))
}

/**
 * The white body is drawn over the tile. The two ovals come after it in the tile's color, so they
 * show as holes; drawn before the body, they would be hidden.
 */
private fun DrawScope.discord() = unit { u ->
    drawRoundRect(c(0x5865F2), Offset(0.5f * u, 0.5f * u), Size(23 * u, 23 * u), CornerRadius(7 * u))
    val body = Path().apply {
        moveTo(6.2f * u, 7.6f * u)
        cubicTo(8f * u, 6.6f * u, 9.6f * u, 6.3f * u, 9.9f * u, 6.6f * u)
        lineTo(10.3f * u, 7.4f * u)
        cubicTo(11.4f * u, 7.25f * u, 12.6f * u, 7.25f * u, 13.7f * u, 7.4f * u)
        lineTo(14.1f * u, 6.6f * u)
        cubicTo(14.4f * u, 6.3f * u, 16f * u, 6.6f * u, 17.8f * u, 7.6f * u)
        cubicTo(19.4f * u, 10.2f * u, 19.9f * u, 13.4f * u, 19.6f * u, 16.2f * u)
        cubicTo(18.4f * u, 17.2f * u, 16.9f * u, 17.8f * u, 15.6f * u, 18f * u)
        lineTo(14.8f * u, 16.7f * u)
        cubicTo(13f * u, 17.2f * u, 11f * u, 17.2f * u, 9.2f * u, 16.7f * u)
        lineTo(8.4f * u, 18f * u)
        cubicTo(7.1f * u, 17.8f * u, 5.6f * u, 17.2f * u, 4.4f * u, 16.2f * u)
        cubicTo(4.1f * u, 13.4f * u, 4.6f * u, 10.2f * u, 6.2f * u, 7.6f * u)
        close()
    }
    drawPath(body, Color.White)
    drawOval(c(0x5865F2), topLeft = Offset(8f * u, 10.8f * u), size = Size(2.6f * u, 3f * u))
    drawOval(c(0x5865F2), topLeft = Offset(13.4f * u, 10.8f * u), size = Size(2.6f * u, 3f * u))
}

/**
 * Draws a 0.6-unit stroke at 22% white on the same bounds as a 23x23 tile. The caller passes the
 * tile's corner radius so the outline follows its corners.
 */
private fun DrawScope.edge(u: Float, radius: Float) {
    drawRoundRect(Color.White.copy(alpha = 0.22f), Offset(0.5f * u, 0.5f * u), Size(23 * u, 23 * u), CornerRadius(radius * u), style = Stroke(width = 0.6f * u))
}

/**
 * The three copies of the note are offset diagonally in opposite directions. The white copy at
 * zero offset is drawn last, so the colored copies show only as fringes on either side of it.
 */
private fun DrawScope.tiktok() = unit { u ->
    drawRoundRect(c(0x010101), Offset(0.5f * u, 0.5f * u), Size(23 * u, 23 * u), CornerRadius(6 * u))
    edge(u, 6f)
    tiktokNote(u, c(0x25F4EE), dx = -0.7f, dy = -0.6f)
    tiktokNote(u, c(0xFE2C55), dx = 0.7f, dy = 0.6f)
    tiktokNote(u, Color.White, dx = 0f, dy = 0f)
}

/**
 * translate shifts the stem, the ring and the curl together by (dx, dy) grid units. The ring's
 * right edge is at x 13.4, which meets the stem at x 13.2.
 */
private fun DrawScope.tiktokNote(u: Float, color: Color, dx: Float, dy: Float) {
    translate(dx * u, dy * u) {
        drawPath(Path().apply { moveTo(13.2f * u, 4.5f * u); lineTo(13.2f * u, 15f * u) }, color,
            style = Stroke(width = 2.4f * u, cap = StrokeCap.Round))
        drawCircle(color, radius = 3f * u, center = Offset(10.4f * u, 15.6f * u), style = Stroke(width = 2.3f * u))
        drawPath(Path().apply {
            moveTo(13.2f * u, 4.6f * u)
            cubicTo(13.6f * u, 7f * u, 15.4f * u, 8.4f * u, 17.6f * u, 8.6f * u)
        }, color, style = Stroke(width = 2.3f * u, cap = StrokeCap.Round))
    }
}

private fun DrawScope.chatgpt() = unit { u ->
    val green = c(0x10A37F)
    drawCircle(green, radius = 11.5f * u, center = Offset(12f * u, 12f * u))
    // Rotates by 0, 60, …, 300 degrees around the center. Each rect spans x 9.4..14.6, centered on
    // 12, and y 4.2..13.8, which passes the center, so the six outlines overlap into a rosette.
    for (i in 0 until 6) {
        rotate(i * 60f, pivot = Offset(12f * u, 12f * u)) {
            drawRoundRect(
                Color.White,
                Offset(9.4f * u, 4.2f * u), Size(5.2f * u, 9.6f * u), CornerRadius(2.6f * u),
                style = Stroke(width = 1.3f * u, join = StrokeJoin.Round),
            )
        }
    }
}

private fun DrawScope.claude() = unit { u ->
    val orange = c(0xD97757)
    val pivot = Offset(12 * u, 12 * u)
    for (i in 0 until 12) {
        // Even spokes are 10.5 long and odd ones 8.4. Because each spoke is drawn straight up from
        // the center, a 10.5 spoke reaches y 1.5.
        val len = if (i % 2 == 0) 10.5f else 8.4f
        // Spokes are placed 30 degrees apart, with a 7-degree offset: 7, 37, …, 337.
        rotate(i * 360f / 12 + 7f, pivot = pivot) {
            drawLine(orange, Offset(12 * u, 12 * u), Offset(12 * u, (12f - len) * u), strokeWidth = 2.4f * u, cap = StrokeCap.Round)
        }
    }
}

private fun DrawScope.xLogo() = unit { u ->
    drawRoundRect(Color.Black, Offset(0.5f * u, 0.5f * u), Size(23 * u, 23 * u), CornerRadius(5 * u))
    edge(u, 5f)
    // This white band runs corner to corner, x 5.6..9.8 at the top. The black band drawn later
    // sits inset inside it (6.9..9.3), leaving only a white outline. It also covers the part of
    // the crossing line that lies within the band.
    drawPath(path(u, 5.6f to 5.4f, 9.8f to 5.4f, 18.6f to 18.6f, 14.4f to 18.6f), Color.White)
    drawLine(Color.White, Offset(17.8f * u, 5.4f * u), Offset(6.2f * u, 18.6f * u), strokeWidth = 1.6f * u)
    drawPath(path(u, 6.9f to 6.5f, 9.3f to 6.5f, 17.1f to 17.5f, 14.7f to 17.5f), Color.Black)
}

private fun DrawScope.cloudflare() = unit { u ->
    val orange = c(0xF38020)
    val lightOrange = c(0xFAAE40)

    // The light shapes are drawn first, so the darker circles and base overlap them and they show
    // only at the right.
    drawCircle(lightOrange, radius = 3.6f * u, center = Offset(17.6f * u, 13.4f * u))
    drawRoundRect(lightOrange, Offset(14.2f * u, 13f * u), Size(8.6f * u, 4f * u), CornerRadius(2 * u))
    drawCircle(orange, radius = 6f * u, center = Offset(11.6f * u, 11.4f * u))
    drawCircle(orange, radius = 3.6f * u, center = Offset(5.6f * u, 13.6f * u))
    // The base band spans x 2..17.6 and y 13..17. The white line at y 15 runs through its middle.
    drawRoundRect(orange, Offset(2 * u, 13f * u), Size(15.6f * u, 4f * u), CornerRadius(2 * u))
    drawLine(Color.White, Offset(4.8f * u, 15f * u), Offset(16.6f * u, 15f * u), strokeWidth = 0.7f * u, cap = StrokeCap.Round)
}
