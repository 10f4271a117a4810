/*
 * Turns a PentaProfile into ordered lists of TextKey values, each made of a section prefix and a
 * space-separated selector built from profile fields. story gives the whole-family sentences and
 * members gives the per-member, pair and emotion sentences; all joins the two lists. Selector
 * functions return null when a case has no sentence, and the composers then skip that key. Nothing
 * is stored between calls, and the profile is only read.
 */
package hd.app.data

import hd.engine.Authority

/**
 * PentaFamilyTexts — every sentence about the family of a penta, as TextKeys:
 * it reads a PentaProfile and yields language, and never recomputes a fact —
 * the fill, the gates, the numbers come only from the profile.
 */
object PentaFamilyTexts {
    /**
     * Section prefixes; every TextKey below uses one of them as its first argument, and the
     * selector strings differ within a section.
     */
    private const val WHOLE = "penta.family.whole"
    private const val PILLAR = "penta.family.pillar"
    private const val GAP = "penta.family.gap"
    private const val PEOPLE = "penta.family.people"
    private const val PAIRS = "penta.family.pairs"
    private const val CHANGE = "penta.family.change"
    private const val ALONE = "penta.family.alone"
    private const val TALK = "penta.family.talk"

    val intro = TextKey(WHOLE, "part=frame")

    /**
     * Only these four rhyme strings get a sentence; for any other value rhyme returns null and
     * story adds nothing. For example, rhyme "9-0" with size 5 gives the selector "rhyme=9-0
     * size=5".
     */
    private val RHYMES = setOf("9-0", "8-1", "7-2", "6-3")
    val functional = TextKey(WHOLE, "state=functional")
    val pillarsFrame = TextKey(PILLAR, "part=frame")
    val gapsFrame = TextKey(GAP, "part=frame")
    val rolesFrame = TextKey(PEOPLE, "part=frame")
    val chemFrame = TextKey(PEOPLE, "part=chem")
    val pairsFrame = TextKey(PAIRS, "part=frame")
    val emotionsFrame = TextKey(PAIRS, "part=emotions")
    val changeFrame = TextKey(CHANGE, "part=frame")
    val guest = TextKey(CHANGE, "part=guest")
    val grow = TextKey(CHANGE, "part=grow")
    val who = TextKey(WHOLE, "part=who")
    val aloneFrame = TextKey(ALONE, "part=frame")
    val talkFrame = TextKey(TALK, "part=frame")

    fun size(p: PentaProfile) = TextKey(WHOLE, "size=${p.size}")
    fun rhyme(p: PentaProfile): TextKey? =
        if (p.rhyme in RHYMES) TextKey(WHOLE, "rhyme=${p.rhyme} size=${p.size}") else null
    fun vortex(p: PentaProfile) = TextKey(WHOLE, "vortex=${p.vortex}")
    fun trident(p: PentaProfile) = TextKey(WHOLE, "trident=${p.trident}")
    /**
     * Only closed pillars get a pillar sentence; open ones are voiced instead through broken and
     * gap in story.
     */
    fun pillar(pl: PentaProfile.Pillar): TextKey? =
        if (pl.closed) TextKey(PILLAR, "channel=${pl.key} state=${pl.state.key}") else null
    fun gap(gate: Int) = TextKey(GAP, "gate=$gate")
    /**
     * UPPER and LOWER name the side of the channel that is present through has=, EMPTY has its own
     * key, and every other state yields no sentence.
     */
    fun broken(pl: PentaProfile.Pillar): TextKey? = when (pl.state) {
        PentaProfile.PillarState.UPPER -> TextKey(GAP, "channel=${pl.key} has=${pl.channel.upper}")
        PentaProfile.PillarState.LOWER -> TextKey(GAP, "channel=${pl.key} has=${pl.channel.lower}")
        PentaProfile.PillarState.EMPTY -> TextKey(GAP, "channel=${pl.key} state=empty")
        else -> null
    }
    /**
     * Only the GATE role carries the pillar state, so a CHANNEL holder gets the same key whatever
     * the pillar's state.
     */
    fun role(pl: PentaProfile.Pillar, r: PentaProfile.Role) =
        TextKey(PEOPLE, "channel=${pl.key} role=${r.key}" +
            if (r == PentaProfile.Role.GATE) " state=${pl.state.key}" else "")

    /**
     * Role of member m in a pillar, read by generation: a young channel holder
     * gets its own sentence, and so does an old gate of a one-sided pillar
     * whose channel is held only by the young. Otherwise the neutral reading.
     */
    fun role(p: PentaProfile, m: Int, pl: PentaProfile.Pillar): TextKey? {
        val r = p.role(m, pl)
        if (r == PentaProfile.Role.NONE) return null
        // Member indices holding the channel of this pillar; the gate branch below needs them to
        // test whether only the young hold it.
        val channelHolders = p.members.indices
            .filter { p.role(it, pl) == PentaProfile.Role.CHANNEL }
        return when {
            r == PentaProfile.Role.CHANNEL && p.young(m) ->
                TextKey(PEOPLE, "channel=${pl.key} gen=young role=channel")
            // The isNotEmpty check is needed because all on an empty list is true; without it, an
            // old gate in a pillar with no channel holder would get the by=young sentence.
            r == PentaProfile.Role.GATE && pl.state == PentaProfile.PillarState.ONE &&
                !p.young(m) && channelHolders.isNotEmpty() && channelHolders.all { p.young(it) } ->
                TextKey(PEOPLE, "by=young channel=${pl.key} role=gate state=one")
            else -> role(pl, r)
        }
    }

    fun place(p: PentaProfile, m: Int, pl: PentaProfile.Place) = when (pl) {
        // Generation count is capped at 3, so a family of four or more generations uses the key
        // "gens=3".
        PentaProfile.Place.ELDEST ->
            TextKey(PEOPLE, "gens=${minOf(p.genCount, 3)} place=eldest")
        PentaProfile.Place.OUTSIDE ->
            TextKey(PEOPLE, "gen=${if (p.young(m)) "young" else "old"} place=outside")
        else -> TextKey(PEOPLE, "place=${pl.key}")
    }

    fun chem(c: PentaProfile.Chem) = TextKey(PEOPLE, "chem=${c.key}")
    fun air(p: PentaProfile) = TextKey(PEOPLE, "air=${p.air}")
    /**
     * The order of these checks sets the priority: a non-null third wins over center, and center
     * wins over apart.
     */
    fun pairsSide(p: PentaProfile): TextKey? = when {
        p.third != null -> TextKey(PAIRS, "part=third")
        p.center != null -> TextKey(PAIRS, "part=center")
        p.apart != null -> TextKey(PAIRS, "part=apart")
        else -> null
    }

    /**
     * The emotional part, read by generation: who carries the wave and
     * whether a calm child is present.
     */
    fun emotions(p: PentaProfile): TextKey {
        // Indices of members for which wave is true, in member order.
        val waves = p.members.indices.filter { p.wave(it) }
        val calmChild = p.members.indices.any { p.young(it) && !p.wave(it) }
        return when {
            // a single generation has no generational split to read
            p.genCount < 2 -> TextKey(PAIRS, "emotions=${p.emotions}")
            // single requires exactly one wave member, so this branch assumes emotions "one" goes
            // with exactly one such member; otherwise single throws.
            p.emotions == "one" && p.young(waves.single()) ->
                TextKey(PAIRS, "emotions=one wave=young")
            p.emotions == "one" && calmChild ->
                TextKey(PAIRS, "emotions=one wave=old")
            // waves.isNotEmpty stops all from passing vacuously when nobody carries the wave.
            p.emotions == "some" && calmChild &&
                waves.isNotEmpty() && waves.all { p.young(it) } ->
                TextKey(PAIRS, "calm=young emotions=some")
            else -> TextKey(PAIRS, "emotions=${p.emotions}")
        }
    }
    fun change(p: PentaProfile) = TextKey(CHANGE, "from=${p.size}")
    fun gens(p: PentaProfile) = TextKey(WHOLE, "gens=${minOf(p.genCount, 3)}")
    fun alone(gate: Int) = TextKey(ALONE, "gate=$gate")
    /**
     * The Authority enum name is lowercased into the selector, one key per authority value.
     */
    fun talk(a: Authority) = TextKey(TALK, "authority=${a.name.lowercase()}")

    /** The type sentence of member m, by generation. */
    fun talk(p: PentaProfile, m: Int): TextKey =
        TextKey(TALK, "gen=${if (p.young(m)) "young" else "old"} type=${pentaType(p.members[m].type)}")

    // ---------------- composition ----------------

    /** The whole-family sentences, in reading order. */
    fun story(p: PentaProfile): List<TextKey> {
        // Order of additions is reading order: size, who, generations, optional rhyme, then gaps
        // or the functional line, pillars, vortex, trident, change and intro.
        val out = ArrayList<TextKey>()
        out += size(p)
        out += who
        out += gens(p)
        rhyme(p)?.let { out += it }
        if (p.functional) {
            out += functional
        } else {
            out += gapsFrame
            brokenPillars(p).forEach { pl ->
                broken(pl)?.let { out += it }
                // After each broken pillar's sentence come the gap keys for those of its gates
                // that are in gaps, in channel gate order.
                pl.channel.gates.filter { it in p.gaps }.forEach { out += gap(it) }
            }
            out += aloneFrame
            // Every gap gets an alone sentence as well, so each gap gate appears in both the gap
            // and alone sections.
            p.gaps.forEach { out += alone(it) }
        }
        out += pillarsFrame
        p.pillars.mapNotNull { pillar(it) }.forEach { out += it }
        out += vortex(p)
        out += trident(p)
        out += changeFrame
        out += change(p)
        if (!p.functional) out += guest
        // grow is added once if at least one member counts as a child.
        if (p.members.indices.any { p.child(it) }) out += grow
        out += intro
        return out
    }

    /**
     * Open pillars, ordered by the family weight of their earliest missing gate.
     */
    fun brokenPillars(p: PentaProfile): List<PentaProfile.Pillar> =
        p.pillars.filter { !it.closed }.sortedBy { pl ->
            pl.channel.gates.filter { it in p.gaps }
                .minOf { PentaProfile.FAMILY_WEIGHT.indexOf(it) }
        }

    /** Places, roles and chemistry per member, then talk, pairs, emotions and air. */
    fun members(p: PentaProfile): List<TextKey> {
        val out = ArrayList<TextKey>()
        out += rolesFrame
        for (m in 0 until p.size) {
            p.places(m).forEach { out += place(p, m, it) }
            // return@forEach skips only the current pillar when the member has no role in it; the
            // loop then goes on.
            p.pillars.filter { it.closed }.forEach { out += role(p, m, it) ?: return@forEach }
            out += chem(p.chem(m))
        }
        out += talkFrame
        // One authority sentence per distinct authority, in the order each first appears among
        // members.
        p.members.map { it.authority }.distinct().forEach { out += talk(it) }
        for (m in 0 until p.size) out += talk(p, m)
        out += pairsFrame
        pairsSide(p)?.let { out += it }
        out += emotionsFrame
        out += emotions(p)
        out += chemFrame
        out += air(p)
        return out
    }

    /**
     * distinct removes repeated keys by equality and keeps each at its first position, so a
     * sentence shared by several members appears once.
     */
    fun all(p: PentaProfile): List<TextKey> = (story(p) + members(p)).distinct()
}
