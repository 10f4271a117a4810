package hd.app.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Sizes {
    val column: Dp = 62.dp
    val number: Dp = 42.dp
    val glyph: Dp = 16.dp

    /** Боковые отступы экрана. */
    val screenPadding: Dp = 12.dp

    /** Наибольшая ширина таблицы и карты. */
    val chartMax: Dp = 416.dp
}
