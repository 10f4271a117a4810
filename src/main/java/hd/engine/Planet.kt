/*
 * Lists the planets, each with two flags. ACTIVATING collects the entries whose activates flag is
 * true, which here means every entry except CHIRON.
 */
package hd.engine

enum class Planet(
    val hasBase: Boolean,
    /** Входит ли планета в [ACTIVATING]. */
    val activates: Boolean = true,
) {
    SUN(true),
    EARTH(true),
    MOON(false),
    NORTH_NODE(true),
    SOUTH_NODE(true),
    MERCURY(false),
    VENUS(false),
    MARS(false),
    JUPITER(false),
    SATURN(false),
    URANUS(false),
    NEPTUNE(false),
    PLUTO(false),

    // Хирон — единственная не-активирующая планета.
    CHIRON(false, activates = false);

    val isDerived: Boolean get() = this == EARTH || this == SOUTH_NODE

    companion object {
        /**
         * Built once, in declaration order.
         */
        val ACTIVATING: List<Planet> = entries.filter { it.activates }
    }
}
