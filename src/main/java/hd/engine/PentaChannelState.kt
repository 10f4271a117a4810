package hd.engine

/** How a quintupling channel stands: which of its two gates are held, and by whom. */
data class PentaChannelState(
    val channel: PentaChannel,
    val upper: PentaSlot,
    val lower: PentaSlot,
) {
    val isClosed: Boolean get() = upper.isHeld && lower.isHeld
    /**
     * Upper gate is listed first when both are unheld.
     */
    val missing: List<Int> get() = buildList {
        if (!upper.isHeld) add(channel.upper)
        if (!lower.isHeld) add(channel.lower)
    }
    /**
     * Shared only when closed and holders span two or more distinct members.
     */
    val isShared: Boolean
        get() = isClosed && (upper.holders.map { it.member } + lower.holders.map { it.member }).distinct().size > 1
}
