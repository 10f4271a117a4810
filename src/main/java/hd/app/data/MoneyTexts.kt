/*
 * Turns a chart into the ordered list of text keys for its Money Profile reading. Each builder
 * pairs a section name with a selector drawn from a MoneyProfile field. all() reads the chart into
 * one MoneyProfile and appends keys section by section, with leaks() supplying the leak section,
 * then drops repeats at the end.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.Chart

/**
 * Money Profile text keys, assembled in reading order.
 */
object MoneyTexts {

    val intro = TextKey("money.intro", "part=frame")
    val steps = TextKey("money.intro", "part=steps")
    val mix = TextKey("money.flow", "part=mix")
    val thirdsFrame = TextKey("money.line3", "part=frame")
    val thirdsNone = TextKey("money.line3", "part=none")

    val leakDefense = TextKey("money.leak", "circuit=defense")

    fun type(m: MoneyProfile) = TextKey("money.type", "type=${m.typeKey}")

    fun ego(m: MoneyProfile) = TextKey("money.ego", "state=${m.ego.key}")

    // a null centre reads as "none"
    fun tool(c: Center?) = TextKey("money.tool", "center=${c?.let { MoneyProfile.centerKey(it) } ?: "none"}")

    fun market(c: Center?) = TextKey("money.market", "center=${c?.let { MoneyProfile.centerKey(it) } ?: "none"}")

    fun leak(c: Center) = TextKey("money.leak", "center=${MoneyProfile.centerKey(c)}")

    /**
     * Any ego other than DEFINED, EMPTY included, selects the open copy.
     */
    fun leakEgo(m: MoneyProfile) =
        TextKey("money.leak", "center=ego state=${if (m.ego == MoneyProfile.Ego.DEFINED) "defined" else "open"}")

    fun leakFlow(f: MoneyProfile.Flow) = TextKey("money.leak", "flow=${f.key}")

    fun flow(f: MoneyProfile.Flow, s: MoneyProfile.FlowState) =
        TextKey("money.flow", "flow=${f.key} state=${s.key}")

    fun kind(k: MoneyProfile.Kind) = TextKey("money.circuit", "circuit=${k.key}")

    // splits above four share one key
    fun definition(split: Int) = TextKey("money.definition", "split=${split.coerceAtMost(4)}")

    fun profile(chart: Chart) =
        TextKey("money.profile", "profile=${chart.profile.personality}-${chart.profile.design}")

    /**
     * Phase is zero-based here: phase 0 selects phase=1.
     */
    fun sixth(phase: Int) = TextKey("money.line6", "phase=${phase + 1}")

    fun gate(g: Int) = TextKey("money.gate3", "gate=$g")

    fun side(t: MoneyProfile.Third) = TextKey("money.gate3", "side=${t.sideKey}")

    fun authority(chart: Chart) =
        TextKey("money.authority", "authority=${authorityKey(chart.authority)}")

    /** The leak readings: open centres, the ego, flows standing as channels, defence circuitry. */
    fun leaks(m: MoneyProfile): List<TextKey> = buildList {
        // Each open non-ego centre adds one leak key, in Center order.
        m.markets.forEach { add(leak(it)) }
        add(leakEgo(m))
        MoneyProfile.Flow.entries
            .filter { m.state(it) == MoneyProfile.FlowState.CHANNEL }
            .forEach { add(leakFlow(it)) }
        // Defence circuitry adds one fixed key however many defence channels are defined.
        if (MoneyProfile.Kind.DEFENSE in m.kinds) add(leakDefense)
    }

    fun all(chart: Chart, phase: Int?): List<TextKey> {
        val m = MoneyProfile.of(chart)
        val keys = mutableListOf(intro, steps, type(m), ego(m))
        // An empty list still yields one key, center=none, so the section is never silent.
        if (m.tools.isEmpty()) keys.add(tool(null))
        else m.tools.forEach { keys.add(tool(it)) }
        if (m.markets.isEmpty()) keys.add(market(null))
        else m.markets.forEach { keys.add(market(it)) }
        keys += leaks(m)
        // Every flow adds one state key, a NONE state included.
        MoneyProfile.Flow.entries.forEach { keys.add(flow(it, m.state(it))) }
        if (m.mix) keys.add(mix)
        m.kinds.forEach { keys.add(kind(it)) }
        // A split of 0 adds nothing; a split of 6 reads as split=4.
        if (m.split > 0) keys.add(definition(m.split))
        keys.add(profile(chart))
        // The 6th-line key needs both a 6 in the profile and a phase from the caller.
        if (m.sixth && phase != null) keys.add(sixth(phase))
        if (m.thirds.isEmpty()) keys.add(thirdsNone)
        else {
            keys.add(thirdsFrame)
            m.thirds.forEach {
                keys.add(gate(it.gate))
                keys.add(side(it))
            }
        }
        keys.add(authority(chart))
        // distinct keeps the first of any equal keys, judged by TextKey's own equality, so later
        // duplicates drop out while the order stays as built.
        return keys.distinct()
    }
}
