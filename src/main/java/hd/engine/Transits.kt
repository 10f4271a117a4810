package hd.engine

/** Поиск моментов, когда тела меняют ворота и линии в заданном промежутке JD. */
object Transits {

    /** Точность поиска смены юнита в днях (одна секунда). */
    private const val PRECISION_DAYS = 1.0 / 86_400.0

    /**
     * Верхняя оценка дневной скорости тела (град/день).
     * Луна — самая быстрая; узлы идут с той же оценкой, что и Юпитер.
     */
    private fun maxSpeedDegPerDay(planet: Planet): Double = when (planet) {
        Planet.SUN, Planet.EARTH -> 1.03
        Planet.MOON -> 15.4
        Planet.MERCURY -> 2.3
        Planet.VENUS -> 1.3
        Planet.MARS -> 0.8
        Planet.NORTH_NODE, Planet.SOUTH_NODE, Planet.JUPITER -> 0.25
        Planet.SATURN -> 0.14
        Planet.URANUS, Planet.CHIRON -> 0.07
        Planet.NEPTUNE, Planet.PLUTO -> 0.05
    }

    /** Шаг дискретизации: треть времени, за которое самое быстрое тело проходит 5.625°. */
    private fun stepDays(planets: Collection<Planet>): Double =
        Wheel.GATE_ARC / planets.maxOf { maxSpeedDegPerDay(it) } / 3.0

    /**
     * Все смены ворот в промежутке [fromJd; toJd]: каждая запись — тело, момент в JD,
     * прежние и новые ворота; список упорядочен по моменту.
     *
     * @param planets набор следимых тел; по умолчанию все доступные источнику
     * @throws IllegalArgumentException пустой/обратный промежуток или просьба о том,
     *   чего источник не считает
     */
    fun ingresses(
        ephemeris: Ephemeris,
        fromJd: Double,
        toJd: Double,
        planets: Collection<Planet> = ephemeris.available,
    ): List<Ingress> {
        // A zero-length or reversed window is rejected, not treated as empty.
        require(toJd > fromJd) { "пустой промежуток: $fromJd..$toJd" }
        // Duplicates in planets collapse here, so each body is reported once.
        val tracked = planets.toSet()
        val missing = tracked - ephemeris.available
        require(missing.isEmpty()) { "источник эфемерид не считает: $missing" }

        // If clampWindow gives null, the result is empty instead of an error.
        val (effectiveFrom, effectiveTo) = ephemeris.clampWindow(fromJd, toJd) ?: return emptyList()
        // Example: with the Moon tracked, 5.625 / 15.4 / 3 ≈ 0.122 days ≈ 2.9 h. At top speed a
        // body covers at most a third of 5.625° per step.
        val step = stepDays(tracked)

        val found = mutableListOf<Ingress>()
        var prevJd = effectiveFrom
        var prevGates = gatesAt(ephemeris, prevJd, tracked)
        var nextSample = effectiveFrom
        while (prevJd < effectiveTo) {
            nextSample += step
            // The last sample is clamped to effectiveTo, so the window end is always sampled.
            val sampleJd = minOf(nextSample, effectiveTo)
            val sampleGates = gatesAt(ephemeris, sampleJd, tracked)
            for ((planet, gate) in sampleGates) {
                // getValue cannot miss, since both maps are keyed by the same tracked set.
                val was = prevGates.getValue(planet)
                if (gate != was) {
                    // Only one crossing per body per step is recorded, bisected from the last
                    // known gate.
                    found += Ingress(planet, crossingJd(ephemeris, planet, prevJd, sampleJd, was), was, gate)
                }
            }
            if (sampleJd >= effectiveTo) break
            prevJd = sampleJd
            prevGates = sampleGates
        }
        // Crossings are appended per sample in body order, not by time, so they are sorted here.
        return found.sortedBy { it.jd }
    }

    /**
     * Все смены линии в промежутке: каждая запись — тело, момент в JD, новые ворота и линия;
     * список упорядочен по моменту.
     *
     * @throws IllegalArgumentException пустой/обратный промежуток или просьба о том,
     *   чего источник не считает
     */
    fun lineIngresses(
        ephemeris: Ephemeris,
        fromJd: Double,
        toJd: Double,
        planets: Collection<Planet> = ephemeris.available,
    ): List<LineIngress> {
        require(toJd > fromJd) { "пустой промежуток: $fromJd..$toJd" }
        val missing = planets.toSet() - ephemeris.available
        require(missing.isEmpty()) { "источник эфемерид не считает: $missing" }

        val (effectiveFrom, effectiveTo) = ephemeris.clampWindow(fromJd, toJd) ?: return emptyList()

        val found = mutableListOf<LineIngress>()
        for (planet in planets.toSet()) {
            // Same rule with a width of 0.9375 (5.625 / 6). For the Moon this is ≈ 0.0203 days ≈
            // 29 min.
            val step = Wheel.LINE_ARC / maxSpeedDegPerDay(planet) / 3.0
            var prevJd = effectiveFrom
            var prevCode = lineAt(ephemeris, prevJd, planet)
            var nextSample = effectiveFrom
            while (prevJd < effectiveTo) {
                nextSample += step
                val sampleJd = minOf(nextSample, effectiveTo)
                val sampleCode = lineAt(ephemeris, sampleJd, planet)
                if (sampleCode != prevCode) {
                    // бисекция границы линии — тот же предел точности, что и у ворот
                    var lo = prevJd
                    var hi = sampleJd
                    // Halving from a 0.12-day step down to one second takes about 14 probes.
                    while (hi - lo > PRECISION_DAYS) {
                        val mid = (lo + hi) / 2.0
                        if (lineAt(ephemeris, mid, planet) == prevCode) lo = mid else hi = mid
                    }
                    // The code is read again at hi, the first moment past the boundary, and may
                    // differ from sampleCode.
                    val at = lineAt(ephemeris, hi, planet)
                    found += LineIngress(planet, hi, at / 8, at % 8)
                }
                if (sampleJd >= effectiveTo) break
                prevJd = sampleJd
                prevCode = sampleCode
            }
        }
        // Results arrive body by body, so they are sorted by moment.
        return found.sortedBy { it.jd }
    }

    /** Код линии тела на момент JD: ворота·8 + линия. */
    private fun lineAt(ephemeris: Ephemeris, jd: Double, planet: Planet): Int {
        val longitude = checkNotNull(ephemeris.planetLongitude(jd, planet)) {
            "эфемериды не дали $planet на JD $jd"
        }
        val pos = Wheel.positionOf(longitude)
        return pos.gate * 8 + pos.line
    }

    /** Момент смены ворот тела [planet] между [lowJd], где были ворота [gateAtLow], и [highJd]. */
    private fun crossingJd(
        ephemeris: Ephemeris,
        planet: Planet,
        lowJd: Double,
        highJd: Double,
        gateAtLow: Int,
    ): Double = crossingJd(lowJd, highJd, gateAtLow) { gateAt(ephemeris, it, planet) }

    /**
     * Момент смены юнита между [loJd], где был [loUnit], и [hiJd], где юнит уже другой:
     * бисекция до [PRECISION_DAYS].
     */
    private inline fun crossingJd(
        loJd: Double,
        hiJd: Double,
        loUnit: Int,
        unitAt: (Double) -> Int,
    ): Double {
        var lo = loJd
        var hi = hiJd
        while (hi - lo > PRECISION_DAYS) {
            val mid = (lo + hi) / 2.0
            if (unitAt(mid) == loUnit) lo = mid else hi = mid
        }
        // hi is on the new side of the boundary, at most one second after it.
        return hi
    }

    /** Ворота каждого тела на момент [jd]. */
    private fun gatesAt(ephemeris: Ephemeris, jd: Double, planets: Set<Planet>): Map<Planet, Int> {
        // With one body, a single longitude is asked for instead of a full snapshot.
        if (planets.size == 1) {
            val only = planets.first()
            return mapOf(only to gateAt(ephemeris, jd, only))
        }
        val snapshot = ephemeris.longitudes(jd).expanded()
        return planets.associateWith { Wheel.positionOf(snapshot.getValue(it)).gate }
    }

    /** Ворота, в которых тело [planet] находится на момент [jd]. */
    private fun gateAt(ephemeris: Ephemeris, jd: Double, planet: Planet): Int {
        val longitude = checkNotNull(ephemeris.planetLongitude(jd, planet)) {
            "эфемериды не дали $planet на JD $jd"
        }
        return Wheel.positionOf(longitude).gate
    }
}
