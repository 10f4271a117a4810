/*
 * Checks Wheel's two-way mapping between gates, lines and ecliptic longitude, the range checks on
 * gate and line numbers, and how longitudes outside one turn wrap.
 */
package hd.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class WheelTest {

    @Test
    fun gateStartsMapBackToLineOneOfTheirGate() {
        for (gate in 1..64) {
            // With withBase every gate start reads as line, colour, tone and base 1.
            val p = Wheel.positionOf(Wheel.gateStart(gate), withBase = true)
            assertEquals("$gate.1.1.1.1", p.toString())
            assertEquals("$gate.6", Wheel.positionOf(Wheel.lineStart(gate, 6)).let { "${it.gate}.${it.line}" })
        }
        // gate 41 opens the wheel at 2° Aquarius; 1 and 2 face each other
        assertEquals(302.0, Wheel.gateStart(41), 0.0)
        assertEquals(2, Wheel.oppositeGate(1))
        assertThrows(IllegalArgumentException::class.java) { Wheel.gateStart(0) }
        assertThrows(IllegalArgumentException::class.java) { Wheel.lineStart(1, 7) }
    }

    @Test
    fun longitudeGivesGateLineColorToneBase() {
        // 0° Aries lies 1.75° into gate 25 (which starts at 28°15' Pisces)
        assertEquals("25.2.6.2.2", Wheel.positionOf(0.0, Planet.SUN).toString())
        // The same longitude gives the Sun a base (see above) but the Moon none.
        assertNull(Wheel.positionOf(0.0, Planet.MOON).base)
        // negative and full-turn longitudes wrap into [0, 360)
        assertEquals(Wheel.positionOf(359.0).toString(), Wheel.positionOf(-1.0).toString())
        // 360° wraps exactly to 0.0, not to a value just under 360.
        assertEquals(0.0, Wheel.positionOf(360.0).longitude, 0.0)
    }
}
