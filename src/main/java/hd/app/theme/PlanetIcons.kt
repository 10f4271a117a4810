package hd.app.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import hd.engine.Planet

/** Иконка планеты из ресурсов `planets/`. */
object PlanetIcons {
    /** Имя файла иконки: имя планеты в нижнем регистре (`pluto`, `north_node`, `chiron` и т.д.). */
    fun fileName(p: Planet): String = p.name.lowercase()

    @Composable
    fun painter(p: Planet): Painter? {
        val density = LocalDensity.current
        // Keyed on planet and density so the painter is rebuilt when either changes; the resource
        // path is, for example, planets/north_node.
        return remember(p, density) { Platform.current.icon("planets/${fileName(p)}", density) }
    }
}
