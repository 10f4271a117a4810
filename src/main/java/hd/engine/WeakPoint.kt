package hd.engine

/**
 * Слабое место — ворота матрицы сна вместе с каналами, которые они
 * могли бы замкнуть, и сторонами, на которых они лежат.
 */
data class WeakPoint(
    /** Ворота в точке слабого места. */
    val gate: Int,
    /** Каналы, проходящие через эти ворота. */
    val channels: List<ChannelDef>,
    /** Стороны, на которых лежит слабое место. */
    val sides: Set<Side>,
) {
    /**
     * Construction throws IllegalArgumentException if any check fails. So every WeakPoint has at
     * least one channel, and therefore at least one partner.
     */
    init {
        require(gate in DREAM_GATES) { "слабое место вне матрицы сна: $gate" }
        require(channels.isNotEmpty()) { "слабое место без канала: $gate" }
        require(sides.isNotEmpty()) { "слабое место ни на одной стороне: $gate" }
    }

    /** Другие ворота каждого канала. Длина равна [channels], по одному на канал. */
    val partners: List<Int> = channels.map { c -> if (c.a == gate) c.b else c.a }

    /** Вид «ворота → ключи каналов через запятую». */
    override fun toString(): String = "$gate → ${channels.joinToString(", ") { it.key }}"
}
