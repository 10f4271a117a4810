/*
 * Classifies two integer values by their absolute difference, and each class carries a string id.
 */
package hd.app.data

import kotlin.math.abs

enum class Loudness(val id: String) {
    RESONANCE("resonance"),   // equal values
    HARMONY("harmony"),       // three apart
    DISSONANCE("dissonance");  // everything else

    companion object {
        fun of(own: Int, sky: Int): Loudness {
            // Argument order doesn't matter: of(1, 4) and of(4, 1) both give HARMONY.
            val d = abs(own - sky)
            return when (d) {
                0 -> RESONANCE
                3 -> HARMONY
                else -> DISSONANCE
            }
        }
    }
}
