/*
 * Checks two bodygraph geometry helpers: the list of close channel pairs, and the splitting of a
 * channel's line into two halves.
 */
package hd.app.bodygraph

import androidx.compose.ui.geometry.Offset
import hd.engine.CHANNELS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeometryTest {

    @Test fun closePairsLeaveOutChannelsMeetingAtAGate() {
        val pairs = GeometryCheck.closePairs()
        val gates = CHANNELS.associate { it.key to setOf(it.a, it.b) }
        // A pair fails when any gate of channel a is also a gate of channel b, so channels that
        // meet at a gate must never be listed.
        assertTrue(pairs.none { gates.getValue(it.a).any(gates.getValue(it.b)::contains) })
        // The result must already come ordered longest first.
        assertEquals(pairs.sortedByDescending { it.length }, pairs)
    }

    @Test fun channelHalvesMeetInTheMiddleAndRunFromTheirGates() {
        // From (0,0) to (4,0) the midpoint is (2,0), and each half runs from its own end to that
        // midpoint.
        val (a, b) = halves(listOf(Offset(0f, 0f), Offset(4f, 0f)))
        assertEquals(listOf(Offset(0f, 0f), Offset(2f, 0f)), a)
        assertEquals(listOf(Offset(4f, 0f), Offset(2f, 0f)), b)
    }
}
