/*
 * Builds each app icon once, when the object is first used, from two drawing primitives: poly for
 * straight-edged outlines and disc for circles centred at (12,12). Every icon goes through shape,
 * so it is one black, even-odd filled path on a 24×24 viewport. ring and frame add a smaller
 * second contour, which even-odd filling leaves empty. Several icons reuse the same outline and so
 * look identical.
 */
package ru.veltero.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Набор иконок приложения. Рисунки — простые фигуры-заглушки на сетке 24×24 (круг, квадрат,
 * треугольник, шеврон…); цвет задаёт тинт при отрисовке ([Icon]).
 */
object Ic {
    // One even-odd filled path, so a second contour inside the first cuts a hole (ring, frame).
    private fun shape(name: String, draw: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd, pathBuilder = draw)
            .build()

    /**
     * Reads p as x,y pairs: it moves to the first pair, draws a line to each later pair, then
     * closes, so p needs an even count. TRIANGLE gives (12,3), (22,20) and (2,20).
     */
    private fun PathBuilder.poly(vararg p: Float) {
        moveTo(p[0], p[1])
        for (i in 2 until p.size step 2) lineTo(p[i], p[i + 1])
        close()
    }

    /**
     * Draws two half-circle arcs, from (12−r,12) to (12+r,12) and back, because an arc whose end
     * equals its start draws nothing. With r=9 the circle spans 3 to 21.
     */
    private fun PathBuilder.disc(r: Float) {
        moveTo(12f - r, 12f)
        arcToRelative(r, r, 0f, true, true, 2 * r, 0f)
        arcToRelative(r, r, 0f, true, true, -2 * r, 0f)
        close()
    }

    private val SQUARE = floatArrayOf(4f, 4f, 20f, 4f, 20f, 20f, 4f, 20f)
    private val DIAMOND = floatArrayOf(12f, 2f, 22f, 12f, 12f, 22f, 2f, 12f)
    private val TRIANGLE = floatArrayOf(12f, 3f, 22f, 20f, 2f, 20f)

    private fun circle(n: String) = shape(n) { disc(9f) }
    /**
     * Radius 9, then 6: the area inside both is covered twice and stays empty, which leaves a band
     * 3 units wide.
     */
    private fun ring(n: String) = shape(n) { disc(9f); disc(6f) }
    private fun solid(n: String, p: FloatArray) = shape(n) { poly(*p) }
    private fun frame(n: String, outer: FloatArray, inner: FloatArray) = shape(n) { poly(*outer); poly(*inner) }
    /**
     * A 12-corner X whose arms run along both diagonals and cross at (12,12); x and cancel share
     * it.
     */
    private fun cross(n: String) = solid(n, floatArrayOf(6f, 4f, 12f, 10f, 18f, 4f, 20f, 6f, 14f, 12f, 20f, 18f, 18f, 20f, 12f, 14f, 6f, 20f, 4f, 18f, 10f, 12f, 4f, 6f))

    // Shapes
    val info = circle("info")
    val warn = solid("warn", TRIANGLE)
    val check = solid("check", floatArrayOf(3f, 12f, 5f, 10f, 10f, 15f, 19f, 6f, 21f, 8f, 10f, 19f))
    val x = cross("x")
    val cancel = cross("cancel")
    val plus = solid("plus", floatArrayOf(10f, 4f, 14f, 4f, 14f, 10f, 20f, 10f, 20f, 14f, 14f, 14f, 14f, 20f, 10f, 20f, 10f, 14f, 4f, 14f, 4f, 10f, 10f, 10f))
    val chev = solid("chev", floatArrayOf(8f, 5f, 10f, 3f, 19f, 12f, 10f, 21f, 8f, 19f, 15f, 12f))
    /**
     * The exact mirror of chev about x=12, with each x becoming 24−x, so it points left.
     */
    val back = solid("back", floatArrayOf(16f, 5f, 14f, 3f, 5f, 12f, 14f, 21f, 16f, 19f, 9f, 12f))
    val send = solid("send", floatArrayOf(3f, 3f, 21f, 12f, 3f, 21f))
    val telegram = solid("telegram", floatArrayOf(3f, 3f, 21f, 12f, 3f, 21f))
    val copy = solid("copy", SQUARE)
    val doc = solid("doc", floatArrayOf(5f, 2f, 19f, 2f, 19f, 22f, 5f, 22f))
    val logs = solid("logs", floatArrayOf(5f, 2f, 19f, 2f, 19f, 22f, 5f, 22f))
    val card = solid("card", floatArrayOf(2f, 5f, 22f, 5f, 22f, 19f, 2f, 19f))
    val bank = solid("bank", SQUARE)
    val gift = solid("gift", SQUARE)
    val plug = solid("plug", SQUARE)
    val device = solid("device", floatArrayOf(6f, 2f, 18f, 2f, 18f, 22f, 6f, 22f))
    val signal = solid("signal", floatArrayOf(2f, 20f, 22f, 4f, 22f, 20f))
    val swap = solid("swap", DIAMOND)
    val shield = solid("shield", DIAMOND)
    val bolt = solid("bolt", DIAMOND)
    val power = ring("power")
    val refresh = ring("refresh")
    val chat = circle("chat")
    val support = circle("support")
    val globe = circle("globe")
    val gauge = circle("gauge")
    val heroOn = circle("heroOn")
    val heroOff = ring("heroOff")
    val heroError = solid("heroError", TRIANGLE)

    // Tab bar: filled when active, a frame of the same shape otherwise.
    val navHomeActive = solid("navHomeActive", SQUARE)
    /**
     * The inner square 7–17 sits inside the outer 4–20 and leaves a border 3 units wide.
     */
    val navHomeOutline = frame("navHomeOutline", SQUARE, floatArrayOf(7f, 7f, 17f, 7f, 17f, 17f, 7f, 17f))
    val navModeActive = solid("navModeActive", DIAMOND)
    val navModeOutline = frame("navModeOutline", DIAMOND, floatArrayOf(12f, 6f, 18f, 12f, 12f, 18f, 6f, 12f))
    val navSupportActive = circle("navSupportActive")
    val navSupportOutline = ring("navSupportOutline")
    val navSettingsActive = solid("navSettingsActive", TRIANGLE)
    val navSettingsOutline = frame("navSettingsOutline", TRIANGLE, floatArrayOf(12f, 8f, 17f, 17.5f, 7f, 17.5f))
}
