/*
 * Finds the gates active in a dream chart but absent from the waking chart's definition, leaving
 * out DREAM_HANGING_GATES, and turns each into a Point tagged with the cases that make it
 * sensitive. The cases are plain strings. The "channel" tag also drives Point.channel, which
 * orders the result first, then lunar points come ahead, then position in the flattened
 * DREAM_AREA_GATES.
 */
package hd.app.data

import hd.engine.Activation
import hd.engine.Authority
import hd.engine.Center
import hd.engine.Chart
import hd.engine.DreamChart
import hd.engine.DREAM_AREA_GATES
import hd.engine.DREAM_CHANNELS
import hd.engine.DREAM_HANGING_GATES
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Side

/**
 * Les points sensibles du rêve : les portes actives du rêve que la carte éveillée n'a pas,
 * hors portes pendantes, avec les cas qui les rendent sensibles.
 */
object WeakPoints {
    fun of(waking: Chart, dream: DreamChart): List<Point> {
        val mine = waking.definition.activeGates
        val theirs = dream.definition
        // indexOf gives -1 for a gate missing from this list, so such a gate sorts ahead of the
        // listed ones within its group.
        val areaGates = DREAM_AREA_GATES.values.flatten()
        val holes = theirs.activeGates
            .filter { it !in mine && it !in DREAM_HANGING_GATES }
            .map { gate ->
            val center = GATE_CENTER[gate - 1]
            // `first` throws NoSuchElementException if the gate belongs to no DREAM_CHANNELS
            // entry. When a gate sits in several channels, only the first listed one supplies the
            // partner gate.
            val channel = DREAM_CHANNELS.first { gate == it.a || gate == it.b }
            val other = if (channel.a == gate) channel.b else channel.a
            val cases = buildList {
                if (theirs.definedChannels.any { gate == it.a || gate == it.b }) add("channel")
                // "pair" means the waking chart already holds the other end of that channel.
                if (other in mine) add("pair")
                if (gate in SPLEEN_GATES && waking.authority == Authority.EMOTIONAL) add("spleen")
                if (gate in SACRAL_GATES && waking.type in NON_SACRAL) add("sacral")
                if (gate in THROAT_GATES && Center.THROAT !in waking.definition.definedCenters) add("throat")
            }
            Point(
                gate = gate,
                acts = theirs.activations.filter { it.gate == gate },
                centerDefined = center in waking.definition.definedCenters,
                cases = cases,
            )
        }
        // Ordre : d'abord les portes à canal défini, puis les lunaires (sans activation
        // personnalité), puis l'ordre de DREAM_AREA_GATES.
        return holes.sortedWith(
            compareBy({ !it.channel }, { !it.lunar }, { areaGates.indexOf(it.gate) }),
        )
    }

    class Point(val gate: Int, val acts: List<Activation>, val centerDefined: Boolean, val cases: List<String>) {
        val channel get() = "channel" in cases
        val lunar get() = acts.none { it.side == Side.PERSONALITY }
    }

    private val SPLEEN_GATES = setOf(57, 50, 28)
    private val SACRAL_GATES = setOf(5, 27, 42)
    private val THROAT_GATES = setOf(20, 8)
    private val NON_SACRAL = setOf(HdType.MANIFESTOR, HdType.PROJECTOR, HdType.REFLECTOR)
}
