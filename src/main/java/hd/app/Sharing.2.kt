package hd.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import hd.app.chart.ChartLayout
import hd.app.data.ChartView

/** Lays out [view] with the panel matching the shared [map] opened. */
@Composable
fun SharedChart(view: ChartView, map: ChartMap) {
    // Each flag compares against the one shared map, so at most one of these four panels is
    // opened.
    ChartLayout(
        view, Modifier.padding(top = 12.dp),
        openOrientation = map == ChartMap.ORIENTATION,
        openWheel = map == ChartMap.WHEEL,
        openGroup = map == ChartMap.GROUP, openCrowd = map == ChartMap.CROWD,
    )
}
