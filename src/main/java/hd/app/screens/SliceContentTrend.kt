package hd.app.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import hd.app.chart.LineTrend
import hd.app.data.GlobalStats
import hd.engine.Names

// Trend of the types over the shown slices, one line per type, labelled by the type's name.
@Composable
internal fun SliceTypesTrend(shown: List<Int>, c: List<Color>, tables: List<Pair<Int, GlobalStats>>) {
    // Lines follow the order typeOrder gives for c, each labelled by Names.of.
    LineTrend(shown, sliceSeries(tables, "types", typeOrder(c)) { Names.of(it) })
}
