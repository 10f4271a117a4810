package hd.engine

/** A quintupling channel: upper gate, lower gate, and column. */
data class PentaChannel(val upper: Int, val lower: Int, val column: Int) {
    /**
     * Matches either gate order; throws if CHANNELS lacks this pair.
     */
    val def: ChannelDef get() = CHANNELS.first { setOf(it.a, it.b) == setOf(upper, lower) }
    val key: String get() = def.key
    val gates: List<Int> get() = listOf(upper, lower)
}
