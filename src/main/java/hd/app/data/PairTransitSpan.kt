package hd.app.data

import hd.engine.Center
import hd.engine.ChannelDef
import java.time.Instant

/**
 * Two spans count as the same stage through same, which ignores times, centers, counts and
 * bridges. until copies everything except end.
 */
class PairTransitSpan(
    val start: Instant,
    val end: Instant,
    val channels: List<ChannelDef>,
    val centers: Set<Center>,
    val defined: Int,
    val motor: Boolean,
    val bridged: Int,
    val bridgeChannels: Set<String>,
    val shifts: List<PairShift>,
) {
    /** What makes two spans the same stage: the channels, and each shift's
     *  key with its after kind and owner. */
    internal val same get() = channels to shifts.map { "${it.key}:${it.after.kind}:${it.after.owner}" }

    /** The same stage with its end pushed to [end]. */
    internal fun until(end: Instant) =
        PairTransitSpan(start, end, channels, centers, defined, motor, bridged, bridgeChannels, shifts)
}
