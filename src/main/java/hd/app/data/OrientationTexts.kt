package hd.app.data

import hd.engine.Chart
import hd.engine.Side

/** Text keys for the ORIENTATION block. */
object OrientationTexts {

    fun mind(o: Orientation) = TextKey("orientation.mind", "base=${o.sun}")

    fun disinterest(o: Orientation) = TextKey("orientation.disinterest", "base=${o.sun}")

    /**
     * View and place key on main, while the other base keys use the Sun.
     */
    fun view(o: Orientation) = TextKey("orientation.view", "base=${o.main}")

    fun body(o: Orientation) = TextKey("orientation.body", "base=${o.sun}")

    fun rejects(o: Orientation) = TextKey("orientation.rejects", "base=${o.sun}")

    fun place(o: Orientation) = TextKey("orientation.place", "base=${o.main}")

    fun bridge(o: Orientation) = TextKey("orientation.bridge", "relation=${relation(o)} side=${o.side.sideKey()}")

    fun kind(o: Orientation) = TextKey("orientation.kind", "kind=${o.kind.name.lowercase()} side=${o.side.sideKey()}")

    /** An edge key for a binary side, a focus or triangle key for a focused
     *  one, and nothing for the other kinds. */
    fun shade(o: Orientation): TextKey? = when (o.kind) {
        OrientationKind.BINARY -> TextKey("orientation.edge", "pair=${edgePair(o)} side=${o.side.sideKey()}")
        // A focused orientation without a focus falls back to the triangle key.
        OrientationKind.FOCUSED -> o.focus?.let { TextKey("orientation.focus", "base=$it side=${o.side.sideKey()}") }
            ?: TextKey("orientation.triangle", "side=${o.side.sideKey()}")
        else -> null
    }

    fun heard(mind: Orientation) = TextKey("orientation.heard", "base=${mind.sun}")

    fun shift(body: Orientation, mind: Orientation) =
        TextKey("orientation.shift", "pair=${body.sun}-${mind.sun}")

    val how = TextKey("orientation.how", "part=full")

    /** The whole block; empty when either side has no orientation. */
    fun all(chart: Chart): List<TextKey> {
        // The Personality orientation feeds the mind keys and the Design orientation feeds the
        // body keys.
        val m = Orientation.of(chart, Side.PERSONALITY) ?: return emptyList()
        val b = Orientation.of(chart, Side.DESIGN) ?: return emptyList()
        // The list order is the block's display order. Null shades are dropped, so the block has
        // 13 to 15 keys.
        return listOfNotNull(
            mind(m),
            disinterest(m),
            view(m),
            body(b),
            rejects(b),
            place(b),
            bridge(m),
            bridge(b),
            kind(b),
            shade(b),
            kind(m),
            shade(m),
            heard(m),
            shift(b, m),
            how,
        )
    }

    /** Whether the link is the Sun's own base, connected to it in the matrix,
     *  or apart from it. */
    fun relation(o: Orientation): String =
        when {
            // Equality is checked before the matrix, so a link equal to the Sun always reads
            // "same".
            o.link == o.sun -> "same"
            o.matrix.connected(o.sun, o.link) -> "near"
            else -> "apart"
        }

    /** The side's own pairing, in base order, for naming an edge; "center"
     *  when either base is the matrix centre. */
    fun edgePair(o: Orientation): String {
        // Destructuring needs at least two bases and throws otherwise. Sorting makes the pair
        // independent of order: bases 5 and 2 give "2-5".
        val (a, b) = o.bases.sorted()
        return if (a == o.matrix.center || b == o.matrix.center) "center" else "$a-$b"
    }

    private fun Side.sideKey(): String = if (this == Side.DESIGN) "design" else "personality"
}
