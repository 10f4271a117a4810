package hd.app.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import hd.engine.Chart

/**
 * The AWAKENING tab of the cycle screen.
 */
@Composable
internal fun ColumnScope.AwakeningTab(natal: Chart) {
    // The name is qualified so the call reaches the chart package's composable, not this
    // same-named function.
    hd.app.chart.AwakeningTab(natal)
}
