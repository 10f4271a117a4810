package hd.app.screens

import androidx.compose.ui.geometry.Offset
import hd.app.theme.Sizes
import kotlin.math.max
import kotlin.math.min

// Геометрия главного экрана по размерам области и плотности.
internal class HomeMetrics(width: Float, height: Float, val dp: Float) {
    val width: Float = width
    val top: Float = 48 * dp
    val cx: Float = width / 2f
    /**
     * Horizontal half-span is capped by Sizes.chartMax, so wide screens do not stretch the layout.
     */
    val half: Float = min(width, Sizes.chartMax.value * dp) / 2f
    val hubSphere: Float = 60 * dp
    val hubR: Float = 56f * dp
    val ringX: Float = half - 56f * dp
    val ringY: Float
    val hub: Offset
    val lowerY: Float
    val middle: Offset
    val openSphere: Float = 46 * dp
    val coreOpen: Float = 44 * dp
    val chainY: Float
    val regionH: Float

    init {
        val lowerUp = 20 * dp
        val lowerDown = 86 * dp
        val chartMinus = 67 * dp
        // Радиус кольца по вертикали: не больше 176dp и не меньше 120dp
        ringY = min(
            176 * dp,
            (height - top - lowerUp - lowerDown - chartMinus) / 2.09f
        ).coerceAtLeast(120 * dp)

        val gapAboveHub = 22 * dp + ringY * 1.06f
        val gapBelowHub = 25 * dp + ringY * 1.03f
        // Оставшееся свободное место по вертикали
        val free = max(
            0f,
            height - top - gapAboveHub - gapBelowHub - lowerUp - lowerDown
        )
        hub = Offset(cx, free * 0.12f + top + gapAboveHub)
        lowerY = hub.y + gapBelowHub + free * 0.52f + lowerUp

        regionH = height - top - 72 * dp
        middle = Offset(cx, top + regionH / 2f)
        chainY = height - 34 * dp
    }

    // Точка титула раздела на экране
    fun sectionAt(s: HomeSection): Offset {
        return when (s) {
            HomeSection.CHARTS -> Offset(cx, lowerY)

            HomeSection.CYCLES -> Offset(cx - half * 0.66f, lowerY + 8 * dp)

            HomeSection.DREAM -> Offset(cx + half * 0.66f, lowerY + 8 * dp)

            HomeSection.PAIRS -> Offset(cx - half * 0.34f, lowerY + 60 * dp)

            HomeSection.GROUPS -> Offset(cx + half * 0.34f, lowerY + 60 * dp)
        }
    }

    // Сдвигает точку по x так, чтобы полоса ширины w не выходила за края (с отступом 8dp)
    fun inside(p: Offset, w: Float): Offset {
        // coerceIn throws when w+16dp exceeds width.
        return Offset(
            p.x.coerceIn(8 * dp + w / 2f, width - w / 2f - 8 * dp),
            p.y
        )
    }
}
