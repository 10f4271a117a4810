package hd.app.data

import hd.engine.Chart

/** Parts of one assembled people reading. */
object PeopleTexts {

    /**
     * Assembled lists are deduplicated, so a repeated fixed part keeps only its first place.
     */
    val intro = TextKey("people.intro", "part=frame")
    val mirror = TextKey("people.mirror", "part=full")
    val questions = TextKey("people.questions", "part=full")
    val how = TextKey("people.how", "part=full")

    /** Marks a text as read from the other person's side.  Empty for your own. */
    private fun whose(theirs: Boolean) = if (theirs) " whose=theirs" else ""

    /** One lit mind cell and the kind that lit it. */
    fun mind(c: MindReading, kind: LitKind, theirs: Boolean = false) = TextKey(
        "people.mind",
        "cell=${c.cell.key} kind=${kind.name.lowercase()}${whose(theirs)}",
    )

    /** One lit body cell. */
    fun body(c: CellReading, theirs: Boolean = false) =
        TextKey("people.body", "cell=${c.cell.key}${whose(theirs)}")

    /** Nothing lit on the mind or body side. */
    fun none(mind: Boolean, theirs: Boolean = false) =
        TextKey("people.none", "side=${if (mind) "mind" else "body"}${whose(theirs)}")

    /** The pulls of motivation and view; [Pull.NONE] is skipped, and "rel=none" stands when both are. */
    fun lead(r: PeopleResonance, theirs: Boolean): List<TextKey> = buildList {
        if (r.motivation != Pull.NONE) {
            add(TextKey("people.lead", "rel=${r.motivation.key} side=motivation${whose(theirs)}"))
        }
        if (r.view != Pull.NONE) {
            add(TextKey("people.lead", "rel=${r.view.key} side=view${whose(theirs)}"))
        }
        // The list is empty here only when both pulls are NONE, so every side gets at least one
        // lead line.
        if (isEmpty()) add(TextKey("people.lead", "rel=none${whose(theirs)}"))
    }

    /** What the two charts have in common. */
    fun ground(g: CommonGround): List<TextKey> = buildList {
        // Same variable wins over opposite. Family and shared arrows appear only when neither
        // holds.
        when {
            g.sameVariable -> add(TextKey("people.ground", "variable=same"))
            g.oppositeVariable -> add(TextKey("people.ground", "variable=opposite"))
            else -> {
                add(TextKey("people.ground", "family=${if (g.sameFamily) "same" else "other"}"))
                g.shared.forEach { add(TextKey("people.ground", "arrow=$it")) }
            }
        }
        // Scene and sight are added whatever the variable branch chose.
        if (g.sameScene) add(TextKey("people.ground", "scene=same"))
        if (g.sameSight) add(TextKey("people.ground", "sight=same"))
    }

    /** A fear line for a centre and its link, or null when the link is not shown.
     *  HIT and PAIR gates come separately — see [fear]. */
    fun fears(t: FearTouch): TextKey? =
        if (t.link in SHOWN_LINKS) TextKey("people.fears", "center=${t.kind.key} rel=${t.link.key}") else null

    /** One gate touching a fear, with its link. */
    fun fear(gate: Int, link: FearLink) = TextKey("people.fear", "gate=$gate rel=${link.key}")

    /** Each fear touch between the two charts, followed by its hit and paired gates. */
    fun fearsAll(mine: Chart, other: Chart): List<TextKey> = buildList {
        for (t in FearTouches.of(mine.definition, other.definition)) {
            // Hit and paired gates are still listed when the centre line itself is dropped for an
            // unshown link.
            fears(t)?.let { add(it) }
            t.hit.forEach { add(fear(it, FearLink.HIT)) }
            t.paired.forEach { add(fear(it, FearLink.PAIR)) }
        }
    }

    /** The whole people reading, in the order it should stand. */
    fun all(r: PeopleResonance, back: PeopleResonance): List<TextKey> = buildList {
        // Add order is reading order; the final distinct keeps the first copy of any equal key.
        add(intro)
        addAll(lead(r, theirs = false))
        // An empty side gets a "none" line, so it is never silently missing.
        if (r.mind.isEmpty()) add(none(mind = true)) else r.mind.forEach { (m, k) -> add(mind(m, k)) }
        if (r.body.isEmpty()) add(none(mind = false)) else r.body.forEach { add(body(it)) }
        add(mirror)
        addAll(lead(back, theirs = true))
        // The mirror's mind read is the colour line only.
        val colors = back.mind.filter { it.second == LitKind.COLOR }
        // Lit cells of other kinds do not count, so this can say "none" even when back.mind is not
        // empty.
        if (colors.isEmpty()) add(none(mind = true, theirs = true))
        else colors.forEach { (m, _) -> add(mind(m, LitKind.COLOR, theirs = true)) }
        if (back.body.isEmpty()) add(none(mind = false, theirs = true))
        else back.body.forEach { add(body(it, theirs = true)) }
        add(questions)
        add(how)
    }.distinct()  // mirror and base can repeat a text
}
