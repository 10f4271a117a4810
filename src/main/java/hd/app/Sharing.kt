/*
 * Declares a sharing contract with one method per view kind, plus image for arbitrary composable
 * content, each returning a String. SharedChart renders a single chart with the panel for a given
 * ChartMap opened.
 */
package hd.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hd.app.chart.ChartLayout
import hd.app.data.ChartView
import hd.app.data.CompositeView
import hd.app.data.DreamView
import hd.app.data.PentaView

interface Sharing {
    fun chart(view: ChartView, title: String, subtitle: String, map: ChartMap = ChartMap.BODY): String
    fun composite(view: CompositeView, title: String, subtitle: String, showSummary: Boolean = true): String
    fun dream(view: DreamView, title: String, subtitle: String): String
    fun penta(view: PentaView, names: List<String>, title: String, subtitle: String): String
    fun image(name: String, message: String, content: @Composable () -> Unit): String
}

/** Lays out [view] with the panel matching the shared [map] opened. */
@Composable
fun SharedChart(view: ChartView, map: ChartMap) {
    // Each mode flag is true only when map equals its value, so at most one flag is set. BODY, the
    // default map in chart, matches no flag and leaves all four false.
    ChartLayout(
        view, Modifier.padding(top = 12.dp),
        orientationMode = map == ChartMap.ORIENTATION,
        wheelMode = map == ChartMap.WHEEL,
        groupMode = map == ChartMap.GROUP, crowdMode = map == ChartMap.CROWD,
    )
}
