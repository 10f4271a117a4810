/*
 * Finds gate and channel themes that solar-return transit charts form with a natal chart more
 * often than a random sample of charts from the same span of life would predict. themes() turns
 * one transit chart into a map from each theme to its link kind and carrying planets. compute()
 * counts themes over the sample to get an expected share, then tallies positions, links and
 * carriers over the returns and scores each theme with a binomial z-value. of() gathers the
 * returns and the sample, then hands them to compute().
 */
package hd.engine

import java.time.Instant
import kotlin.math.sqrt
import kotlin.math.roundToInt

/**
 * Темы (ворота и каналы), которые транзиты в солнечных возвратах повторяют
 * чаще, чем в случайной выборке карт за ту же жизнь.
 */
object Awakening {

    /** Одна тема — ворота или канал; у канала меньшие ворота идут первыми. */
    data class Theme(val a: Int, val b: Int?) {
        /**
         * A channel prints as "a-b" and a single gate prints as just "a".
         */
        override fun toString() = b?.let { "$a-$it" } ?: "$a"
    }

    class Repeat(
        val theme: Theme,
        /** Чаще всего встречавшаяся связь темы с натальной картой. */
        val link: Link,
        /** Юлианские дни тех возвратов Солнца, где тема стоит. */
        val lived: List<Double>,
        val expected: Double,
        val z: Double,
        /** Чаще всего несущие тему планета и сторона. */
        val carrier: Pair<Planet, Side>?,
    )

    /** Как тема связана с активными воротами натальной карты. */
    enum class Link(val code: String, val title: String) {
        PERSONAL("personal", "лично"),
        EDUCATION("education", "со стороны"),
        AROUND("around", "вокруг"),
        OWN("own", "в ваших воротах"),
    }

    class Result(
        val birthJd: Double,
        /** Юлианские дни возвратов Солнца. */
        val solars: List<Double>,
        val channels: List<Repeat>,
        val gates: List<Repeat>,
    ) {
        /**
         * Gives whole years since birth, rounded: jd = birthJd + 3652.425 gives 10.
         */
        fun age(jd: Double) = ((jd - birthJd) / YEAR).roundToInt()
        /** Тема с наибольшим z среди лучшего канала и лучших ворот. */
        val strongest get() = listOfNotNull(channels.firstOrNull(), gates.firstOrNull()).maxByOrNull { it.z }
    }

    /**
     * GATE_CENTER is indexed by gate minus one. distinct() drops the repeat when both gates of a
     * channel map to the same center.
     */
    fun centersOf(theme: Theme): List<Center> =
        listOfNotNull(GATE_CENTER[theme.a - 1], theme.b?.let { GATE_CENTER[it - 1] }).distinct()

    /**
     * Темы, которые транзитная карта [chart] (без Солнца и Земли) образует
     * вместе с активными воротами натальной карты [natal].
     */
    private fun themes(natal: Chart, chart: Chart): Map<Theme, Pair<Link, List<Pair<Planet, Side>>>> {
        val ownGates = natal.definition.activeGates
        // Sun and Earth are excluded, so themes come only from the other transiting planets.
        val pass = chart.activations.filter { it.planet != Planet.SUN && it.planet != Planet.EARTH }
        val present = pass.mapTo(HashSet()) { it.gate }
        // A partner gate counts if it is active in either the natal or the transit chart.
        val activated = ownGates + present

        val out = LinkedHashMap<Theme, Pair<Link, List<Pair<Planet, Side>>>>()
        val paired = HashSet<Int>()

        for (g in present.sorted()) for (p in GATE_PARTNERS[g - 1].sorted())
            // At least one gate must be transit-only, so a pair lying wholly in natal gates never
            // becomes a theme.
            if (p in activated && (g !in ownGates || p !in ownGates)) {
                val theme = Theme(minOf(g, p), maxOf(g, p))
                // Each channel is reached from both of its ends, so the second visit is skipped.
                if (theme in out) continue
                // Carriers are the transit activations on either gate, minus those on natal gates.
                val carrier = pass.filter { it.gate == g || it.gate == p }
                    .filter { it.gate !in ownGates }
                    .map { it.planet to it.side }
                // Marking both gates keeps them from reappearing below as single-gate themes.
                paired += g; paired += p
                out[theme] = (
                    when {
                    g !in ownGates && p !in ownGates -> Link.EDUCATION
                    else -> Link.PERSONAL
                    }
                ) to carrier
            }

        // Transit gates not used in any channel become single themes: OWN if natal, AROUND
        // otherwise.
        for (g in present.sorted()) if (g !in paired) {
            val theme = Theme(g, null)
            val link = if (g in ownGates) Link.OWN else Link.AROUND
            val carrier = pass.filter { it.gate == g }.map { it.planet to it.side }
            out[theme] = link to carrier
        }
        return out
    }

    fun compute(natal: Chart, solars: List<Cycle>, sample: List<Chart>): Result {
        val N = solars.size

        val atBirth = HashMap<Theme, Int>()
        // Because themes() returns unique keys, this counts how many sample charts contain each
        // theme.
        for (c in sample) for (theme in themes(natal, c).keys) atBirth[theme] = (atBirth[theme] ?: 0) + 1

        val links = LinkedHashMap<Theme, LinkedHashMap<Link, Int>>()
        val carriers = LinkedHashMap<Theme, LinkedHashMap<Pair<Planet, Side>, Int>>()
        val positions = LinkedHashMap<Theme, MutableList<Int>>()

        for ((returnIndex, cycle) in solars.withIndex()) {
            for ((theme, tag) in themes(natal, cycle.chart)) {
                positions.getOrPut(theme) { mutableListOf() } += returnIndex
                val l = links.getOrPut(theme) { LinkedHashMap() }
                l[tag.first] = (l[tag.first] ?: 0) + 1
                for (carrier in tag.second) {
                    val c = carriers.getOrPut(theme) { LinkedHashMap() }
                    c[carrier] = (c[carrier] ?: 0) + 1
                }
            }
        }

        val out = positions.map { (theme, pos) ->
            val n0 = atBirth[theme] ?: 0
            // This is N times the share of sample charts with the theme: N=84 and 50 of 500 gives
            // 8.4.
            val expected = N.toDouble() * n0 / sample.size
            val pRaw = expected / N
            // The clamp keeps the variance above zero. With n0=0, p=0.001 and v≈0.0839, so each
            // lived return adds about 3.45 to z.
            val p = pRaw.coerceIn(0.5 / sample.size, 0.99)
            val v = N.toDouble() * p * (1 - p)
            Repeat(
                theme,
                link = links[theme]!!.maxBy { it.value }.key,
                lived = pos.map { solars[it].jd },
                expected = expected,
                z = (pos.size - expected) / sqrt(v),
                carrier = carriers[theme]?.maxByOrNull { it.value }?.key,
            )
        }.sortedByDescending { it.z }

        // Without birthJd, birth falls back to one year before the first return.
        val birth = natal.birthJd ?: (solars.first().jd - YEAR)
        val horizon = solars.map { it.jd }
        // The list is already sorted by z, so take(MAX) keeps the top six above the threshold that
        // have at least three returns.
        val c = out.filter { it.theme.b != null && it.z >= CHANNEL_Z && it.lived.size >= 3 }.take(MAX)
        val g = out.filter { it.theme.b == null && it.z >= GATE_Z && it.lived.size >= 3 }.take(MAX)
        return Result(birthJd = birth, solars = horizon, channels = c, gates = g)
    }

    /**
     * То же, что [compute], но сам добывает солнечные возвраты (не больше
     * [URANUS_YEARS]) и случайную выборку карт между рождением и последним
     * возвратом.
     */
    fun of(
        natal: Chart,
        solarReturns: (from: Double, to: Double) -> List<Cycle>,
        chartAt: (Instant) -> Chart,
    ): Result? {
        val birth = natal.birthJd ?: return null
        // The search window starts 100 days after birth, so the birth moment itself is not
        // returned as a solar return.
        val solars = solarReturns(birth + 100.0, URANUS_YEARS * YEAR + birth + 100.0)
            .take(URANUS_YEARS)
        if (solars.isEmpty()) return null
        val horizon = solars.last().jd

        // The generator is seeded from the bit pattern of the birth Julian day.
        val rnd = JavaRandom(birth.toBits())
        val sample = buildList(SAMPLE) {
            // Each sample instant is birth plus a random fraction of the span up to the last
            // return.
            repeat(SAMPLE) { add(chartAt(Julian.toInstant(birth + rnd.nextDouble() * (horizon - birth)))) }
        }
        return compute(natal, solars, sample)
    }

    const val URANUS_YEARS = 84
    private const val SAMPLE = 500
    private const val MAX = 6
    private const val GATE_Z = 2.5
    private const val CHANNEL_Z = 2.0
    private const val YEAR = 365.2425
}
