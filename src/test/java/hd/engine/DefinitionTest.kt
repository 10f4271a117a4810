/*
 * Checks how a Definition built from gate activations derives type, authority, the states of
 * centres, gates and channels, trigger gates and areas. The def helper turns each gate number into
 * one activation at the start of that gate, and every test compares what Definition and Derived
 * report with hand-made expectations. The first test walks a table of gate sets, one per rule
 * branch. The others take one fixed chart and check each state, then show how adding one channel
 * merges areas.
 */
package hd.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DefinitionTest {

    /**
     * Each gate is placed at Wheel.gateStart, so its activation lands on line one of that gate.
     * The planet defaults to SUN; passing CHIRON shows which planets count towards definition.
     */
    private fun def(vararg gates: Int, planet: Planet = Planet.SUN) =
        Definition(gates.map { Activation(planet, Side.PERSONALITY, Wheel.positionOf(Wheel.gateStart(it))) })

    @Test
    fun typeAndAuthorityFollowDefinedCentres() {
        // gates → type, authority: one row per branch of the rules
        listOf(
            intArrayOf() to (HdType.REFLECTOR to Authority.LUNAR),
            intArrayOf(34, 20) to (HdType.MANIFESTING_GENERATOR to Authority.SACRAL), // sacral–throat
            intArrayOf(5, 15) to (HdType.GENERATOR to Authority.SACRAL),              // sacral–G
            intArrayOf(59, 6) to (HdType.GENERATOR to Authority.EMOTIONAL),           // plexus beats sacral
            intArrayOf(21, 45) to (HdType.MANIFESTOR to Authority.EGO),               // heart–throat
            intArrayOf(19, 49, 22, 12) to (HdType.MANIFESTOR to Authority.EMOTIONAL), // root–plexus–throat chain
            intArrayOf(19, 49, 1, 8) to (HdType.PROJECTOR to Authority.EMOTIONAL),    // motor not joined to throat
            intArrayOf(57, 20) to (HdType.PROJECTOR to Authority.SPLENIC),
            intArrayOf(1, 8) to (HdType.PROJECTOR to Authority.SELF),
            intArrayOf(17, 62) to (HdType.PROJECTOR to Authority.MENTAL),
        ).forEach { (gates, expected) ->
            val d = def(*gates)
            // The joined gates are the assertion message, so a failing row names its input, for
            // example "19, 49, 1, 8".
            assertEquals(gates.joinToString(), expected, Derived.type(d) to Derived.authority(d))
        }
        // Chiron does not activate: 34 + 20 through Chiron defines nothing
        assertEquals(HdType.REFLECTOR, Derived.type(def(34, 20, planet = Planet.CHIRON)))
    }

    @Test
    fun statesOfCentresGatesAndChannels() {
        // 34 and 20 close channel 20-34, while 16 and 1 stay single because their partners 48 and
        // 8 are not active.
        val d = def(34, 20, 16, 1)
        assertEquals(listOf("20-34"), d.definedChannels.map { it.key })
        assertEquals(setOf(Center.SACRAL, Center.THROAT), d.definedCenters)
        // G holds active gate 1 but no defined channel, so it counts as UNDEFINED. HEAD holds none
        // of the four gates and is COMPLETELY_OPEN.
        assertEquals(CenterState.UNDEFINED, d.stateOf(Center.G))          // holds gate 1
        assertEquals(CenterState.COMPLETELY_OPEN, d.stateOf(Center.HEAD))
        // The four gates show the four states: 34 is in the defined channel, 16 and 1 are active
        // but unpaired and come out HANGING and DORMANT, and inactive 2 is OPEN.
        assertEquals(
            listOf(GateState.IN_CHANNEL, GateState.HANGING, GateState.DORMANT, GateState.OPEN),
            listOf(34, 16, 1, 2).map(d::stateOf),
        )
        // Channel keys put the lower gate first, as in "20-34", so "1-8" and "2-14" can be looked
        // up directly.
        val byKey = CHANNELS.associateBy { it.key }
        assertEquals(
            listOf(ChannelState.DEFINED, ChannelState.ONE_GATE, ChannelState.OPEN),
            listOf("20-34", "1-8", "2-14").map { d.stateOf(byKey.getValue(it)) },
        )
        // Each missing gate that would close a channel with an active gate maps to those channels.
        // For example, 10 would join both 20 and 34, and 57 does the same.
        assertEquals(
            mapOf(8 to listOf("1-8"), 10 to listOf("10-20", "10-34"), 48 to listOf("16-48"), 57 to listOf("20-57", "34-57")),
            d.triggerGates.mapValues { (_, chs) -> chs.map { it.key } },
        )
        // Gate numbers outside the wheel's range are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { d.stateOf(0) }
    }

    @Test
    fun areasSplitAndMergeThroughChannels() {
        // G–throat, root–plexus, head–ajna: three separate areas
        val triple = def(1, 8, 19, 49, 61, 24)
        // splitCount is the number of separate areas: three unconnected channels give 3.
        assertEquals(3, triple.splitCount)
        assertEquals(
            setOf(setOf(Center.G, Center.THROAT), setOf(Center.ROOT, Center.SOLAR_PLEXUS), setOf(Center.HEAD, Center.AJNA)),
            triple.areas.toSet(),
        )
        // 43-23 joins ajna to throat: head, ajna, throat and G become one area
        val split = def(1, 8, 19, 49, 61, 24, 43, 23)
        // The joining channel merges two of the three areas, so the count drops to 2.
        assertEquals(2, split.splitCount)
        // connected follows channels through intermediate centres: HEAD reaches G through ajna and
        // throat, but ROOT stays within its own area.
        assertEquals(true, split.connected(Center.HEAD, Center.G))
        assertEquals(false, split.connected(Center.ROOT, Center.G))
    }
}
