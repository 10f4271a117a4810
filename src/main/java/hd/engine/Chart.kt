/*
 * Chart turns personality and design longitudes into one list of positions and keeps only the
 * activating bodies as activations. The definition is built from those activations when the chart
 * is constructed. Type and authority come from the definition, profile and cross from the two Sun
 * activations, and the other summaries from the activations; each of these is computed on first
 * access and then cached. The Sun and node getters and the per-side queries search the lists again
 * on every call.
 */
package hd.engine

/**
 * Чарт целиком: все активации, определение и производные от них.
 */
class Chart(
    personality: Longitudes,
    design: Longitudes,
    /** Юлианская дата рождения. */
    val birthJd: Double? = null,
    /** Юлианская дата дизайна. */
    val designJd: Double? = null,
) {
    /** Все позиции обеих сторон, включая неактивирующие. */
    val positions: List<Activation> = buildList {
        // Personality entries come before design entries, and each side is sorted by planet
        // ordinal, so positions are grouped by side and then by planet order.
        addAll(toActivations(personality, Side.PERSONALITY))
        addAll(toActivations(design, Side.DESIGN))
    }

    /** Только тела-активаторы. */
    val activations: List<Activation> = positions.filter { it.planet.activates }

    /**
     * The definition is computed eagerly, unlike the lazy values that follow.
     */
    val definition = Definition(activations)

    val type: HdType by lazy { Derived.type(definition) }

    val authority: Authority by lazy { Derived.authority(definition) }

    /**
     * Profile and cross read sunPersonality and sunDesign, so the first access fails if either Sun
     * activation is missing.
     */
    val profile: Profile by lazy { Derived.profile(sunPersonality, sunDesign) }

    val cross: Cross by lazy { Derived.cross(sunPersonality, sunDesign) }

    val variables: Variables by lazy { Derived.variables(activations) }

    val fixings: Fixings by lazy { Fixings(activations) }

    /** Распределение по всем активациям. */
    val distribution: Distribution by lazy { Statistics.of(activations) }

    /** Пары узлов чарта. */
    val nodePairs: List<NodePair> by lazy { Nodes.pairs(activations) }

    /** Найти позицию по планете и стороне. */
    fun positionOf(planet: Planet, side: Side): Activation? = positions.firstOrNull { it.planet == planet && it.side == side }

    /**
     * first throws NoSuchElementException when no activating body matches, while positionOf
     * returns null and also searches non-activating positions.
     */
    private fun activation(planet: Planet, side: Side): Activation =
        activations.first { it.planet == planet && it.side == side }

    val sunPersonality: Activation get() = activation(Planet.SUN, Side.PERSONALITY)

    val sunDesign: Activation get() = activation(Planet.SUN, Side.DESIGN)

    val nodePersonality: Activation get() = activation(Planet.NORTH_NODE, Side.PERSONALITY)

    val nodeDesign: Activation get() = activation(Planet.NORTH_NODE, Side.DESIGN)

    /**
     * Unlike the distribution property, this per-side result is not cached and is recomputed on
     * each call.
     */
    fun distribution(side: Side): Distribution = Statistics.of(activations, side)

    /** Соединяющая пара узлов. */
    val connectingNode: NodePair get() = nodePairs.first { it.kind == NodePairKind.CONNECTING }

    /** Тела-активаторы одной стороны. */
    fun side(side: Side): List<Activation> = activations.filter { it.side == side }

    /**
     * Building this string forces the type, authority, profile and cross values to be computed.
     */
    override fun toString(): String =
        "тип: $type, авторитет: $authority, профиль: $profile, " +
            "определение: ${definition.splitCount}, " +
            "крест: ${cross.angle} ${cross.gates.joinToString("-")}"

    private companion object {
        /** Активации из долгот, упорядоченные по планете. */
        fun toActivations(l: Longitudes, side: Side): List<Activation> = l.expanded()
            .map { (planet, lon) -> Activation(planet, side, Wheel.positionOf(lon, planet)) }
            .sortedBy { it.planet.ordinal }
    }
}
