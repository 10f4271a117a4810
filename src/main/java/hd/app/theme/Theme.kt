/*
 * Supplies Compose theme pieces: a centered text style, a text-style glyph for each planet, and
 * the app's MaterialTheme wrapper. AppTheme picks a dark or light Material base from
 * ThemeMode.dark, then replaces its main colors with Palette values, so every surface container
 * level gets the same surface color. ThemeMode.dark is Compose state read during composition, so
 * changing it recomposes AppTheme with the other base scheme.
 */
package hd.app.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.em
import hd.engine.Planet

/** Текущий стиль текста с высотой строки 1em и текстом по центру строки. */
val centered: TextStyle
    /**
     * Merging onto LocalTextStyle keeps the caller's font and size and changes only line height
     * and alignment; trimming both ends removes the extra space above the first line and below the
     * last line.
     */
    @Composable get() = LocalTextStyle.current.merge(
        TextStyle(
            lineHeight = 1.em,
            lineHeightStyle = LineHeightStyle(alignment = LineHeightStyle.Alignment.Center, trim = LineHeightStyle.Trim.Both),
        )
    )

/**
 * This when has no else branch, so it must name every Planet, and a new Planet value fails to
 * compile until it gets a glyph. The selector is added to every result, so SUN gives "☉" followed
 * by U+FE0E.
 */
fun glyph(p: Planet): String = when (p) {
    Planet.SUN -> "☉"
    Planet.EARTH -> "⊕"
    Planet.MOON -> "☽"
    Planet.NORTH_NODE -> "☊"
    Planet.SOUTH_NODE -> "☋"
    Planet.MERCURY -> "☿"
    Planet.VENUS -> "♀"
    Planet.MARS -> "♂"
    Planet.JUPITER -> "♃"
    Planet.SATURN -> "♄"
    Planet.URANUS -> "♅"
    Planet.NEPTUNE -> "♆"
    Planet.PLUTO -> "♇"
    Planet.CHIRON -> "⚷"
} + "\uFE0E" // U+FE0E — текстовое начертание символа

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val base = if (ThemeMode.dark) darkColorScheme() else lightColorScheme()
    // Content is wrapped so that components reading LocalContentColor without their own color get
    // Palette.text.
    MaterialTheme(
        colorScheme = base.copy(
            primary = Palette.personality,
            onPrimary = Palette.background,
            background = Palette.background,
            onBackground = Palette.text,
            surface = Palette.surface,
            onSurface = Palette.text,
            onSurfaceVariant = Palette.textMuted,
            outline = Palette.outline,
            outlineVariant = Palette.outline,
            surfaceContainerLowest = Palette.surface,
            surfaceContainerLow = Palette.surface,
            surfaceContainerHigh = Palette.surface,
            surfaceContainerHighest = Palette.surface,
        ),
        typography = Fonts.typography,
        content = {
        // Цвет содержимого по умолчанию — цвет текста палитры.
        CompositionLocalProvider(LocalContentColor provides Palette.text, content = content)
    })
}
