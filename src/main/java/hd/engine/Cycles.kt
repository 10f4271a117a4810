package hd.engine

import kotlin.math.abs

/**
 * Поиск моментов циклов: когда тело [CycleKind.planet] встаёт под углом [CycleKind.angleDeg]
 * к своему натальному месту.
 *
 * Время перебирается шагом [stepDays], каждая смена знака уточняется бисекцией до [PRECISION_DAYS].
 */
object Cycles {

    /** На такой точности бисекция останавливается: одна секунда. */
    private const val PRECISION_DAYS = 1.1574074074074073e-05

    /** Шаг перебора времени в сутках для тела. */
    private fun stepDays(planet: Planet): Double = when (planet) {

        // A crossing is found only as a sign change between step ends. A step long enough to hold
        // two crossings, such as a retrograde loop, would miss both.
        Planet.SUN, Planet.EARTH -> 0.9
        Planet.MOON -> 4.0 / 60.0
        Planet.MERCURY -> 0.4
        Planet.VENUS -> 0.7
        Planet.MARS -> 1.2
        Planet.JUPITER, Planet.NORTH_NODE, Planet.SOUTH_NODE -> 4.0
        Planet.SATURN -> 7.0
        Planet.URANUS, Planet.CHIRON -> 14.0
        Planet.NEPTUNE, Planet.PLUTO -> 20.0
    }

    /**
     * Долгота, на которую тело должно встать: его натальная позиция плюс [CycleKind.angleDeg].
     */
    fun targetLongitude(natal: Chart, kind: CycleKind): Double {
        val natalPosition = checkNotNull(natal.positionOf(kind.planet, Side.PERSONALITY)) {
            "эфемериды не дали ${kind.planet}: для ${Names.of(kind)} нужны файлы эфемерид, " +
                    "аналитическая модель этого тела не знает"
        }
        return Wheel.normalize(natalPosition.position.longitude + kind.angleDeg)
    }

    /**
     * Все моменты между [fromJd] и [toJd] (в пределах, которые покрывает эфемерида), когда тело цикла
     * [CycleKind.planet] встаёт на нужную долготу.
     *
     * @throws IllegalArgumentException если источник эфемерид не считает [CycleKind.planet]
     * @throws IllegalStateException если в натальной карте нет положения тела или эфемериды не дали его долготу
     */
    fun occurrences(ephemeris: Ephemeris, natal: Chart, kind: CycleKind, fromJd: Double, toJd: Double): List<Cycle> {
        // This is checked before any longitude is read, so an unsupported body fails with
        // IllegalArgumentException.
        require(kind.planet in ephemeris.available) {
            "${kind.planet} не считается этим источником эфемерид"
        }
        val targetLongitude = targetLongitude(natal, kind)
        val stepDays = stepDays(kind.planet)
        // A null result means the requested span does not overlap the ephemeris range, so there is
        // nothing to search.
        val window = ephemeris.clampWindow(fromJd, toJd) ?: return emptyList()
        val (from, to) = window
        val result = ArrayList<Cycle>()
        var previousJd = from
        var previousDelta = delta(ephemeris, kind.planet, previousJd, targetLongitude)

        while (previousJd < to) {
            // The last step is shortened so that it ends exactly at `to`.
            val currentJd = minOf(previousJd + stepDays, to)
            val currentDelta = delta(ephemeris, kind.planet, currentJd, targetLongitude)
            val jd = when {

                // шаг пришёлся точно на линию, момент на месте, бисекцию не зовём
                previousDelta == 0.0 -> previousJd

                // знак сменился: уточняем момент бисекцией
                crosses(previousDelta, currentDelta) ->
                    bisect(ephemeris, kind.planet, previousJd, currentJd, targetLongitude)

                else -> null
            }
            // берём только моменты внутри окна [from, to)
            if (jd != null && jd >= from && jd < to) result += cycleAt(ephemeris, natal, kind, jd)
            if (currentJd >= to) break
            previousDelta = currentDelta; previousJd = currentJd
        }
        return result
    }

    /**
     * Ближайший из [occurrences] начиная с [fromJd]; ищем в окне из полутора примерных периодов плюс 60 суток.
     *
     * @return `null` если в окне цикла нет.
     */
    fun next(ephemeris: Ephemeris, natal: Chart, kind: CycleKind, fromJd: Double): Cycle? =
        occurrences(ephemeris, natal, kind, fromJd, fromJd + kind.approximateDays * 1.5 + 60.0).firstOrNull()

    /**
     * A sign flip also happens where delta wraps past ±180, with the body opposite the target.
     * Requiring the magnitudes to sum under 180 rejects that wrap: 179 then -179 sums to 358 and
     * is skipped, while 2 then -3 sums to 5 and is kept.
     */
    private fun crosses(previousDelta: Double, currentDelta: Double): Boolean =
        sign(previousDelta) != sign(currentDelta) && abs(previousDelta) + abs(currentDelta) < 180.0

    /** Насколько тело отстоит от [target], в границах ±180. */
    private fun delta(ephemeris: Ephemeris, planet: Planet, jd: Double, target: Double): Double {
        val longitude = checkNotNull(ephemeris.planetLongitude(jd, planet)) {
            "эфемериды не дали $planet на JD $jd"
        }
        val delta = Wheel.normalize(longitude - target)
        // This maps a normalized difference into the range -180 to 180, so 350 becomes -10.
        return if (delta > 180.0) delta - 360.0 else delta
    }

    /** Уточнение пересечения делением отрезка пополам до [PRECISION_DAYS]. */

    private fun bisect(ephemeris: Ephemeris, planet: Planet, lowJd: Double, highJd: Double, target: Double): Double {
        var low = lowJd; var high = highJd
        val lowSide = sign(delta(ephemeris, planet, low, target))

        // Each pass halves the span while low keeps the starting sign. A Moon step of 4/60 day
        // needs about 13 passes to get under one second, since 0.0667 / 1.157e-5 ≈ 5760 ≈ 2^12.5.
        while (high - low > PRECISION_DAYS) {
            val middle = (low + high) / 2
            if (sign(delta(ephemeris, planet, middle, target)) == lowSide) low = middle else high = middle
        }
        return (low + high) / 2
    }

    /** Цикл в момент [jd] с картой на этот момент. */
    private fun cycleAt(ephemeris: Ephemeris, natal: Chart, kind: CycleKind, jd: Double): Cycle =
        Cycle(kind, jd, natal, ChartBuilder.of(ephemeris, jd))

    /**
     * Zero counts as positive.
     */
    private fun sign(x: Double): Int = if (x < 0.0) -1 else 1
}
