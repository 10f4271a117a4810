package hd.app.data

import hd.engine.Awakening
import hd.engine.Chart
import hd.engine.ChartBuilder
import hd.engine.Composite
import hd.engine.Cycle
import hd.engine.CycleKind
import hd.engine.Cycles
import hd.engine.DreamChart
import hd.engine.DreamRaveBuilder
import hd.engine.Ingress
import hd.engine.Julian
import hd.engine.LineIngress
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Transits
import hd.engine.Wheel
import hd.ephemeris.tables.TableEphemeris
import java.time.Instant

/**
 * The app's API over [hd.ephemeris.tables.TableEphemeris]: one
 * lazily loaded process-wide instance; the calls that use the
 * ephemeris are synchronized.
 */
object Engine {
    /**
     * Loaded on first use. Kotlin's lazy is synchronized by default, so concurrent first calls,
     * including the unsynchronized computes(), load it once.
     */
    private val ephemeris: TableEphemeris by lazy { TableEphemeris.fromResource() }

    /** Whether the shipped table computes [planet]. */
    fun computes(planet: Planet): Boolean = planet in ephemeris.available

    /** The Sun's position at [instant]. */
    @Synchronized
    fun sun(instant: Instant): Position {
        // The !! throws NullPointerException when the table yields no Sun longitude for that date.
        return Wheel.positionOf(ephemeris.planetLongitude(Julian.of(instant), Planet.SUN)!!, Planet.SUN)
    }

    /**
     * Awakening also receives this as a function reference. Each chart it builds takes the lock on
     * its own, so the lock is not held across the whole awakening.
     */
    @Synchronized
    fun chart(instant: Instant): Chart = ChartBuilder.of(ephemeris, instant)

    @Synchronized
    fun dream(instant: Instant): DreamChart =
            DreamRaveBuilder.of(ephemeris, instant)

    /** The natal chart's occurrences of [kind] between [fromJd] and [toJd]. */
    @Synchronized
    fun cycles(natal: Chart, kind: CycleKind, fromJd: Double, toJd: Double): List<Cycle> =
            Cycles.occurrences(ephemeris, natal, kind, fromJd, toJd)

    /** Gate changes of [planets] between [fromJd] and [toJd]. */
    @Synchronized
    fun ingresses(fromJd: Double, toJd: Double, planets: Collection<Planet>): List<Ingress> =
            Transits.ingresses(ephemeris, fromJd, toJd, planets)

    /** The Moon's gate changes between [from] and [to]. */
    @Synchronized
    fun moonIngresses(from: Instant, to: Instant): List<Ingress> =
            Transits.ingresses(ephemeris, Julian.of(from), Julian.of(to), listOf(Planet.MOON))

    /** Gate changes of every available activating planet between [from] and [to]. */
    @Synchronized
    fun transitIngresses(from: Instant, to: Instant): List<Ingress> {
        // Planets missing from the shipped table are skipped rather than failing the call.
        val planets = ephemeris.available.filter { it.activates }
        return Transits.ingresses(ephemeris, Julian.of(from), Julian.of(to), planets)
    }

    /** Line changes of every available activating planet between [from] and [to]. */
    @Synchronized
    fun lineIngresses(from: Instant, to: Instant): List<LineIngress> {
        val planets = ephemeris.available.filter { it.activates }
        return Transits.lineIngresses(ephemeris, Julian.of(from), Julian.of(to), planets)
    }

    /** The same, restricted to [planets]. */
    @Synchronized
    fun lineIngresses(from: Instant, to: Instant, planets: Collection<Planet>): List<LineIngress> =
            Transits.lineIngresses(ephemeris, Julian.of(from), Julian.of(to), planets)

    /** Awakening from the natal chart's solar returns and the charts at those moments. */
    fun awakening(natal: Chart): Awakening.Result? =
            Awakening.of(natal, { from, to -> cycles(natal, CycleKind.SOLAR_RETURN, from, to) }, ::chart)

    /** The composite of both charts' definitions. */
    fun composite(first: Chart, second: Chart): Composite =
            Composite(first.definition, second.definition)
}
