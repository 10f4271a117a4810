package hd.app.chart

import androidx.compose.runtime.ProduceStateScope
import hd.app.data.SkyColor
import hd.app.data.SkyWindow
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Моменты смены линии и смены ворот, считая от начала окна. */
suspend fun ProduceStateScope<Pair<Instant, Instant>?>
    .fillEnds(window: SkyWindow) {
    value = withContext(Dispatchers.Default) {
        // Both are measured from the window start, not the current time, and computed off the main
        // thread.
        SkyColor.lineEnds(window.from) to SkyColor.gateEnds(window.from)
    }
}
