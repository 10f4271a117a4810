package hd.app.data

/** The text keys that make up the Mind tab's reading of a [MindForm]. */
object MindTexts {

    /* Fixed texts, the same for every state. */
    val intro = TextKey("mind.intro", "part=frame")
    val dissonance = TextKey("mind.dissonance", "part=full")
    val focus = TextKey("mind.focus", "part=coordinator")
    val mutation = TextKey("mind.mutation", "part=key")
    val both = TextKey("mind.both", "part=full")
    val now = TextKey("mind.now", "part=full")
    val how = TextKey("mind.how", "part=full")
    /**
     * none and one share the key mind.special and differ only by case.
     */
    val none = TextKey("mind.special", "case=none")
    val one = TextKey("mind.special", "case=one")

    /** The cell's plain reading. */
    fun cell(c: MindCell) = TextKey("mind.cell", "cell=${c.key}")

    /** A cell's motivation, keyed by its bond (lowercase) and the cell. */
    fun motivation(c: MindReading): TextKey {
        // The bond's name goes in lowercase, so RESONANCE becomes "bond=resonance".
        val b = c.motivation.name.lowercase()
        return TextKey("mind.motivation", "bond=$b cell=${c.cell.key}")
    }
    fun view(c: MindReading): TextKey {
        val b = c.view.name.lowercase()
        return TextKey("mind.view", "bond=$b cell=${c.cell.key}")
    }
    fun bypass(c: MindReading) = TextKey("mind.bypass", "cell=${c.cell.key}")

    /** The state of the gate a cell stands on. */
    fun gate(c: MindReading) =
        TextKey("mind.gate", "cell=${c.cell.key} state=${stateKey(c.gate)}")

    /** The plain reading of a cell that is not linked. */
    fun free(c: MindCell) = TextKey("mind.free", "cell=${c.key}")

    /** The gate and line of the cell's position. */
    fun deep(c: MindReading) = TextKey(
        "mind.deep",
        "cell=${c.cell.key} gate=${c.position.gate} line=${c.position.line}",
    )

    /** A linked motivation, with the form's motivation color. */
    fun drive(c: MindReading, form: MindForm) = TextKey(
        "mind.drive", "bond=${c.motivation.name.lowercase()} cell=${c.cell.key} color=${form.motivation}",
    )

    /** A linked view, with the form's view color. */
    fun sight(c: MindReading, form: MindForm) = TextKey(
        "mind.sight", "bond=${c.view.name.lowercase()} cell=${c.cell.key} color=${form.view}",
    )

    /** The color of the cell's position. */
    fun lit(c: MindReading) =
        TextKey("mind.lit", "cell=${c.cell.key} color=${c.position.color}")

    /** A column's name. */
    fun column(c: MindColumn) = TextKey("mind.column", "part=${c.key}")

    /** The deep texts of a form, each once: every column, then for each
     *  cell its position and color, plus drive and sight where linked. */
    fun deep(form: MindForm): List<TextKey> {
        val seen = mutableListOf<TextKey>()
        for (c in MindColumn.entries) seen += column(c)
        for (c in form.cells) {
            seen += deep(c); seen += lit(c)
            if (c.motivation.linked) seen += drive(c, form)
            if (c.view.linked) seen += sight(c, form)
        }
        // distinct() drops repeated keys by equality and keeps each key at its first place, so the
        // order built above holds.
        return seen.distinct()
    }

    /** The cells whose motivation or view carries the side's bond:
     *  resonance for [own], harmony otherwise. */
    fun swing(form: MindForm, own: Boolean): List<MindReading> {
        val b = if (own) Bond.RESONANCE else Bond.HARMONY
        // A cell matches on either field, so one with resonance motivation and harmony view falls
        // in both sides' swings.
        return form.cells.filter { f -> f.motivation == b || f.view == b }
    }

    /** One line per side: whether the [swing] runs on motivation, view
     *  or both. A side without a swing gets its own empty text. */
    fun lead(form: MindForm, own: Boolean): TextKey {
        val b = if (own) Bond.RESONANCE else Bond.HARMONY
        val side = if (own) "own" else "away"
        val swing = swing(form, own)
        // An empty swing ends here with the side's empty text, so mind.lead never has to mean "no
        // cell".
        if (swing.isEmpty()) return TextKey("mind.empty", "part=$side")
        val mot = swing.any { f -> f.motivation == b }
        val vw = swing.any { f -> f.view == b }
        // The swing is not empty here, so at least one of mot and vw is true, and "view" means
        // only view carries the bond.
        val q = if (mot && vw) "both" else if (mot) "motivation" else "view"
        return TextKey("mind.lead", "part=$side side=$q")
    }

    fun all(form: MindForm): List<TextKey> {
        val seen = mutableListOf<TextKey>()
        seen += intro
        // With no linked cells the none text stands in for both sides' lead and swing texts.
        if (form.linked.isEmpty()) {
            seen += none   // no linked cells
        } else {
            // The own (resonance) side always comes before the away (harmony) side.
            for (own in listOf(true, false)) {
                val b = if (own) Bond.RESONANCE else Bond.HARMONY
                seen += lead(form, own)           // who leads, and on which task
                // Each cell of the side's swing: motivation first, then view.
                for (c in swing(form, own)) {
                    // One cell can add both its motivation and its view text when both carry the
                    // side's bond.
                    if (c.motivation == b) seen += motivation(c)
                    if (c.view == b) seen += view(c)
                }
            }
        }
        if (form.both.isNotEmpty()) seen += both
        // One line per bypassed cell.
        for (c in form.bypass) seen += bypass(c)
        // Exactly one linked cell.
        if (form.linked.size == 1) seen += one
        // Some cells linked while others are not.
        if (form.linked.isNotEmpty() && form.cells.any { !it.linked }) seen += dissonance
        if (!form.cell(MindCell.FOCUS).linked) seen += focus
        seen += mutation
        seen += how
        seen += now
        // Each cell's plain reading and gate state, plus the free text
        // for cells that are not linked.
        for (c in form.cells) {
            seen += cell(c.cell)
            seen += gate(c)
            if (!c.linked) seen += free(c.cell)
        }
        // Repeats are dropped by equality with the first occurrence kept, so the order the steps
        // added them in is the order returned.
        return seen.distinct()
    }
}
