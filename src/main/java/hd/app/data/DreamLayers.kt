package hd.app.data

import hd.engine.Authority
import hd.engine.Center
import hd.engine.DreamChart
import hd.engine.HdType

/*
 * Text-key vocabularies and derivations for the dream chart's
 * outputs: pure functions from engine values to key parts.
 */

object DreamLayers {
    val SACRAL_CHANNELS = setOf("42-53", "5-15", "27-50")

    fun typeKey(type: HdType) = when (type) {
        HdType.GENERATOR -> "generator"
        HdType.MANIFESTING_GENERATOR -> "mg"
        HdType.MANIFESTOR -> "manifestor"
        HdType.PROJECTOR -> "projector"
        HdType.REFLECTOR -> "reflector"
    }

    fun authorityKey(authority: Authority) = when (authority) {
        Authority.EMOTIONAL -> "emotional"
        Authority.SACRAL -> "sacral"
        Authority.SPLENIC -> "splenic"
        Authority.EGO -> "ego"
        Authority.SELF -> "self"
        Authority.MENTAL -> "mental"
        Authority.LUNAR -> "lunar"
    }

    // --- the morning verdict: the dreamer's authority against its own night ---

    /**
     * Whether the night defines what the authority needs: the sacral
     * center, the spleen, or the 1-8 channel for Self; other
     * authorities read "full".
     */
    fun morning(authority: Authority, dream: DreamChart): Pair<String, String> {
        val def = dream.definition
        val state = when (authority) {
            Authority.SACRAL -> if (Center.SACRAL in def.definedCenters) "defined" else "open"
            Authority.SPLENIC -> if (Center.SPLEEN in def.definedCenters) "defined" else "open"
            // Matches only a channel stored with a = 1 and b = 8.
            Authority.SELF -> if (def.definedChannels.any { it.a == 1 && it.b == 8 }) "defined" else "open"
            else -> "full"
        }
        // For example, sacral authority on a night without the sacral center gives
        // ("dream.morning.sacral", "open").
        return "dream.morning.${authorityKey(authority)}" to state
    }

    // --- the pair verdict: both types compared ---

    /**
     * Null when day and night types match. A manifesting-generator
     * night is folded to generator, so a generator day with it is a match.
     */
    fun pair(day: HdType, night: HdType): String? {
        // After folding, the night side of a pair key never reads "mg".
        val dreamer = if (night == HdType.MANIFESTING_GENERATOR) HdType.GENERATOR else night
        val generators = day == HdType.GENERATOR || day == HdType.MANIFESTING_GENERATOR
        // Day generator or manifesting-generator with a generator night is a match, so this
        // returns null. A projector day with a manifesting-generator night gives
        // "dream.pair.projector-generator".
        if (day != dreamer && !(generators && dreamer == HdType.GENERATOR)) {
            return "dream.pair.${typeKey(day)}-${typeKey(dreamer)}"
        }
        return null
    }

    /** Lunar authority has no part. */
    fun authorityPart(authority: Authority) =
        if (authority == Authority.LUNAR) null else authorityKey(authority)

    /**
     * Only the set of the authority passed in is consulted. A gate in another authority's set
     * still yields null.
     */
    private val SACRAL_GATES = setOf(5, 27, 42)
    private val SPLEEN_GATES = setOf(57, 28, 50)
    private val SELF_GATES = setOf(1, 15, 20, 8)

    /**
     * The authority whose gate set contains the gate, or null when
     * the gate is not in the set of the given authority.
     */
    fun weakInAuthority(gate: Int, authority: Authority): String? = when {
        authority == Authority.SACRAL && gate in SACRAL_GATES -> "sacral"
        authority == Authority.SPLENIC && gate in SPLEEN_GATES -> "splenic"
        authority == Authority.SELF && gate in SELF_GATES -> "self"
        else -> null
    }

    /** Null when the night defines the sacral; else whether the dreamer's type is a motor type. */
    fun transitSacral(dream: DreamChart, type: HdType): String? {
        if (Center.SACRAL in dream.definition.definedCenters) return null
        // Manifesting-generator counts as motor along with generator.
        return if (type == HdType.GENERATOR || type == HdType.MANIFESTING_GENERATOR) "motor" else "nonmotor"
    }

    /** A manifesting-generator reads as generator except on gate 12. */
    fun portalTypePart(gate: Int, type: HdType) =
        if (type == HdType.MANIFESTING_GENERATOR && gate != 12) "generator" else typeKey(type)
}
