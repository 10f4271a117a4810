/*
 * Builds the ordered list of text keys that the team page shows for a group profile. team() walks
 * the profile in page order: place and aura, then each field or the single all-none key, line
 * attributes, blame, outside centers filtered through FamilyTexts.doorway, waves, workWith and
 * leading, with intro last. all() derives the profile from a chart and removes repeated keys.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.Chart

/**
 * Keys of everything the team page can say.
 */
object TeamTexts {
    val intro = TextKey("team.intro", "part=frame")
    val fieldNone = TextKey("team.field", "all=none")
    val leadEmotions = TextKey("team.lead", "emotions=defined")
    val blame = TextKey("team.blame", "part=frame")
    val outsideFrame = TextKey("team.outside", "part=frame")
    val outsideNone = TextKey("team.outside", "part=none")

    fun outside(c: Center) = TextKey("team.outside", "center=${MoneyProfile.centerKey(c)}")

    val waveFrame = TextKey("team.wave", "part=frame")

    /** Wave keys; empty when the group is not emotional. */
    fun waves(p: GroupProfile): List<TextKey> =
        if (!p.emotional) emptyList()
        else buildList {
            p.waves.forEach { add(TextKey("team.wave", "kind=$it")) }
            // The throat key follows all wave kinds, so an emotional group with no wave kinds
            // still gets this one key.
            add(TextKey("team.wave", "throat=" + if (p.waveToThroat) "yes" else "no"))
        }

    fun place(p: GroupProfile) = TextKey("team.place", "class=${p.place.key} type=${p.typeGroup.key}")

    fun aura(p: GroupProfile) = TextKey("team.aura", "type=${p.typeKey}")

    fun field(p: GroupProfile, f: GroupProfile.Field): TextKey = fieldKey("team.field", p, f)

    fun attribute(line: Int) = TextKey("team.attribute", "line=$line")

    fun ledby(p: GroupProfile) = TextKey("team.ledby", "type=${p.typeKey}")

    fun ledby(c: Center) = TextKey("team.ledby", "center=${MoneyProfile.centerKey(c)}")

    fun lead(p: GroupProfile) = TextKey("team.lead", "type=${p.typeKey}")

    fun leadEgo(p: GroupProfile) = TextKey("team.lead", "ego=" + if (p.egoDefined) "defined" else "open")

    /** Everything the team page says for a given profile, in page order. */
    fun team(p: GroupProfile): List<TextKey> = buildList {
        add(place(p))
        add(aura(p))
        // A group whose place is NONE gets only fieldNone, and its fields are not listed.
        if (p.place == GroupProfile.Place.NONE) add(fieldNone)
        else p.fields.forEach { add(field(p, it)) }
        p.lines.forEach { add(attribute(it)) }
        // Blame needs a place other than NONE and at least one field in state "none".
        if (p.place != GroupProfile.Place.NONE && p.fields.any { it.state == "none" }) add(blame)
        val doorway = FamilyTexts.doorway(p)
        // If outside has centers but doorway returns none, no outside key appears, not even the
        // frame.
        if (p.outside.isEmpty()) add(outsideNone)
        else if (doorway.isNotEmpty()) {
            add(outsideFrame)
            doorway.forEach { add(outside(it)) }
        }
        if (p.emotional) {
            // waves() already checks emotional, so this guard mainly keeps waveFrame off
            // non-emotional groups.
            add(waveFrame)
            addAll(waves(p))
        }
        addAll(workWith(p))
        addAll(leading(p))
        add(intro)
    }

    fun workWith(p: GroupProfile): List<TextKey> = buildList {
        add(ledby(p))
        p.openCenters.forEach { add(ledby(it)) }
    }

    fun leading(p: GroupProfile): List<TextKey> = buildList {
        add(lead(p))
        if (p.emotional) add(leadEmotions)
        add(leadEgo(p))
    }

    /**
     * distinct keeps the first of equal keys, so two equal entries in p.lines give one attribute
     * key.
     */
    fun all(chart: Chart): List<TextKey> = team(GroupProfile.of(chart)).distinct()
}
