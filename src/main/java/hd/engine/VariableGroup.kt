package hd.engine

/**
 * Группа переменных — одна полярная пара планет.
 */
enum class VariableGroup {
    /** Переменные на Солнце и Земле. */
    DEPENDENT,
    /** Переменные на Северном и Южном Узле. */
    INDEPENDENT;

    /** Полярная пара, образующая эту группу. */
    val planets: Pair<Planet, Planet> get() = when (this) {
        // The pair order is fixed: the Sun or the North Node always comes first.
        DEPENDENT -> Planet.SUN to Planet.EARTH
        INDEPENDENT -> Planet.NORTH_NODE to Planet.SOUTH_NODE
    }
}
