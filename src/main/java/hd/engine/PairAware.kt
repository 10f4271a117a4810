package hd.engine

/**
 * Разбор электромагнитных связей пары по сторонам активаций.
 */
object PairAware {

    /** На каких сторонах звучит гейт человека. */
    fun sidesOf(composite: Composite, who: Who, gate: Int): Set<Side> =
        (if (who == Who.FIRST) composite.first else composite.second).activations
            .filter { it.gate == gate }.map { it.side }.toSet()

    /** Какие гейты канала звучат на стороне личности: «none», номер единственного гейта или «both». */
    fun em(c: ChannelConnection, composite: Composite): String {
        // A gate counts when its owner has it on the personality side. A gate that qualifies for
        // both people is listed twice, which already gives "both".
        val links = listOf(Who.FIRST, Who.SECOND).flatMap { who ->
            c.gatesOf(who).filter { Side.PERSONALITY in sidesOf(composite, who, it) }
        }
        return when (links.size) {
            0 -> "none"
            1 -> links.first().toString()
            else -> "both"
        }
    }

    /** Тройка (both, none, остальные) по электромагнитным связям. */
    fun counts(composite: Composite): Triple<Int, Int, Int> {
        // Throws if byKind lacks ELECTROMAGNETIC. The third value is channels with a single link:
        // 5 channels with 2 "both" and 1 "none" give (2, 1, 2).
        val levels = composite.byKind.getValue(ConnectionKind.ELECTROMAGNETIC).map { em(it, composite) }
        val both = levels.count { it == "both" }
        val none = levels.count { it == "none" }
        return Triple(both, none, levels.size - both - none)
    }
}
