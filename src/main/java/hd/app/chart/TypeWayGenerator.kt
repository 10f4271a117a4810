/*
 * Composable wrapper that passes the chart and channel callback straight to GeneratorYes.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.engine.Chart

class TypeWayGenerator(private val chart: Chart, private val onChannel: (String) -> Unit) {
    @Composable
    operator fun invoke() {
        GeneratorYes(chart, onChannel)
    }
}
