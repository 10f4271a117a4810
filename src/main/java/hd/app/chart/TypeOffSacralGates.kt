package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Chart

/** Сакральные ворота при открытом сакральном центре: часть sacral сюжета и карточки активных ворот со сторонами активаций. */
class TypeOffSacralGates(private val subject: String, private val chart: Chart) {
    @Composable
    operator fun invoke() {
        // If the subject has no sacral part, the text is skipped.
        typePart(subject, "sacral")?.let { Markup(it) }
        val activeGates = chart.definition.activeGates
        // Keeps SACRAL_GATES order, not activation order.
        val rows = SACRAL_GATES.filter { (g, _) -> g in activeGates }
        // With no active sacral gate, a single "none" card stands for a fully open center.
        if (rows.isEmpty()) SacralGate("none", "Открыт полностью")
        else for ((g, name) in rows) SacralGate(g.toString(), name, chart.activations.filter { it.gate == g }.map { it.side }.toSet())
    }
}
