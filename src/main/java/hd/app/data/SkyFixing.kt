package hd.app.data

import hd.engine.FixingKind
import hd.engine.Planet
import java.time.Instant

/**
 * A fixing: a [planet] held in one [line] of a [gate] from [start] to [end].
 */
internal class SkyFixing(
    val gate: Int,
    val line: Int,
    val kind: FixingKind,
    val planet: Planet,
    val start: Instant,
    val end: Instant,
)
