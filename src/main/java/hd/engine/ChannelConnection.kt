package hd.engine

/**
 * Как канал соединён: вид связи, владелец и ворота каждой из сторон.
 */
data class ChannelConnection(
    val channel: ChannelDef,
    val kind: ConnectionKind,
    val owner: Who?,
    /** Ворота канала со стороны первого. */
    val firstGates: Set<Int>,
    val secondGates: Set<Int>,
) {
    /**
     * Any Who other than FIRST gets secondGates.
     */
    fun gatesOf(who: Who): Set<Int> = if (who == Who.FIRST) firstGates else secondGates
}
