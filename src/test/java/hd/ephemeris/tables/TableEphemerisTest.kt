package hd.ephemeris.tables

import hd.engine.Chart
import hd.engine.ChartBuilder
import hd.engine.Planet
import hd.engine.Planet.*
import hd.engine.Side
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.Instant

/**
 * The shipped /ephemeris.bin through the chart builder. The expected values were computed once with the package
 * the table is made from (astronomy-engine 2.1.19, see stubs/ephemeris): geocentric apparent longitudes of date at
 * the given UT (the node: Meeus' mean node plus nutation), and the moment the Sun stood 88° before its birth longitude.
 */
class TableEphemerisTest {
    private val eph = TableEphemeris.fromResource()

    private fun lon(chart: Chart, planet: Planet, side: Side = Side.PERSONALITY) =
        chart.positionOf(planet, side)!!.position.longitude

    @Test
    fun chartsAgreeWithThePackage() {
        val a = ChartBuilder.of(eph, Instant.parse("1912-04-15T02:20:00Z"))
        mapOf(
            SUN to 24.7524475, MOON to 355.7810602, NORTH_NODE to 21.5453152, MERCURY to 25.4725264,
            VENUS to 3.0419333, MARS to 95.2506478, JUPITER to 255.1110295, SATURN to 49.7726275,
            URANUS to 303.2352967, NEPTUNE to 111.0424521, PLUTO to 87.1681147, CHIRON to 339.5523983,
        ).forEach { (planet, deg) -> assertEquals("$planet", deg, lon(a, planet), 1e-5) }
        val b = ChartBuilder.of(eph, Instant.parse("2026-10-26T12:00:00Z"))
        assertEquals(213.0856999, lon(b, SUN), 1e-5)
        assertEquals(37.4532069, lon(b, MOON), 1e-5)
    }

    @Test
    fun designDateIsWhereTheSunStood88DegreesEarlier() {
        val chart = ChartBuilder.of(eph, Instant.parse("2026-10-26T12:00:00Z"))
        assertEquals(2461249.62586063, chart.designJd!!, 1e-5)
        assertEquals(125.0856999, lon(chart, SUN, Side.DESIGN), 1e-5)
    }

    @Test
    fun momentOutsideCoverageThrows() {
        // The birth lies inside the table (from 1799-09-01 TT), its design date ~89 days earlier does not.
        assertThrows(IllegalArgumentException::class.java) {
            ChartBuilder.of(eph, Instant.parse("1799-10-15T00:00:00Z"))
        }
    }
}
