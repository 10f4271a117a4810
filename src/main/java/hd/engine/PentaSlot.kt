package hd.engine

// Ворота пенты и те, кто их держит.
data class PentaSlot(
    val gate: Int,
    /** Кто держит ворота. Пусто — слот не держит никто. */
    val holders: List<PentaHolder>,
) {
    val isHeld: Boolean get() = holders.isNotEmpty()
    /**
     * Zero exactly when isHeld is false.
     */
    val count: Int get() = holders.size
}
