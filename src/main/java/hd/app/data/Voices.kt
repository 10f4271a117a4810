package hd.app.data

import hd.engine.Authority
import hd.engine.Chart
import hd.engine.GATE_CENTER
import hd.engine.HdType
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel

/**
 * Les voix d'une carte : visages de la mandala possédés, ou non, par les activations
 * personnalité. Dérivé de la carte seule.
 */
class Voices(
    /** La face du Soleil personnalité. */
    val main: Int,
    val gate: Int,
    val line: String,                          // lignes par paires : « 1-2 », « 3-4 », sinon la ligne
    val defined: Boolean,                      // le centre de la porte est‑il défini
    /** La face de la Terre personnalité. */
    val counter: Int,
    val others: List<Int>,                     // autres faces possédées, les plus fréquentes d'abord
    val absent: List<Int>,                     // faces jamais possédées
    val authority: Authority,
    val type: HdType,
) {
    /** Le mot‑rôle qu'une face porte sur le ciel. */
    fun skyRole(face: Int): String = when (face) {
        // Checked in order; others never holds main or counter, so only main and counter can
        // overlap, and then main wins.
        main -> "main"; counter -> "counter"; in others -> "other"; else -> "absent"
    }

    companion object {
        /** Face 1..16 d'une porte (1..64) : wheel → mandala. */
        fun faceOf(gate: Int): Int = Mandala.faceOf(Wheel.wheelIndex(gate)) + 1

        fun of(chart: Chart): Voices {
            val personality = chart.activations.filter { it.side == Side.PERSONALITY }
            // first throws when the chart has no personality Sun or no personality Earth.
            val sun = personality.first { it.planet == Planet.SUN }
            val earth = personality.first { it.planet == Planet.EARTH }
            val sunFace = faceOf(sun.gate)
            val counterFace = faceOf(earth.gate)
            // Duplicates are kept so others can rank by frequency; the sort is stable, so tied
            // faces stay in first-seen order.
            val faces = personality.map { faceOf(it.gate) }
            // Line pairs: 1 or 2 gives "1-2", 3 or 4 gives "3-4", 5 gives "5". GATE_CENTER is
            // 0-based, hence gate - 1.
            return Voices(
                main = sunFace,
                gate = sun.gate,
                line = if (sun.line == 1 || sun.line == 2) "1-2" else if (sun.line == 3 || sun.line == 4) "3-4" else "${sun.line}",
                defined = chart.definition.isDefined(GATE_CENTER[sun.gate - 1]),
                counter = counterFace,
                // Le Soleil et la Terre sont exclus.
                others = faces.filter { it != sunFace && it != counterFace }
                    .distinct().sortedByDescending { face -> faces.count { it == face } },
                absent = (1..16).filter { it !in faces },
                authority = chart.authority,
                type = chart.type,
            )
        }
    }
}
