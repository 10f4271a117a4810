/*
 * Builds a dream chart from personality and design longitudes. Each side becomes activations
 * sorted by planet order, with personality listed first. A DreamDefinition then filters these
 * activations and derives the type.
 */
package hd.engine

class DreamChart(
    personality: Longitudes,
    design: Longitudes,
    val birthJd: Double? = null,
    val designJd: Double? = null,
) {
    val positions: List<Activation> = buildList {
        addAll(toActivations(personality, Side.PERSONALITY))
        addAll(toActivations(design, Side.DESIGN))
    }

    val definition = DreamDefinition(positions)

    val activations get() = definition.activations
    val type get() = definition.type

    fun side(side: Side) = activations.filter { it.side == side }

    override fun toString() =
        "дримрейв: тип $type, каналов ${definition.definedChannels.size}, активаций ${activations.size}"

    private companion object {
        /**
         * Expands longitudes into planet–degree pairs and converts each degree into a wheel
         * position for that planet.
         */
        fun toActivations(l: Longitudes, side: Side): List<Activation> =
            l.expanded().map { (planet, degree) -> Activation(planet, side, Wheel.positionOf(degree, planet)) }.sortedBy { it.planet.ordinal }
    }
}
