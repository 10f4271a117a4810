/*
 * Builds the ordered list of text keys that read a BodyForm. Fixed keys cover the intro and
 * general parts, and per-cell keys cover each cell, its gate state and whether it is free. Lead
 * keys describe the bonds on the regime and place sides. all is the entry point and calls the
 * other builders.
 */
package hd.app.data

/**
 * A body form's readings as text keys; [all] lists every key that applies to a form.
 */
object FormTexts {

    val intro = TextKey("form.intro", "part=frame")

    val dissonance = TextKey("form.dissonance", "part=full")

    val gravity = TextKey("form.gravity", "part=coordinator")
    val temperature = TextKey("form.temperature", "part=mutation")
    val how = TextKey("form.how", "part=full")
    val none = TextKey("form.special", "case=none")
    val one = TextKey("form.special", "case=one")

    fun cell(c: BodyCell) = TextKey("form.cell", "cell=${c.key}")
    fun regime(c: CellReading) =
        TextKey("form.regime", "bond=${c.regime.name.lowercase()} cell=${c.cell.key}")
    fun place(c: CellReading) =
        TextKey("form.place", "bond=${c.place.name.lowercase()} cell=${c.cell.key}")
    fun empty(regime: Boolean) = TextKey("form.empty", "side=${side(regime)}")
    fun lead(form: BodyForm, regime: Boolean): TextKey {
        val bonds = if (regime) form.withRegime.map { it.regime } else form.withPlace.map { it.place }
        val set = bonds.toSet()
        // A side with no readings gets its empty key instead of a lead key.
        if (set.isEmpty()) return empty(regime)
        // Example: bonds [RESONANCE, RESONANCE] collapse to a one-element set, giving "resonance".
        // Two distinct bonds give "both".
        val bond = when {
            set.size == 2 -> "both"
            Bond.RESONANCE in set -> "resonance"
            else -> "harmony"
        }
        return TextKey("form.lead", "bond=$bond side=${side(regime)}")
    }
    fun gate(c: CellReading) = TextKey("form.gate", "cell=${c.cell.key} state=${stateKey(c.gate)}")
    fun free(c: BodyCell) = TextKey("form.free", "cell=${c.key}")

    private fun side(regime: Boolean) = if (regime) "regime" else "place"

    /**
     * distinct drops later equal keys, so any repeat stays only at its first position.
     */
    fun all(form: BodyForm): List<TextKey> = buildList {
        add(intro)
        if (form.linked.isEmpty()) {
            add(none)
        } else {
            // The regime side comes first, then place. Each side's lead key precedes that side's
            // per-reading keys.
            for (regime in listOf(true, false)) {
                add(lead(form, regime))
                (if (regime) form.withRegime else form.withPlace).forEach { add(if (regime) regime(it) else place(it)) }
            }
        }
        // The one key is added only when exactly one reading is linked.
        if (form.linked.size == 1) add(one)
        // Dissonance needs at least one linked reading and at least one unlinked cell.
        if (form.linked.isNotEmpty() && form.cells.any { !it.linked }) add(dissonance)
        if (!form.cell(BodyCell.GRAVITY).linked) add(gravity)
        add(temperature)
        add(how)
        // For each cell, the cell and gate keys come first, and the free key is added only for
        // unlinked cells.
        form.cells.forEach {
            add(cell(it.cell)); add(gate(it)); if (!it.linked) add(free(it.cell))
        }
    }.distinct()
}
