package hd.app.data

import hd.engine.ChannelConnection

/** A channel whose connection changes from [before] to [after]. */
class PairShift(
    val before: ChannelConnection,
    val after: ChannelConnection,
) {
    /**
     * The key comes only from before; after's channel is never read.
     */
    val key: String get() = before.channel.key

    /** The before and after kinds, lowercase, joined by a dash. */
    val id: String get() = "${before.kind.name.lowercase()}-${after.kind.name.lowercase()}"
}
