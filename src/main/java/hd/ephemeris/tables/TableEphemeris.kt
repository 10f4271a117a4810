/*
 * Loads a binary table of Chebyshev coefficients and a ΔT grid into memory, then answers longitude
 * and speed queries for the bodies it holds. The companion reads the whole stream, checks the
 * magic and version, builds one Body per directory entry plus the ΔT grid, and passes them to the
 * private constructor. Public UT calls shift the date to TT with deltaT, then evaluate finds the
 * body's segment and sums its series by the Clenshaw recurrence. Earth and the south node are not
 * stored; they are the Sun and the north node turned by 180°.
 */
package hd.ephemeris.tables

import hd.engine.Ephemeris
import hd.engine.Longitudes
import hd.engine.Planet
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.pow

/**
 * Эфемериды по таблицам Чебышёва из двоичного файла формата v2.
 *
 * Долготы тел хранятся отрезками полиномов Чебышёва в секундах дуги;
 * шкала времени TT переводится в UT по сетке ΔT из того же файла.
 */
class TableEphemeris private constructor(
    private val gridJd0: Double,
    private val jdStart: Double,
    private val jdEnd: Double,
    private val bodies: Array<Body?>,
    private val deltaT: DeltaTGrid,
) : Ephemeris, AutoCloseable {

    /**
     * One body's series: nseg segments of ncoef integer coefficients each, stored segment by
     * segment in coef. firstSeg is the grid segment number, counted from gridJd0 in steps of
     * segDays, of the first stored segment.
     */
    private class Body(
        val ncoef: Int,
        val nseg: Int,
        val firstSeg: Int,
        val segDays: Double,
        val scale: DoubleArray,
        val coef: IntArray,
    )

    /**
     * ΔT samples in milliseconds at jd0 + i·stepDays; deltaT needs at least two samples, because
     * with fewer the clamp range is empty and coerceIn throws.
     */
    private class DeltaTGrid(val jd0: Double, val stepDays: Double, val ms: IntArray)

    /**
     * Earth and the south node are always listed because they are derived from the Sun and the
     * north node, which parse requires.
     */
    override val available: Set<Planet> =
        Planet.entries.filter { bodies[it.ordinal] != null }.toSet() + setOf(Planet.EARTH, Planet.SOUTH_NODE)

    val coverageTt: ClosedFloatingPointRange<Double> = jdStart..jdEnd

    /** Покрытие в UT — с небольшим запасом по краям. */
    override val coverageUt: ClosedFloatingPointRange<Double> =
        (jdStart - deltaT(jdStart) / SECONDS_PER_DAY + MARGIN_DAYS)..
            (jdEnd - deltaT(jdEnd) / SECONDS_PER_DAY - MARGIN_DAYS)

    /** ΔT (секунды) по равномерной сетке с линейной интерполяцией. */
    fun deltaT(jdUt: Double): Double {
        val x = (jdUt - deltaT.jd0) / deltaT.stepDays
        // Dates outside the grid take the end samples: before jd0, i and f are 0, giving ms[0];
        // past the end, i is the second-to-last index and f is 1, giving the last value. Example
        // with stepDays 10 and jdUt = jd0 + 25: x = 2.5, i = 2, f = 0.5, halfway between ms[2] and
        // ms[3].
        val i = floor(x).toInt().coerceIn(0, deltaT.ms.size - 2)
        val f = (x - i).coerceIn(0.0, 1.0)
        val lo = deltaT.ms[i] / 1000.0
        val hi = deltaT.ms[i + 1] / 1000.0
        return lo + (hi - lo) * f
    }

    fun toTt(jdUt: Double): Double = jdUt + deltaT(jdUt) / SECONDS_PER_DAY

    fun longitudeTt(jdTt: Double, planet: Planet): Double = when (planet) {
        Planet.EARTH -> normalize(longitudeTt(jdTt, Planet.SUN) + 180.0)
        Planet.SOUTH_NODE -> normalize(longitudeTt(jdTt, Planet.NORTH_NODE) + 180.0)
        else -> evaluate(body(planet), jdTt, derivative = false)
    }

    fun speedTt(jdTt: Double, planet: Planet): Double = when (planet) {
        // The 180° offset is constant, so these two have exactly the speed of the body they are
        // derived from.
        Planet.EARTH -> speedTt(jdTt, Planet.SUN)
        Planet.SOUTH_NODE -> speedTt(jdTt, Planet.NORTH_NODE)
        else -> evaluate(body(planet), jdTt, derivative = true)
    }

    fun speed(jdUt: Double, planet: Planet): Double = speedTt(toTt(jdUt), planet)

    override fun sunLongitude(jdUt: Double): Double = longitudeTt(toTt(jdUt), Planet.SUN)

    override fun moonLongitude(jdUt: Double): Double = longitudeTt(toTt(jdUt), Planet.MOON)

    override fun planetLongitude(jdUt: Double, planet: Planet): Double? =
        if (planet in available) longitudeTt(toTt(jdUt), planet) else null

    /**
     * Fills the map in table-id order and keeps that order; only stored bodies are included, so
     * Earth and the south node are absent here.
     */
    override fun longitudes(jdUt: Double): Longitudes {
        val jdTt = toTt(jdUt)
        val map = LinkedHashMap<Planet, Double>(16)
        for (p in PLANET_BY_ID) {
            val b = bodies[p.ordinal] ?: continue
            map[p] = evaluate(b, jdTt, false)
        }
        return Longitudes(map)
    }

    private fun body(planet: Planet): Body =
        bodies[planet.ordinal] ?: throw IllegalArgumentException("в таблице нет тела $planet")

    /**
     * Долгота (или скорость) тела [body] в момент [jdTt] (TT).
     *
     * Тело лежит отрезками Чебышёва в секундах дуги; каждый коэффициент делится
     * на свою степень десяти [Body.scale]. Дата сверяется с общим покрытием таблицы.
     */
    private fun evaluate(b: Body, jdTt: Double, derivative: Boolean): Double {
        // The check uses the table-wide TT range, not each body's own segments; inside it the
        // segment index is still clamped below.
        if (jdTt < jdStart || jdTt > jdEnd) {
            throw IllegalArgumentException(
                "дата вне таблиц эфемерид: JD $jdTt, покрытие $jdStart–$jdEnd (TT)"
            )
        }
        val dt = jdTt - gridJd0
        // Example with segDays 32 and dt 100: seg = 3, and x = (100 − 96)·2/32 − 1 = −0.75,
        // mapping the segment's span onto [−1, 1].
        val seg = floor(dt / b.segDays).toInt()
        val s = (seg - b.firstSeg).coerceIn(0, b.nseg - 1)
        val x = (dt - seg * b.segDays) * 2.0 / b.segDays - 1.0
        val base = s * b.ncoef

        // Два полинома разом: значение и — для скорости — производную.
        // Схема Кленшоу.
        var b1 = 0.0
        var b2 = 0.0
        var d1 = 0.0
        var d2 = 0.0
        // Runs from the highest coefficient down to 1; coefficient 0 is added once at the end with
        // full weight. The derivative recurrence is fed by 2·b1 from the value recurrence.
        for (k in b.ncoef - 1 downTo 1) {
            val v = b.coef[base + k] / b.scale[k]
            val b0 = 2.0 * x * b1 - b2 + v
            if (derivative) {
                val d0 = 2.0 * x * d1 - d2 + 2.0 * b1
                d2 = d1
                d1 = d0
            }
            b2 = b1
            b1 = b0
        }
        return if (derivative) {
            val sec = x * d1 - d2 + b1          // производная по x в секундах дуги
            sec / 3600.0 * 2.0 / b.segDays      // секунды → градусы, по x → за сутки
        } else {
            // Coefficients are arcseconds, so dividing by 3600 gives degrees before wrapping into
            // [0, 360).
            normalize((x * b1 - b2 + b.coef[base] / b.scale[0]) / 3600.0)
        }
    }

    private fun normalize(deg: Double): Double {
        val a = deg % 360.0
        return if (a < 0.0) a + 360.0 else a
    }

    /**
     * Nothing to release, because parse copies everything into arrays and the loaders close their
     * own streams.
     */
    override fun close() {}

    companion object {
        const val RESOURCE = "/ephemeris.bin"

        private const val SECONDS_PER_DAY = 86400.0
        private const val MARGIN_DAYS = 1e-6
        private const val HEADER_SIZE = 60
        private const val ENTRY_SIZE = 88
        private const val MAX_COEF = 64
        private const val VERSION = 2
        private val MAGIC = "HDEPHEM1".toByteArray(Charsets.US_ASCII)

        /** Тело по его идентификатору в таблице. */
        private val PLANET_BY_ID: Array<Planet> = arrayOf(
            Planet.SUN, Planet.MOON, Planet.NORTH_NODE, Planet.MERCURY, Planet.VENUS,
            Planet.MARS, Planet.JUPITER, Planet.SATURN, Planet.URANUS,
            Planet.NEPTUNE, Planet.PLUTO, Planet.CHIRON,
        )

        /** Таблица, лежащая в ресурсах. */
        fun fromResource(): TableEphemeris {
            val stream = TableEphemeris::class.java.getResourceAsStream(RESOURCE)
                ?: error("в сборке нет таблицы эфемерид $RESOURCE")
            return stream.use { load(it) }
        }

        /** Таблица из файла на диске. */
        @Throws(FileNotFoundException::class)
        fun fromFile(path: String): TableEphemeris = FileInputStream(File(path)).use { load(it) }

        fun load(stream: InputStream): TableEphemeris = parse(stream.readBytes())

        private fun parse(bytes: ByteArray): TableEphemeris {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.size >= HEADER_SIZE && bytes.copyOfRange(0, 8).contentEquals(MAGIC)) {
                "это не таблица эфемерид"
            }
            val version = buf.getShort(8).toInt() and 0xFFFF
            require(version == VERSION) { "таблица эфемерид версии $version, ожидалась $VERSION" }

            val n = buf.getShort(10).toInt() and 0xFFFF
            val jd0 = buf.getDouble(12)
            val jdStart = buf.getDouble(20)
            val jdEnd = buf.getDouble(28)
            val deltaTOff = buf.getInt(36)
            val deltaTCount = buf.getInt(40)
            val deltaTJd0 = buf.getDouble(44)
            val deltaTStep = buf.getDouble(52)

            val bodies = arrayOfNulls<Body>(Planet.entries.size)
            for (i in 0 until n) {
                // Directory entries follow the 60-byte header, 88 bytes each; within an entry, the
                // scale exponents start at byte 24, one unsigned byte per coefficient.
                val o = HEADER_SIZE + i * ENTRY_SIZE
                val id = buf.get(o).toInt() and 0xFF
                val ncoef = buf.get(o + 1).toInt() and 0xFF
                val nseg = buf.getInt(o + 4)
                val coefOff = buf.getInt(o + 8)
                val firstSeg = buf.getInt(o + 12)
                val segDays = buf.getDouble(o + 16)
                val scale = DoubleArray(ncoef) { c ->
                    10.0.pow((buf.get(o + 24 + c).toInt() and 0xFF).toDouble())
                }
                val coef = IntArray(nseg * ncoef)
                buf.position(coefOff) // коэффициенты лежат по смещению из оглавления
                // The int view starts at the current position and keeps the little-endian order,
                // reading exactly nseg·ncoef values.
                buf.asIntBuffer().get(coef)
                // An id beyond the twelve known bodies throws; a repeated id overwrites the
                // earlier entry.
                val planet = PLANET_BY_ID.getOrNull(id) ?: error("в таблице неизвестное тело $id")
                bodies[planet.ordinal] = Body(ncoef, nseg, firstSeg, segDays, scale, coef)
            }
            // Earth and the south node are computed from these two bodies, so a table without
            // either is rejected.
            require(bodies[Planet.SUN.ordinal] != null && bodies[Planet.NORTH_NODE.ordinal] != null) {
                "в таблице нет Солнца или узла"
            }

            val ms = IntArray(deltaTCount)
            buf.position(deltaTOff)
            buf.asIntBuffer().get(ms)
            return TableEphemeris(jd0, jdStart, jdEnd, bodies, DeltaTGrid(deltaTJd0, deltaTStep, ms))
        }
    }
}
