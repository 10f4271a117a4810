package hd.engine

/** Источник эфемерид для движка. */
interface Ephemeris {
    /** Долготы планет на момент [jdUt]. */
    fun longitudes(jdUt: Double): Longitudes

    /** Долгота Солнца на момент [jdUt]. */
    fun sunLongitude(jdUt: Double): Double

    /** Долгота Луны на момент [jdUt]. */
    fun moonLongitude(jdUt: Double): Double =
        longitudes(jdUt).byPlanet.getValue(Planet.MOON)

    /** Долгота [planet], или null, если её нет в расширенной выдаче. */
    fun planetLongitude(jdUt: Double, planet: Planet): Double? =
        longitudes(jdUt).expanded()[planet]

    /** Какие планеты вообще есть в выдаче. */
    val available: Set<Planet> get() = Planet.entries.toSet()

    /** Какая часть шкалы вообще несёт планеты (Юлианские дни, UT). */
    val coverageUt: ClosedFloatingPointRange<Double> get() =
        Double.NEGATIVE_INFINITY..Double.POSITIVE_INFINITY
}

/**
 * Сужает окно [fromJd, toJd] до покрытия эфемериды; null, если после сужения
 * окно пусто.
 */
fun Ephemeris.clampWindow(fromJd: Double, toJd: Double): Pair<Double, Double>? {
    // With the default infinite coverage, the window passes through unchanged.
    val from = maxOf(fromJd, coverageUt.start)
    val to = minOf(toJd, coverageUt.endInclusive)
    // The comparison is strict, so a window that shrinks to one point (from == to) gives null, as
    // does an inverted input.
    return if (to > from) from to to else null
}
