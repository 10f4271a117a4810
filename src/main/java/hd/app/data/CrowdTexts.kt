package hd.app.data

import hd.engine.ChannelDef
import hd.engine.Chart

/**
 * Text keys for the crowd reading of a [CrowdProfile]: fixed frame
 * keys plus keys derived from the profile's channels, gates and states.
 */
object CrowdTexts {
    val intro = TextKey("crowd.intro", "part=frame")
    val voiceFrame = TextKey("crowd.voice", "part=frame")
    val tieFrame = TextKey("crowd.tie", "part=frame")
    /**
     * Shares the "crowd.tie" key with tieFrame; only the part differs, so the two stay distinct
     * keys.
     */
    val tieSplit = TextKey("crowd.tie", "split=yes")
    val drift = TextKey("crowd.drift", "part=frame")

    /**
     * A profile that owns no channels gets a single key named by its state in place of per-channel
     * keys.
     */
    fun own(c: CrowdProfile): List<TextKey> =
        if (c.own.isEmpty()) listOf(TextKey("crowd.own", "state=${c.state}"))
        else c.own.map(::ownChannel)

    fun ownChannel(ch: ChannelDef) = TextKey("crowd.own", "channel=${ch.key}")
    fun pull(c: CrowdProfile) = TextKey("crowd.pull", "base=${c.pull}")
    fun mark(facets: String) = TextKey("crowd.mark", facets)
    fun throat(state: String) = TextKey("crowd.voice", "throat=$state")
    fun time(state: String) = TextKey("crowd.voice", "time=$state")
    /**
     * Reads "none" exactly when own() falls back to the state key, so the two stay consistent.
     */
    fun tieState(c: CrowdProfile) = TextKey("crowd.tie", "state=${if (c.own.isEmpty()) "none" else "own"}")
    fun tieBase(base: String) = TextKey("crowd.tie", "base=$base")
    fun gate(g: Int) = TextKey("crowd.gate", "gate=$g")
    fun lit(g: Int) = TextKey("crowd.lit", "gate=$g")

    /**
     * The passages of a chart's crowd reading, in the composer's
     * fixed order.
     */
    fun crowd(c: CrowdProfile): List<TextKey> = buildList {
        add(drift)
        addAll(own(c))
        c.waGates.forEach { add(gate(it)) }
        add(pull(c))
        c.lit.forEach { add(lit(it)) }
        add(voiceFrame)
        c.throat.forEach { add(throat(it)) }
        c.time.forEach { add(time(it)) }
        add(tieFrame)
        add(tieState(c))
        c.bases.forEach { add(tieBase(it)) }
        // A split of 0 or 1 adds nothing.
        if (c.split >= 2) add(tieSplit)
        c.marks.forEach { add(mark(it)) }
        add(intro)
    }

    /** Every distinct crowd key a chart reaches. */
    fun all(chart: Chart): List<TextKey> = crowd(CrowdProfile.of(chart)).distinct()
}
