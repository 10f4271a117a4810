/*
 * Computes fear touches between the chart definition and the sky at the window's midpoint, and
 * publishes them as the produced state.
 */
package hd.app.chart

import androidx.compose.runtime.ProduceStateScope
import hd.app.data.FearTouch
import hd.app.data.FearTouches
import hd.app.data.SkyWindow
import hd.engine.Chart
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Касания страха для середины окна; считаются в фоне. */
suspend fun ProduceStateScope<List<FearTouch>?>
    .fillTouches(window: SkyWindow, chart: Chart) {
    // Midpoint example: a window from 10:00 to 12:00 gives 11:00.
    val mid = window.from.plus(Duration.between(window.from, window.to).dividedBy(2))
    // The calculation runs on the Default dispatcher.
    value = withContext(Dispatchers.Default) {
        FearTouches.of(
            chart.definition,
            FearTouches.sky(mid),
        )
    }
}
