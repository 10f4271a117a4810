package hd.app.data

import hd.engine.Chart
import hd.engine.Side

/** The readable parts of one tone-chain pass. */
object PhsTexts {

    val how = TextKey("phs.how", "part=full")

    fun chain(c: ToneChain) = TextKey("phs.chain", "color=${c.color} line=${c.line} tone=${c.tone}")

    fun authority(chart: Chart, c: ToneChain) = TextKey(
        "phs.authority",
        "authority=${authorityKey(chart.authority)} tone=${c.tone} type=${strategyKey(chart.type)}",
    )

    fun place(n: NodeChain) = TextKey("phs.place", "color=${n.color} tone=${n.tone}")

    fun stream(s: ToneStream) = TextKey("phs.stream", "state=${s.state.key} tone=${s.tone}")

    /** The whole pass, in the order it should stand; read on the design side. */
    fun all(chart: Chart): List<TextKey> {
        // Every part reads the design side, so chain, authority, place and stream all agree.
        val side = Side.DESIGN
        // Built once, so chain, authority and stream all quote the same tone.
        val c = ToneChain.of(chart, side)
        return listOf(
            how,
            chain(c),
            authority(chart, c),
            place(NodeChain.of(chart, side)),
            stream(c.stream),
        )
    }
}
