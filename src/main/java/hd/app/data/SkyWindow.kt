package hd.app.data

import java.time.Instant

/** A sky window: a gate and line with a color, from [from] to [to]. */
class SkyWindow(val gate: Int, val line: Int, val color: Int, val from: Instant, val to: Instant)
