package hd.app.data

/**
 * Ворота не-себя открытого центра и их [harmonics].
 */
class NotSelfGate(
    val gate: Int,
    val harmonics: List<Int>,
    val personal: Boolean,
)
