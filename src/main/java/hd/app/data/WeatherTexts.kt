package hd.app.data

import hd.engine.Definition
import hd.engine.GATE_CENTER

/** The weather blocks' text keys. */
object WeatherTexts {

    /** «Как это работает?» block. */
    val how = TextKey("weather.how", "part=full")

    /** «На что смотреть» block. */
    val watch = TextKey("weather.watch", "part=full")

    /** The calm lead, used when no other lead applies. */
    val calm = TextKey("weather.lead", "rel=none")

    fun sky(color: Int) = TextKey("weather.sky", "color=$color")

    /** Another's sky pulling for your Motivation. */
    fun own(motivation: Int) = TextKey("weather.own", "color=$motivation")

    /** Your own sky away from your Motivation — the transfer. */
    fun transfer(motivation: Int) = TextKey("weather.transfer", "color=$motivation")

    /**
     * The relation is always own or away, never none. The none relation belongs to the calm lead.
     */
    fun view(own: Boolean) = TextKey("weather.view", "rel=" + if (own) "own" else "away")

    /** A cell of the balance. */
    fun cell(c: MindCell) = TextKey("weather.cell", "cell=${c.key}")

    /** The pull leads for a color; the calm lead when there are none. */
    fun leads(form: MindForm, color: Int): List<TextKey> = buildList {
        // A pull that is neither OWN nor AWAY adds no Motivation lead.
        when (Pull.of(color, form.motivation)) {
            Pull.OWN -> add(own(form.motivation))
            Pull.AWAY -> add(transfer(form.motivation))
            else -> {}
        }
        // The view lead is independent of the Motivation lead, so a color can yield two leads.
        when (Pull.of(color, form.view)) {
            Pull.OWN -> add(view(true))
            Pull.AWAY -> add(view(false))
            else -> {}
        }
        // This checks only what was added above, so calm appears only when neither Motivation nor
        // view pulls.
        if (isEmpty()) add(calm)
    }

    /** A fear's center key plus how it touches you.
     *  Null for a link that is not among the shown links. */
    fun fears(t: FearTouch): TextKey? =
        if (t.link in SHOWN_LINKS) TextKey("weather.fears", "center=${t.kind.key} rel=${t.link.key}") else null

    /** Every fear key the chart gives, in [FearCenter.entries] order. */
    fun fearsAll(d: Definition): List<TextKey> = buildList {
        for (c in FearCenter.entries) {
            // GATE_CENTER is indexed from zero while gates run 1 to 64, hence the offset.
            val gates = (1..64).filter { GATE_CENTER[it - 1] == c.center }
            val links = when {
                // A center that is not undefined gets only the absent link.
                c.center !in d.undefinedCenters -> listOf(FearLink.ABSENT)
                // An undefined center: a hit when an inactive gate of it has an active
                // harmonic, a pair when one of its gates is active, and always loud.
                else -> listOfNotNull(
                    if (gates.any { g -> g !in d.activeGates &&
                        FalseSelf.harmonics(g).any { it in d.activeGates } }) FearLink.HIT else null,
                    if (gates.any { it in d.activeGates }) FearLink.PAIR else null,
                    FearLink.LOUD
                )
            }
            // Keys follow FearCenter order. Within an undefined center the order is hit, pair,
            // then loud.
            for (r in links) add(TextKey("weather.fears", "center=${c.key} rel=${r.key}"))
        }
    }

    /** Every text the weather blocks can show, without repeats. */
    fun all(form: MindForm): List<TextKey> =
        (leads(form, 1).plus(sky(1))
            .plus(leads(form, 2)).plus(sky(2))
            .plus(leads(form, 3)).plus(sky(3))
            .plus(leads(form, 4)).plus(sky(4))
            .plus(leads(form, 5)).plus(sky(5))
            .plus(leads(form, 6)).plus(sky(6))
            .plus(MindCell.entries.map { cell(it) })
            .plus(how).plus(watch))
            .distinct()
}
