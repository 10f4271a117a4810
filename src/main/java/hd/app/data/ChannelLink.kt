/*
 * One channel link: kind, optional gate and side, holder planet, change.
 */
package hd.app.data

import hd.engine.Planet

data class ChannelLink(
    val kind: LinkKind,
    val gate: Int?,
    val side: GateSide?,
    val holder: Planet,
    val change: String?,
)
