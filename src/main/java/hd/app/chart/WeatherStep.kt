package hd.app.chart

import androidx.compose.runtime.MutableState
import hd.app.data.SkyColor
import hd.app.data.SkyWindow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Step the weather cursor one window (backwards by looking 2s before its start); re-pin the calendar to its day. */
internal suspend fun stepDay(
    zone: ZoneId, dir: Int, w: SkyWindow,
    chosen: (Instant?) -> Unit, shown: (LocalDate) -> Unit,
    busy: (Boolean) -> Unit,
) {
    val nw = withContext(Dispatchers.Default) {
        // Backwards lands in the previous window by asking which window holds the instant just
        // before this one's start.
        if (dir > 0) SkyColor.next(w) else SkyColor.window(w.from.minusSeconds(2))
    }
    // The calendar follows the window's start day in zone, which may differ from the day it ends.
    chosen(nw.from); shown(nw.from.atZone(zone).toLocalDate())
    busy(false)
}
