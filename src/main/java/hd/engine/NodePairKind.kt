package hd.engine

/**
 * Вид пары узлов: основная или соединительная.
 */
enum class NodePairKind {

    MAIN,

    CONNECTING;

    /**
     * Какие узлы относятся к этой паре: узел одной стороны состоит в паре с узлом другой.
     */
    val planets: Map<Side, Planet>
        get() = when (this) {
            // The two kinds swap the nodes. MAIN takes the design south node and CONNECTING takes
            // the design north node.
            MAIN -> mapOf(
                Side.DESIGN to Planet.SOUTH_NODE,
                Side.PERSONALITY to Planet.NORTH_NODE,
            )
            CONNECTING -> mapOf(
                Side.DESIGN to Planet.NORTH_NODE,
                Side.PERSONALITY to Planet.SOUTH_NODE,
            )
        }
}
