package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Chart

/** Раздел при открытом сакральном центре: текст об энергии, заголовок «Где вас заносит» и ворота. */
class TypeOffSacralSection(private val energy: String, private val subject: String, private val chart: Chart) {
    @Composable
    operator fun invoke() {
        Markup(energy)
        // The gates render inside the point, after the energy text.
        Point("Где вас заносит", "Открытый сакральный центр") { TypeOffSacralGates(subject, chart)() }
    }
}
