package hd.engine

/**
 * Пара узлов: активации узлов на стороне дизайна и на стороне личности и вид пары, к которой они относятся.
 */
data class NodePair(
    /** К какой паре относится (основной/соединительный). */
    val kind: NodePairKind,
    /** Активация на стороне дизайна и на стороне личности. */
    val design: Activation,
    val personality: Activation,
) {
    /**
     * Construction fails unless design is on the design side and personality on the personality
     * side, each on the planet kind.planets gives for that side. A MAIN pair therefore always
     * holds the design south node and the personality north node.
     */
    init {
        require(design.side == Side.DESIGN) { "первое тело пары должно быть из дизайна" }
        require(personality.side == Side.PERSONALITY) { "второе — из личности" }
        require(design.planet == kind.planets.getValue(Side.DESIGN)) {
            "для пары $kind со стороны дизайна ожидалось ${kind.planets[Side.DESIGN]}"
        }
        require(personality.planet == kind.planets.getValue(Side.PERSONALITY)) {
            "для пары $kind со стороны личности ожидалось ${kind.planets[Side.PERSONALITY]}"
        }
    }

    /** (design.gate, personality.gate). */
    val gates: Pair<Int, Int> get() = design.gate to personality.gate

    /** Совпадают ли гейты узлов на обеих сторонах. */
    val sameGate: Boolean get() = design.gate == personality.gate

    /**
     * Канал из [CHANNELS], который образуют гейты узлов двух сторон в любом порядке, или null, если такого нет.
     */
    val channel: ChannelDef?
        get() = CHANNELS.firstOrNull {
            (it.a == design.gate && it.b == personality.gate) ||
                    (it.b == design.gate && it.a == personality.gate)
        }
}
