/*
 * Builds the ordered list of text keys for the work reading of a penta from one PentaProfile. Each
 * small function turns one profile value into a TextKey, made of a section prefix and a
 * space-separated selector string. story lays out the group-level sections and members lays out
 * the per-member and decision sections, and all joins the two lists. The object holds no mutable
 * state, so the order of calls does not matter, but the order of the adds inside story and members
 * sets the reading order.
 */
package hd.app.data

import hd.engine.Authority
import hd.engine.Center
import hd.engine.HdType

/**
 * Text keys for the work reading of a penta: each function turns one value of the
 * [PentaProfile] into a [TextKey].
 */
object PentaWorkTexts {

    /**
     * Section prefixes: the same selector, such as part=frame, names a different text under each
     * prefix.
     */
    private const val WHOLE = "penta.work.whole"
    private const val PILLAR = "penta.work.pillar"
    private const val GAP = "penta.work.gap"
    private const val PEOPLE = "penta.work.people"
    private const val LINES = "penta.work.lines"
    private const val CHEM = "penta.work.chem"
    private const val GROWTH = "penta.work.growth"
    private const val TALK = "penta.work.talk"
    private const val DECIDE = "penta.work.decide"
    private const val PAIRS = "penta.work.pairs"
    private const val FAMILY = "penta.work.family"
    private const val ALPHA = "penta.work.alpha"
    private const val WA = "penta.work.wa"
    private const val MONEY = "penta.work.money"

    /**
     * Fixed keys that need no profile data, added as section headings or flags; note that who uses
     * the whole prefix, and hire, split, cards and whatIfFrame all share the growth prefix.
     */
    val intro: TextKey = TextKey(WHOLE, "part=frame")
    val functional: TextKey = TextKey(WHOLE, "state=functional")
    val pillarsFrame: TextKey = TextKey(PILLAR, "part=frame")
    val gapsFrame: TextKey = TextKey(GAP, "part=frame")
    val linesFrame: TextKey = TextKey(LINES, "part=frame")
    val linesFull: TextKey = TextKey(LINES, "state=full")
    val peopleFrame: TextKey = TextKey(PEOPLE, "part=frame")
    val keyPerson: TextKey = TextKey(PEOPLE, "part=key")
    val single: TextKey = TextKey(PEOPLE, "weight=single")
    val reserve: TextKey = TextKey(PEOPLE, "weight=reserve")
    val leadFrame: TextKey = TextKey(PEOPLE, "part=lead")
    val leadNone: TextKey = TextKey(PEOPLE, "lead=none")
    val chemFrame: TextKey = TextKey(CHEM, "part=frame")
    val clique: TextKey = TextKey(CHEM, "part=clique")
    val growthFrame: TextKey = TextKey(GROWTH, "part=frame")
    val hire: TextKey = TextKey(GROWTH, "part=hire")
    val split: TextKey = TextKey(GROWTH, "part=split")
    val cards: TextKey = TextKey(GROWTH, "part=cards")
    val who: TextKey = TextKey(WHOLE, "part=who")
    val talkFrame: TextKey = TextKey(TALK, "part=frame")
    val pairsFrame: TextKey = TextKey(PAIRS, "part=frame")
    val alphaFrame: TextKey = TextKey(ALPHA, "part=frame")
    val alphaWave: TextKey = TextKey(ALPHA, "wave=yes")
    val decideFrame: TextKey = TextKey(DECIDE, "part=frame")
    val decideNobody: TextKey = TextKey(DECIDE, "part=nobody")
    val whatIfFrame: TextKey = TextKey(GROWTH, "part=whatif")
    val familyFrame: TextKey = TextKey(FAMILY, "part=frame")
    val familyGens: TextKey = TextKey(FAMILY, "gens=2")
    val waFrame: TextKey = TextKey(WA, "part=frame")

    /**
     * story adds this only when no member yields any wa channel.
     */
    val waNone: TextKey = TextKey(WA, "part=none")

    /** Which side of the pairs reading applies, or null when none does. */
    fun pairsSide(p: PentaProfile): TextKey? =
        if (p.third != null) TextKey(PAIRS, "part=third") else if (p.center != null) TextKey(PAIRS, "part=center") else if (p.apart != null) TextKey(PAIRS, "part=apart") else null

    /** The open pillars, ordered by the work weight of their first open gate. */
    fun brokenPillars(p: PentaProfile): List<PentaProfile.Pillar> =
        p.pillars.filter { !it.closed }
            .sortedBy { pl -> pl.channel.gates.filter { it in p.gaps }.minOf { PentaProfile.WORK_WEIGHT.indexOf(it) } }

    /**
     * Combines size with whole or gap, so a non-functional profile of size 4 gives "size=4
     * state=gap".
     */
    fun stage(p: PentaProfile): TextKey =
        TextKey(WHOLE, "size=${p.size} state=${if (p.functional) "whole" else "gap"}")

    fun vortex(p: PentaProfile): TextKey = TextKey(WHOLE, "vortex=${p.vortex}")
    fun trident(p: PentaProfile): TextKey = TextKey(WHOLE, "trident=${p.trident}")

    /**
     * Only closed pillars get a key here; story drops the nulls, and open pillars are described by
     * broken instead.
     */
    fun pillar(pl: PentaProfile.Pillar): TextKey? = if (pl.closed) TextKey(PILLAR, "channel=${pl.key} state=${pl.state.key}") else null

    fun gap(gate: Int): TextKey = TextKey(GAP, "gate=$gate")

    /**
     * Describes an open pillar by which side it still has: UPPER names channel.upper, LOWER names
     * channel.lower, and EMPTY says nothing is there. Any other state gives null, which story
     * skips. The literal prefix is the same string as GAP.
     */
    fun broken(pl: PentaProfile.Pillar): TextKey? = when (pl.state) {
        PentaProfile.PillarState.UPPER -> TextKey("penta.work.gap", "channel=${pl.key} has=${pl.channel.upper}")
        PentaProfile.PillarState.LOWER -> TextKey("penta.work.gap", "channel=${pl.key} has=${pl.channel.lower}")
        PentaProfile.PillarState.EMPTY -> TextKey("penta.work.gap", "channel=${pl.key} state=empty")
        else -> null
    }

    /**
     * A result of "full" or "loss" picks a per-harmony key; any other returned value s is itself
     * used as the selector "line=s state=lack".
     */
    fun harmony(p: PentaProfile, h: PentaProfile.Harmony): TextKey {
        val s = p.harmony(h)
        return if (s == "full") TextKey(LINES, "harmony=${h.key}")
        else if (s == "loss") TextKey(LINES, "harmony=${h.key} state=loss")
        else TextKey(LINES, "line=$s state=lack")
    }

    /**
     * CHANNEL and GATE give keys, and only the gate role also carries the pillar state; NONE gives
     * null, so members adds nothing for that pillar.
     */
    fun role(pl: PentaProfile.Pillar, r: PentaProfile.Role): TextKey? = when (r) {
        PentaProfile.Role.CHANNEL -> TextKey(PEOPLE, "channel=${pl.key} role=channel")
        PentaProfile.Role.GATE -> TextKey(PEOPLE, "channel=${pl.key} role=gate state=${pl.state.key}")
        PentaProfile.Role.NONE -> null
    }

    // Key names of the centres that can lead.
    private val CENTER_KEYS = mapOf(
        Center.AJNA to "ajna", Center.HEART to "ego", Center.ROOT to "root",
        Center.SOLAR_PLEXUS to "plexus", Center.SPLEEN to "spleen", Center.G to "g",
    )

    /** Who leads by this centre; the centre must be one of [CENTER_KEYS]. */
    fun lead(c: Center): TextKey = TextKey(PEOPLE, "lead=${CENTER_KEYS.getValue(c)}")

    /** The generator count. */
    fun generators(p: PentaProfile): TextKey = TextKey(PEOPLE, "generators=${p.generators}")

    /**
     * Selector is the enum name in lower case; talk builds its key the same way from Authority.
     */
    fun type(t: HdType): TextKey = TextKey(PEOPLE, "type=${t.name.lowercase()}")

    fun air(p: PentaProfile): TextKey = TextKey(CHEM, "air=${p.air}")

    fun chem(c: PentaProfile.Chem): TextKey = TextKey(CHEM, "chem=${c.key}")

    /** The change table's key, one form for every size. */
    fun change(p: PentaProfile): TextKey = TextKey(GROWTH, "from=${p.size}")

    /** How the group talks, one key per authority. */
    fun talk(a: Authority): TextKey = TextKey(TALK, "authority=${a.name.lowercase()}")

    /**
     * Sections run in this order: stage, alpha, then gaps or functional, pillars, lines, vortex
     * and trident, growth, wa, family, with intro added last.
     */
    fun story(p: PentaProfile): List<TextKey> {
        val out = mutableListOf<TextKey>()
        out.add(stage(p))
        out.add(who)
        out.add(alphaFrame)
        out.add(alphaSize(p))
        // Each member index adds two or three keys, because the wave key appears only when
        // p.wave(m) holds.
        for (m in 0 until p.size) out.addAll(alpha(p, m))
        if (p.functional) {
            out.add(functional)
        } else {
            out.add(gapsFrame)
            // Every work gap gets a money key before the pillars are broken down.
            for (g in p.workGaps) out.add(money(g))   // the money first
            // Each broken pillar, then its open gates in work order.
            for (pl in brokenPillars(p)) {
                broken(pl)?.let { out.add(it) }
                // Gates are sorted by their index in WORK_WEIGHT; a gate missing from it has index
                // -1 and so sorts first.
                for (g in pl.channel.gates.filter { it in p.gaps }.sortedBy { g: Int -> PentaProfile.WORK_WEIGHT.indexOf(g) }) out.add(gap(g))
            }
        }
        out.add(pillarsFrame)
        p.pillars.mapNotNull { pillar(it) }.forEach { out.add(it) }
        out.add(linesFrame)
        PentaProfile.Harmony.entries.forEach { out.add(harmony(p, it)) }
        // linesFull is added only when exactly six lines are present.
        if (p.lines.size == 6) out.add(linesFull)
        out.add(vortex(p))
        out.add(trident(p))
        out.add(growthFrame)
        out.add(change(p))
        // Hiring, cards and what-if keys apply only to a non-functional profile; whatIf gets the
        // next size up, so size 4 asks about 5.
        if (!p.functional) {
            out.add(hire)
            out.add(cards)
            out.add(whatIfFrame)
            out.add(whatIf(p.size + 1))
            out.add(split)
        }
        out.add(waFrame)
        // Channels from all members are merged and repeats are dropped in first-seen order. An
        // empty result becomes null, which triggers waNone.
        val channels = (0 until p.size).flatMap { m -> p.waOf(m) }.distinct().ifEmpty { null }
        if (channels != null) for (w in channels) out.add(wa(w)) else out.add(waNone)
        out.add(familyFrame)
        out.add(family(p))
        // familyGens is added on top of the family key when genCount is 2 or more.
        if (p.genCount >= 2) out.add(familyGens)
        out.add(intro)
        return out
    }

    /**
     * First loops over member indices for role, shadow and chemistry keys, then adds the group
     * sections for talk, decisions, leads, types, pairs and chemistry.
     */
    fun members(p: PentaProfile): List<TextKey> {
        val out = mutableListOf<TextKey>()
        out.add(peopleFrame)
        for (i in 0 until p.size) {
            // The member's role in each closed pillar.
            if (p.isKey(i)) out.add(keyPerson)
            // Every closed pillar is checked for each member, so one member can add several role
            // keys.
            p.pillars.filter { it.closed }.forEach { pl -> role(pl, p.role(i, pl))?.let { out.add(it) } }
            // One key per shadow gate.
            for (g in p.shadows(i)) out.add(shadow(g))
            out.add(chem(p.chem(i)))
        }
        // single and reserve are flags: one key each when the collection is non-empty, whatever
        // its size.
        if (!p.single.isEmpty()) out.add(single)
        if (!p.reserve.isEmpty()) out.add(reserve)
        // Authority: how the group talks.
        out.add(talkFrame)
        // One talk key per distinct authority, in order of first appearance among members.
        p.members.map { it.authority }.distinct().forEach { out.add(talk(it)) }
        // Who decides: the closed channels.
        out.add(decideFrame)
        p.pillars.filter { it.closed }.forEach { out.add(decide(it)) }
        // decideNobody is added after the per-channel decide keys, so both can appear together.
        if (!p.functional) out.add(decideNobody)
        out.add(leadFrame)
        // lead uses getValue, so a centre that is not in CENTER_KEYS throws
        // NoSuchElementException.
        for (c in p.openMajority) out.add(lead(c))
        if (p.openMajority.isEmpty()) out.add(leadNone)
        out.add(generators(p))
        for (t in p.otherTypes) out.add(type(t))
        out.add(pairsFrame)
        pairsSide(p)?.let { out.add(it) }
        out.add(chemFrame)
        out.add(air(p))
        if (p.clique != null) out.add(clique)
        return out
    }

    /**
     * distinct keeps the first occurrence, so a repeated key keeps its earliest place. Repeats
     * inside members, such as keyPerson for several key members, collapse to a single key.
     */
    fun all(p: PentaProfile): List<TextKey> = (story(p) + members(p)).distinct()

    /**
     * Size 3 ignores leaders; other sizes add who=none or who=some, so size 5 with no leaders
     * gives "size=5 who=none".
     */
    fun alphaSize(p: PentaProfile): TextKey = if (p.size == 3) TextKey(ALPHA, "size=3") else TextKey(ALPHA, "size=${p.size} who=${if (p.leaders.isEmpty()) "none" else "some"}")
    fun alphaType(t: HdType): TextKey = TextKey(ALPHA, "type=${pentaType(t)}")
    fun alphaInside(p: PentaProfile, m: Int): TextKey = TextKey(ALPHA, "inside=${p.inside(m)}")

    /** The alpha keys of member [m]: type, inside, and the wave when it applies. */
    fun alpha(p: PentaProfile, m: Int): List<TextKey> = listOfNotNull(
        alphaType(p.members[m].type),
        alphaInside(p, m),
        alphaWave.takeIf { p.wave(m) },
    )

    fun shadow(gate: Int): TextKey = TextKey(PEOPLE, "shadow=$gate")
    /**
     * Money keys use their own prefix, although story adds them inside the gaps section.
     */
    fun money(gate: Int): TextKey = TextKey(MONEY, "gate=$gate")

    /**
     * One key per closed pillar, named by the pillar key only, without its state.
     */
    fun decide(pl: PentaProfile.Pillar): TextKey = TextKey(DECIDE, "channel=${pl.key}")

    /**
     * n is taken as given; story passes size plus one.
     */
    fun whatIf(n: Int): TextKey = TextKey(GROWTH, "whatif=$n")

    /**
     * functional is checked before size, so only a non-functional profile of size 4 gets the
     * size-specific key; size 5 with gaps gives "state=gap".
     */
    fun family(p: PentaProfile): TextKey = if (p.functional) TextKey(FAMILY, "state=functional") else if (p.size == 4) TextKey(FAMILY, "size=4 state=gap") else TextKey(FAMILY, "state=gap")

    /**
     * The channel string goes into the selector unchanged, exactly as waOf returned it.
     */
    fun wa(channel: String): TextKey = TextKey(WA, "channel=$channel")
}
