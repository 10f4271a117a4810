package hd.app.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import hd.app.data.Resources

/** Шрифты приложения из ресурсов `typeface/` (not `fonts/`: that name on the class path is Robolectric's system fonts). */
object Fonts {
    private fun font(path: String, weight: FontWeight) =
        Platform.current.font(path, Resources.bytes(path) ?: error("шрифта нет: $path"), weight)

    val family = FontFamily(font("typeface/DejaVuSans.ttf", FontWeight.Normal), font("typeface/DejaVuSans-Bold.ttf", FontWeight.Bold))

    /** Стандартные стили Material с [family]. */
    val typography = Typography().run {
        fun TextStyle.f() = copy(fontFamily = family)
        Typography(
            displayLarge.f(), displayMedium.f(), displaySmall.f(), headlineLarge.f(), headlineMedium.f(), headlineSmall.f(),
            titleLarge.f(), titleMedium.f(), titleSmall.f(), bodyLarge.f(), bodyMedium.f(), bodySmall.f(),
            labelLarge.f(), labelMedium.f(), labelSmall.f(),
        )
    }
}
