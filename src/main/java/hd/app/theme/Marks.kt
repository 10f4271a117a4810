/*
 * Maps icon names to keys under the marks/ folder and loads them as Compose painters. Callers pass
 * one of these constants to painter. It prefixes the name with marks/ and asks the current
 * platform for the icon at the current screen density.
 */
package hd.app.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity

/**
 * Имена значков из папки marks/.
 */
object Marks {
    const val WHEEL = "wheel"
    const val GROUP = "group"
    const val ARROW = "arrow"
    const val HEAD_LEFT = "head_left"
    const val HEAD_RIGHT = "head_right"
    const val BOTH = "both"
    const val WEATHER = "weather"
    const val EXALTATION = "exaltation"
    const val DETRIMENT = "detriment"
    const val TRIANGLE = "triangle"
    const val HEXAGON = "hexagon"
    const val CIRCLE = "circle"
    const val ORIENTATION = "orientation"
    const val CAREER = "career"
    const val CROWD = "crowd"
    const val CYCLES = "cycles"
    // значки нижней панели
    const val BAR_HOME = "bar_home"
    const val BAR_PAIR = "bar_pair"
    const val BAR_CHART = "bar_chart"
    const val BAR_DREAM = "bar_dream"
    const val BAR_CYCLES = "bar_cycles"
    const val GROUP_MONEY = "group_money"
    // значки меню
    const val MENU_ACCOUNT = "menu_account"
    const val MENU_PURCHASES = "menu_purchases"
    const val MENU_SETTINGS = "menu_settings"
    const val MENU_THEME = "menu_theme"
    const val MENU_ABOUT = "menu_about"
    const val MENU_FOLDERS = "menu_folders"
    const val MORE = "more"
    const val CENTER_HEAD = "center_head"
    const val CENTER_AJNA = "center_ajna"
    const val CENTER_THROAT = "center_throat"
    const val CENTER_G = "center_g"
    const val CENTER_SACRAL = "center_sacral"
    const val CENTER_ROOT = "center_root"

    @Composable
    fun painter(name: String): Painter {
        val d = LocalDensity.current
        // The lookup is keyed on both name and density, so it runs once per composition slot and
        // is redone only when either value changes.
        return remember(name, d) {
            val key = "marks/$name"
            // A missing icon throws IllegalStateException via error, so an unknown name fails
            // during composition instead of drawing nothing.
            Platform.current.icon(key, d) ?: error("значка нет: $key")
        }
    }
}
