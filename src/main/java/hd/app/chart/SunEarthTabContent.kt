/*
 * Chooses what the Sun/Earth page shows: a placeholder for non-subscribers, the selected row's
 * gate and line, or the tab for the active side.
 */
package hd.app.chart

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import hd.app.data.ChartView
import hd.app.data.PlanetRow
import hd.app.theme.Palette
import hd.engine.Side

/**
 * Содержимое страницы «Солнце/Земля»: без подписки — заглушка, при выбранной строке —
 * её ворота и линия, иначе вкладка соответствующей стороны.
 */
@Composable
fun SunEarthTabContent(
    subscribed: Boolean,
    tab: String,
    row: PlanetRow?,
    view: ChartView,
    activeSide: Side,
) {
    // Branch order matters: the subscription check wins even when a row is selected, and a
    // selected row wins over the side tabs.
    when {
        !subscribed -> ForSubscribers(tab)
        row != null -> {
            Text(
                "Где это выходит — ворота ${row.gate}, ${row.line}-я линия",
                color = Palette.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            PlanetGate(view.chart, row.planet, activeSide, row.gate, row.line)
        }
        // Only DESIGN maps to PhsTab; any other side falls through to RaveTab.
        activeSide == Side.DESIGN -> PhsTab(view, subscribed)
        else -> RaveTab(view, subscribed)
    }
}
