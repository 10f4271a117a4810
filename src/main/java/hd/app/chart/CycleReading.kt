package hd.app.chart

import hd.engine.Activation

/** A cycle activation read against the natal chart.
 *
 *  [mine] are the gates the activation's gate forms channels with in the reader's chart,
 *  [pure] are the gates that complete channels from the program alone, [pureWith] is the
 *  group those come from.
 */
data class CycleReading(
    val act: Activation, val notRead: Boolean,
    val link: CycleLink, val with: CycleGroup?,
    val cross: Boolean, val center: Boolean, val gap: Boolean,
    val mine: List<Int> = emptyList(), val pure: List<Int> = emptyList(),
    val pureWith: CycleGroup? = null, val program: List<Int> = emptyList(),
) {
    /** The link title alone, or the main and pure titles joined when there are pure channels. */
    val title: String get() = if (pure.isEmpty()) link.title
        else "${mainTitle()} · и ${pureTitle().replaceFirstChar { it.lowercase() }}"

    /** The connection with the reader's own gates (or the bare link title, without pure channels). */
    fun mainTitle(): String = when {
        // Without pure channels, mine is not listed and the link title stands alone.
        pure.isEmpty() -> link.title
        // The EM title names the channels inline, so link.title is not reused here.
        link == CycleLink.EM -> "Замыкает ${channels(mine)} с вашими воротами"
        else -> "${link.title}: ${channels(mine)}"
    }

    /** The channels completed by the program alone. */
    fun pureTitle(): String = "Весь канал ${channels(pure)} из программы"

    /**
     * Pairs the activation's gate with each given gate: gate 20 with [34, 57] gives "20-34,
     * 20-57".
     */
    private fun channels(gates: List<Int>) = gates.joinToString(", ") { "${act.gate}-$it" }
}
