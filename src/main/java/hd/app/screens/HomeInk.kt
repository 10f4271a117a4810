package hd.app.screens

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import hd.app.theme.Palette
import hd.app.theme.ThemeMode

// Цвета и режим наложения главного экрана для тёмной и светлой темы.
internal object HomeInk {
    /**
     * Every member is a getter that rereads ThemeMode.dark on each access, so colors follow a
     * theme switch. Caching them in plain vals would freeze the theme.
     */
    val dark: Boolean
        get() = ThemeMode.dark

    val back: Color
        get() = if (dark) HOME_SPACE else Palette.background

    val text: Color
        get() = if (dark) Color.White else Palette.text

    val letterShade: Color
        get() = if (dark) Color.Black else Color.White

    val pearl: Color
        get() = Color(if (dark) 0xFFE9E4F5 else 0xFF6E6A78)

    // Полупрозрачная заливка пилюль
    val pillFill: Color
        get() = Color(if (dark) 0xF00B0B13L else 0xF5FFFFFF)

    val mesh: Color
        get() = Color(if (dark) 0xFFCFC4B8L else 0xFF6B675FL)

    val node: Color
        get() = Color(if (dark) 0xFFF3E9DCL else 0xFFB4AFA8L)

    val hot: Color
        get() = Color(if (dark) 0xFFFF9F3DL else 0xFFF58A1F)

    // В тёмной теме — аддитивное наложение, в светлой — обычное
    val blend: BlendMode
        get() = if (dark) BlendMode.Plus else BlendMode.SrcOver

    // В тёмной теме акценты белые, в светлой — переданного цвета
    fun shine(color: Color): Color {
        return if (dark) Color.White else color
    }
}
