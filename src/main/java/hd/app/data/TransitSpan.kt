package hd.app.data

import hd.engine.Authority
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.HdType
import java.time.Instant

/**
 * One stretch of time with a fixed set of transit channels; start and end are the window bounds or
 * ingress instants.
 */
class TransitSpan(
    val start: Instant, val end: Instant,
    /** Channels the transit defines beyond the natal ones */
    val channels: List<ChannelDef>,
    val ownGates: Set<String>,
    val centers: Set<Center>, val type: HdType, val authority: Authority,
    /** How many independent gaps of a split/quadruple the transit bridges (0 otherwise) */
    val bridged: Int = 0,
    /** Keys of the transit channels that bridge the natal gaps */
    val bridgeChannels: Set<String> = emptySet(),
    /** How each transit channel links to the natal chart, by channel key */
    val links: Map<String, ChannelLink> = emptyMap()
)
