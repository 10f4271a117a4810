package hd.app.data

import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.HdType

/**
 * Ce que le rêve fait au réseau : channels, centres, pont, type et lignes touchées.
 */
class VisitEffects(
    val channels: List<ChannelDef>,
    val centers: Set<Center>,
    val bridged: Boolean,
    val type: HdType?,
    val fixes: List<LineFix>,
) {
    /**
     * Centers, bridge and type alone never make this non-empty.
     */
    val isEmpty: Boolean get() = channels.isEmpty() && fixes.isEmpty()
}
