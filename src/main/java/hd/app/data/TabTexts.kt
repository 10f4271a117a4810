package hd.app.data

import hd.engine.GateState
import hd.engine.HdType

internal val SHOWN_LINKS = setOf(
    FearLink.HIT, FearLink.PAIR, FearLink.LOUD, FearLink.ABSENT,
)

/** Form language of a gate state. */
fun stateKey(state: GateState): String = when (state) {
    GateState.IN_CHANNEL -> "channel"
    // Every state other than IN_CHANNEL and HANGING maps to "dormant".
    GateState.HANGING -> "hanging"
    else -> "dormant"
}

/**
 * Form language of one channel field. For a projector group a field whose state
 * is not "none" also carries type=projector.
 */
internal fun fieldKey(subject: String, p: GroupProfile, f: GroupProfile.Field): TextKey =
    TextKey(
        subject,
        "channel=${f.key} state=${f.state}" +
            if (p.typeGroup == GroupProfile.TypeGroup.PROJECTOR && f.state != "none")
                " type=projector" else "",
    )

/** Type key for the penta: both generator types count as "generator". */
fun pentaType(t: HdType): String = when (t) {
    // Any other type uses its enum name in lower case.
    HdType.GENERATOR, HdType.MANIFESTING_GENERATOR -> "generator"
    else -> t.name.lowercase()
}
