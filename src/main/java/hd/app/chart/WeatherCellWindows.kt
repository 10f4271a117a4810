package hd.app.chart

import hd.app.data.MindReading
import hd.app.data.SkyColor
import hd.app.data.SkyWindow
import java.time.Instant

/** Окно на момент [at] и следующее за ним окно цвета клетки. */
suspend fun weatherCellWindows(
    at: Instant,
    c: MindReading,
): Pair<SkyWindow, SkyWindow> {
    val window = SkyColor.window(at)
    // Second is the next window of the cell's color after the current one.
    return window to SkyColor.nextOf(c.position.color, window)
}
