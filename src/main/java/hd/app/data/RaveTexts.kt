/*
 * Builds text keys for the color, line and tone chain from the personality side of a chart. all()
 * returns them in a fixed order.
 */
package hd.app.data

import hd.engine.Chart
import hd.engine.Side

/** Ключи текстов раздела о цепочке цвета, линии и тона. */
object RaveTexts {
    val how = TextKey("rp.how", "part=full")
    val bridge = TextKey("rp.bridge", "part=full")

    fun chain(c: ToneChain) = TextKey("rp.chain", "color=${c.color} line=${c.line} tone=${c.tone}")

    /** Авторитет × тон. */
    fun authority(chart: Chart, c: ToneChain) =
        TextKey("rp.authority", "authority=${authorityKey(chart.authority)} tone=${c.tone}")

    fun transfer(c: ToneChain) =
        TextKey("rp.transfer", "color=${c.color} line=${c.line}")

    fun view(n: NodeChain) = TextKey("rp.view", "color=${n.color} tone=${n.tone}")

    fun stream(s: ToneStream) = TextKey("rp.stream", "state=${s.state.key} tone=${s.tone}")

    /** Линии дизайна и личности в профиле разнесены на три. */
    fun transitional(chart: Chart): Boolean = (chart.profile.design - chart.profile.personality + 6) % 6 == 3

    fun all(chart: Chart): List<TextKey> {
        val c = ToneChain.of(chart, Side.PERSONALITY)
        // takeIf gives null when transitional is false, and listOfNotNull drops it. For example,
        // design 4 and personality 1 give (4 - 1 + 6) % 6 = 3, so bridge is included.
        return listOfNotNull(
            how, chain(c), authority(chart, c), transfer(c),
            view(NodeChain.of(chart, Side.PERSONALITY)),
            stream(c.stream),
            bridge.takeIf { transitional(chart) },
        )
    }
}
