package hd.engine

/** Пары узлов из уже рассчитанных активаций. */
object Nodes {

    /** Все пары по порядку основных и соединительных узлов. */
    fun pairs(activations: List<Activation>): List<NodePair> =
        NodePairKind.entries.map { kind ->
            NodePair(
                kind = kind,
                design = findActivation(kind, activations, Side.DESIGN),
                personality = findActivation(kind, activations, Side.PERSONALITY),
            )
        }

    /**
     * Находит активацию для данной пары узлов на стороне.
     */
    private fun findActivation(kind: NodePairKind, list: List<Activation>, side: Side): Activation {
        // Throws if the list has no activation of this node on this side, and with duplicates the
        // first match wins. Since main and connecting build both pairs, either one throws when any
        // node is missing.
        val planet = kind.planets.getValue(side)
        return list.firstOrNull { it.planet == planet && it.side == side }
            ?: error("нет активации $planet на стороне $side")
    }

    /** Пара основных узлов. */
    fun main(activations: List<Activation>): NodePair =
        pairs(activations).first { it.kind == NodePairKind.MAIN }

    /** Пара соединительных узлов. */
    fun connecting(activations: List<Activation>): NodePair =
        pairs(activations).first { it.kind == NodePairKind.CONNECTING }
}
