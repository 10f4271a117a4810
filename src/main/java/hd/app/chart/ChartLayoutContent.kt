/*
 * Computes the body graph's size from the available width and the design-side row count. It then
 * draws the design column, the body graph and the personality column in one fixed-height row. Taps
 * from all three parts go to the single onGate callback.
 */
package hd.app.chart

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import hd.app.bodygraph.Bodygraph
import hd.app.bodygraph.GraphData
import hd.app.data.ChartView
import hd.app.data.CrowdGraph
import hd.app.data.GroupGraph
import hd.app.data.PlanetRow
import hd.app.theme.Sizes
import hd.engine.Planet
import hd.engine.Side

/**
 * Содержимое BoxWithConstraints в ChartLayout: колонки планет дизайна и
 * личности по бокам, бодиграф между ними. Высота ряда задаётся числом
 * строк планет дизайна (плюс Хирон, если он показан).
 */
internal class ChartLayoutContent(
    private val view: ChartView, private val showChiron: Boolean, private val onGate: (Int, Int?, Planet?, Side?) -> Unit, private val group: Boolean
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Two side columns of Sizes.column each are subtracted, so a 400dp box with 80dp columns
        // leaves 240dp for the graph.
        val bodyWidth: Dp = scope.maxWidth - Sizes.column * 2
        // Only design rows set the height, so the personality column gets the same row whatever
        // its own count. Chiron adds a row only when shown and present.
        val rowCount = view.rows(Side.DESIGN).size + if (showChiron && view.chiron(Side.DESIGN) != null) 1 else 0
        val bodyHeight: Dp = PLANET_ROW * rowCount
        // Subtracting the inset twice matches the vertical padding on the graph, so graph plus
        // padding fills bodyHeight exactly.
        val centreHeight = bodyHeight - GROUP_INSET * 2
        Row(Modifier.height(bodyHeight)) {
            SideColumn(view, Side.DESIGN, showChiron, { t: PlanetRow ->
                onGate(t.gate, t.line, t.planet, t.side)
            })
            // Dividing Dp by Dp yields a plain Float aspect ratio for the graph.
            val graph: GraphData = if (group) GroupGraph(view, bodyWidth / centreHeight) else CrowdGraph(view, bodyWidth / centreHeight)
            // Graph taps carry only the gate; line, planet and side are passed as null.
            Bodygraph(graph, Modifier.padding(vertical = GROUP_INSET).size(bodyWidth, centreHeight)) { t: Int ->
                onGate(t, null, null, null)
            }
            SideColumn(view, Side.PERSONALITY, showChiron, { t: PlanetRow ->
                onGate(t.gate, t.line, t.planet, t.side)
            })
        }
    }
}
