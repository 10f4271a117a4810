package hd.app.data

import hd.engine.Chart
import hd.engine.Planet
import hd.engine.Side

/** Родство по базам: Южная Нода одного и Солнце другого. */
class MindKin private constructor(
    /** База Южной Ноды Личности первого. */
    val link: Int,
    /** База Солнца Личности второго. */
    val sun: Int,
    /** Сдвиг базы Солнца второго, если он есть. */
    val shift: SunBaseShift?,
) {
    /**
     * Computed once at construction. shiftMatch stays null when the Sun base has no shift.
     */
    val match: KinMatch = kinMatch(BaseMatrix.PERSONALITY, link, sun)
    val shiftMatch: KinMatch? =
        shift?.let { kinMatch(BaseMatrix.PERSONALITY, link, it.base) }

    companion object {
        /** [null], если у одной из активаций нет базы. */
        fun of(who: Chart, whom: Chart): MindKin? {
            // Throws if there is no Personality South Node activation. A missing base returns null
            // instead.
            val link = who.activations
                .first { it.planet == Planet.SOUTH_NODE && it.side == Side.PERSONALITY }
                .position.base ?: return null
            val sun = whom.activations
                .first { it.planet == Planet.SUN && it.side == Side.PERSONALITY }
                .position.base ?: return null
            // The shift is read from the second chart's Personality side only.
            return MindKin(link, sun, sunBaseShift(whom, Side.PERSONALITY))
        }
    }
}
