package hd.engine

/**
 * Мост между частями определения.
 *
 * [channels] — каналы, через которые проходит мост. [missingGates] — ворота,
 * которые для этого пришлось бы добавить.
 */
data class Bridge(
    val channels: List<ChannelDef>,
    val missingGates: Set<Int>,
) {
    /** Число недостающих ворот. */
    val cost: Int get() = missingGates.size
}
