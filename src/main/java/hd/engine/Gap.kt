package hd.engine

/** Разрыв между двумя областями центров. */
data class Gap(
    val areaA: Set<Center>,
    val areaB: Set<Center>,
    val kind: GapKind,
    /** Способы замкнуть разрыв. Пусто = нечем. */
    val bridges: List<Bridge>,
) {
    /** Сколько не хватает по первому мосту; Int.MAX_VALUE, если мостов нет. */
    val cost: Int get() = bridges.firstOrNull()?.cost ?: Int.MAX_VALUE
    /**
     * Tests the list itself; an empty list is what makes cost Int.MAX_VALUE.
     */
    val bridgeable: Boolean get() = bridges.isNotEmpty()

    /**
     * Для узкого разрыва — все недостающие ворота всех мостов, для прочих — пусто.
     */
    val narrowGates: Set<Int> get() =
        if (kind == GapKind.NARROW) bridges.flatMapTo(HashSet()) { it.missingGates } else emptySet()
}
