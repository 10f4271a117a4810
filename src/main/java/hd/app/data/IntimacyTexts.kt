/*
 * Builds ordered lists of text keys for the intimacy section from a profile derived from a chart.
 * Card functions each map one profile element to one key, and needs and story join these in a
 * fixed order. all derives the profile, builds the story, then drops duplicates. The only state is
 * the fixed frame keys and the center-name map.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.Chart

/** Text keys for the intimacy section, built from an [IntimacyProfile]. */
object IntimacyTexts {
    // === frames ===
    val intro = TextKey("intimacy.intro", "part=frame")
    val doorFrame = TextKey("intimacy.door", "part=frame")
    val openFrame = TextKey("intimacy.open", "part=frame")
    /**
     * Shares the id "intimacy.intro" with intro and how, so only the part attribute tells the
     * three apart.
     */
    val needFrame = TextKey("intimacy.intro", "part=need")
    val how       = TextKey("intimacy.intro", "part=how")

    // === cards ===
    fun door(d: IntimacyProfile.Door) = TextKey("intimacy.door", "gate=${d.gate} line=${d.line}")
    /**
     * A "resonance" state yields null, which listOfNotNull drops and mainDoor's elvis skips past.
     */
    fun doorState(p: IntimacyProfile): TextKey? =
        if (p.doorState == "resonance") null else TextKey("intimacy.door", "state=${p.doorState}")
    fun role(g: IntimacyProfile.GateLine) =
        TextKey("intimacy.role", if (g.same) "gate=59 state=same" else "gate=59 line=${g.line}")
    fun wave(g: IntimacyProfile.GateLine) =
        TextKey("intimacy.wave", if (g.same) "gate=6 state=same" else "gate=6 line=${g.line}")
    fun crisis(g: IntimacyProfile.GateLine) = TextKey("intimacy.crisis", "line=${g.line}")
    /**
     * getValue throws for any center missing from CENTER_KEYS.
     */
    fun open(c: Center) = TextKey("intimacy.open", "center=${CENTER_KEYS.getValue(c)}")

    // First resonating door, otherwise the door state card (null when the state is "resonance")
    fun mainDoor(p: IntimacyProfile): TextKey? = p.doors.firstOrNull { it.resonance }?.let { door(it) } ?: doorState(p)

    // === sequences ===
    fun closeness(p: IntimacyProfile): List<TextKey> =
        p.gate59.map { role(it) } + p.gate6.map { wave(it) }

    // Intro + door state + doors + closeness + crises + open centers
    fun needs(p: IntimacyProfile): List<TextKey> =
        listOfNotNull(intro, doorState(p)) + p.doors.map { door(it) } + closeness(p) +
            p.gate36.map { crisis(it) } + p.openCenters.map { open(it) }

    /**
     * Same order as needs, with doorFrame before the door cards, openFrame before the open
     * centers, and needFrame and how at the end.
     */
    fun story(p: IntimacyProfile): List<TextKey> =
        listOfNotNull(intro, doorFrame, doorState(p)) + p.doors.map { door(it) } + closeness(p) +
            p.gate36.map { crisis(it) } + openFrame + p.openCenters.map { open(it) } +
            needFrame + how

    /**
     * distinct keeps first occurrences in order, so two gate-59 "same" entries yield one role key.
     */
    fun all(chart: Chart): List<TextKey> = story(IntimacyProfile.of(chart)).distinct()

    private val CENTER_KEYS = mapOf(
        Center.HEAD to "head", Center.AJNA to "ajna", Center.THROAT to "throat",
        Center.G to "g", Center.HEART to "heart", Center.SPLEEN to "spleen",
        Center.SOLAR_PLEXUS to "plexus", Center.SACRAL to "sacral", Center.ROOT to "root"
    )
}
