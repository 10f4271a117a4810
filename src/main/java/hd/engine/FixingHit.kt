package hd.engine

/**
 * Что фиксирует линию: какая планета, каким путём и какой активацией.
 */
data class FixingHit(
    val kind: FixingKind,
    val planet: Planet,
    val source: FixingSource,
    val by: Activation
)
