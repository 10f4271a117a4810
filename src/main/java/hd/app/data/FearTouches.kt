package hd.app.data

import hd.engine.Activation
import hd.engine.Definition
import hd.engine.GATE_CENTER
import hd.engine.Side
import java.time.Instant

/**
 * Касание наших центров страха чужим определением — [Definition] на [Definition].
 */
object FearTouches {

    /** Небо конкретного момента — только активации личности. */
    fun sky(at: Instant): Definition =
        Definition(Engine.chart(at).activations.filter { it.side == Side.PERSONALITY })

    /**
     * Для каждого центра страха: как активные ворота [other] касаются его у [mine].
     */
    fun of(mine: Definition, other: Definition): List<FearTouch> {
        val g = mine.activeGates
        val o = other.activeGates
        // The combined definition of both charts decides whether the center is defined in the
        // pair.
        val pair = Definition(mine.activations + other.activations)
        return FearCenter.entries.map { fc ->
            val center = fc.center
            // GATE_CENTER is indexed from zero, so gate 1 reads index 0.
            val gates = (1..64).filter { GATE_CENTER[it - 1] == center }
            when {
                // Наш центр определён: чужие ворота, которых у нас нет, — ABSENT, иначе STEADY.
                center !in mine.undefinedCenters -> {
                    val brought = gates.filter { it in o && it !in g }
                    FearTouch(fc, if (brought.isEmpty()) FearLink.STEADY else FearLink.ABSENT, emptyList(), emptyList(), brought)
                }
                // И в общей картине центр не определён.
                center !in pair.definedCenters -> FearTouch(fc, FearLink.QUIET, emptyList(), emptyList(), emptyList())
                else -> {
                    // Their gate that we lack, with a harmonic among ours.
                    val hit = gates.filter { it !in g && it in o && FalseSelf.harmonics(it).any { h -> h in g } }
                    // Our gate whose harmonic is among theirs.
                    val paired = gates.filter { it in g && FalseSelf.harmonics(it).any { h -> h in o } }
                    // HIT outranks PAIR, and LOUD means neither was found.
                    val link = when {
                        hit.isNotEmpty() -> FearLink.HIT
                        paired.isNotEmpty() -> FearLink.PAIR
                        else -> FearLink.LOUD
                    }
                    // This includes gates we share, unlike the defined-center case.
                    val brought = gates.filter { it in o }
                    FearTouch(fc, link, hit, paired, brought)
                }
            }
        }
    }
}
