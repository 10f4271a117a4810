package hd.app.data

import hd.engine.GateState
import hd.engine.Side

/**
 * Alles, was zu einem Link gesagt werden darf, als **Textschlüssel**.
 * Nichts Sprachliches wird hier gebaut: Zahlen (Gates) bleiben im Schlüssel
 * und gehen als Argument an die lokalisierte Vorlage.
 */
object LinkTexts {

    /**
     * Each key pairs an id with a parameter string; numbers such as gates stay inside it as
     * arguments.
     */
    val intro = TextKey("link.intro", "part=frame")

    // Absatz-Namen
    val carriers = TextKey("link.carriers", "part=full")
    val transits = TextKey("link.transits", "part=full")
    val how   = TextKey("link.how", "part=full")

    fun gate(g: Int) = TextKey("link.gate", "gate=$g")

    /**
     * DESIGN reads as "body", every other side as "mind"; body() words the same sides as
     * design/personality.
     */
    fun side(side: Side) =
        TextKey("link.side", "side=${if (side == Side.DESIGN) "body" else "mind"}")

    fun stand(s: LinkStand) = TextKey("link.stand", "stand=${s.key}")

    fun state(state: GateState) = TextKey("link.state", "state=${stateKey(state)}")

    /** Der Körper im Abschnitt: Ebene und Seite. */
    fun body(b: LinkBody) = TextKey(
        "link.body",
        "level=${b.level.key} side=${if (b.side == Side.DESIGN) "design" else "personality"}",
    )

    /** Gate und Seite eines Link-Gates. */
    fun deep(g: LinkGate) = TextKey(
        "link.deep",
        "gate=${g.gate} side=${if (g.side == Side.DESIGN) "body" else "mind"}",
    )

    // Eigenes Gate und das Partner-Gate, das im Chart noch fehlt.
    fun closer(own: Int, other: Int) = TextKey("link.closer", "other=$other own=$own")

    /** Die Drehachse an Bild und Blick — das Kompass-Wort im Abschnitt. */
    fun compass(s: StoryLine) =
        TextKey("link.compass", "body=${if (s.bodyLeft) "left" else "right"} " +
                "sight=${if (s.viewLeft) "left" else "right"}")

    /** Alle Schlüssel für eine Integrität, ohne Dubletten. */
    fun all(i: Integrity): List<TextKey> {
        val keys = mutableListOf<TextKey>()
        keys += intro
        keys += how
        keys += stand(i.stand)
        for (g in listOf(i.body, i.mind)) {
            keys += gate(g.gate)
            keys += side(g.side)
            keys += state(g.state)
        }
        // Carrier and transit sections only appear when some partner gate is missing from the
        // chart.
        if (i.closing.isNotEmpty()) {
            keys += carriers
            keys += transits
        }
        // Body and mind may share gate, side or state, so repeats are dropped and first-seen order
        // is kept.
        return keys.distinct()
    }

    /** Körper, Geist und Kompass — dahinter die fehlenden Partner-Gates. */
    fun deep(i: Integrity, s: StoryLine): List<TextKey> {
        val keys = mutableListOf(deep(i.body), deep(i.mind), compass(s))
        // One pair per missing partner, e.g. gate 10 with partners 20 and 57, only 20 in chart,
        // gives (10, 57).
        keys += closers(i).map { closer(it.first, it.second) }
        return keys.distinct()
    }

    /** Die Gates, deren Partner nicht im Chart liegen — als Paar (meins, deins). */
    fun closers(i: Integrity): List<Pair<Int, Int>> =
        listOf(i.body, i.mind).flatMap { g ->
            (g.partners - g.partnersInChart.toSet()).map { g.gate to it }
        }.distinct()
}
