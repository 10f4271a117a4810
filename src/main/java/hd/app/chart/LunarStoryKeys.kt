/*
 * Collects the set of text keys that one lunar story reading will look up, from the reading and
 * the natal chart. `of` walks the reading's parts in a fixed order and adds keys built by the
 * small formatter functions below, plus fixing keys built inline. Because the result is a set, a
 * key produced twice (the same gate line from two sources, say) appears once.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.Chart
import hd.engine.FixingKind
import hd.engine.HdType

/**
 * Ключи текстов лунной истории: какие тексты задействует чтение.
 */
internal object LunarStoryKeys {

    fun meeting(m: StoryMeeting): String =
        "cycle.lunarlink channel=${m.key} mind=${m.mindGate} view=full"

    /** Все ключи, которые задействует чтение для данной карты. */
    fun of(r: LunarStoryReading, natal: Chart): Set<String> = buildSet {
        add(mind(r.sunL))
        add(body(r.sunD))
        add(profile(r.sunL.line, r.sunD.line))
        // The no-meeting key stands in only when the list is empty; otherwise each meeting adds
        // its own key.
        if (r.meetings.isEmpty()) add(NO_MEETING)
        r.meetings.forEach { add(meeting(it)) }
        r.mine.forEach { add(mine(it.item)) }
        if (r.charged.isNotEmpty()) add(TRIGGER)
        // Charged items whose key is null add nothing beyond the shared trigger key.
        r.charged.forEach { c -> c.item.key?.let { add(longChannel(it)) } }
        r.centers.forEach { add(center(it)) }
        (r.main + r.rest).forEach { p ->
            if (p.theme && p.reading.program.isEmpty()) add(gate(p.act.gate))
            add(line(p.act.gate, p.act.line))
            // Pole is "up" only for EXALTATION; every other fixing kind maps to "down".
            p.fix.hits.forEach { h ->
                add(
                    "cycle.fix.${p.act.gate} line=${p.act.line} pole=" +
                        "${if (h.kind == FixingKind.EXALTATION) "up" else "down"} view=full"
                )
            }
        }
        r.long.forEach { item ->
            add("cycle.long kind=${item.kind.code} view=full")
            item.key?.let { add(longChannel(it)) }
            item.acts.forEach { a ->
                add(line(a.gate, a.line))
                // Fixing hits for long items come from the reading's fix state for each
                // activation, not from the item itself.
                r.fix.stateOf(a).hits.forEach { h ->
                    add(
                        "cycle.fix.${a.gate} line=${a.line} pole=" +
                            "${if (h.kind == FixingKind.EXALTATION) "up" else "down"} view=full"
                    )
                }
            }
        }
        r.lines.forEach { item ->
            item.monthHits.forEach { h ->
                add(
                    "cycle.fix.${item.gate} line=${item.line} pole=" +
                        "${if (h.kind == FixingKind.EXALTATION) "up" else "down"} view=full"
                )
            }
        }
        add(own(natal))
    }

    // Manifesting Generator идёт под ключом manifesting
    fun own(natal: Chart): String {
        // Without this branch the lowercased enum name would be "manifesting_generator".
        val type = if (natal.type == HdType.MANIFESTING_GENERATOR) "manifesting"
        else natal.type.name.lowercase()
        return lunarStoryKey("authority" to natal.authority.name.lowercase(), "type" to type)
    }

    fun mind(a: Activation) = "cycle.axis.${a.gate} line=${a.line} side=personality view=full"
    fun body(a: Activation) = "cycle.axis.${a.gate} line=${a.line} side=design view=full"

    fun gate(g: Int) = "gate.$g cycle=month view=full"
    fun line(g: Int, l: Int) = "gate.$g.$l cycle=month view=full"

    fun center(c: StoryCenter) =
        "cycle.lunarcenter center=${subjectId(c.month.center)} state=${c.textState} view=full"

    fun profile(mind: Int, body: Int) =
        "cycle.lunarlink profile=$mind-$body view=full"

    /**
     * CHANNEL items must carry a non-null channel; otherwise `!!` throws.
     */
    fun mine(item: MineItem) = if (item.kind == MineKind.CHANNEL)
        "cycle.mine channel=${item.channel!!.a}-${item.channel.b} " +
            "mine=${item.gate} view=full"
    else "cycle.mine gate=${item.gate} view=full"

    fun longChannel(key: String) = "cycle.long channel=$key view=full"
    const val TRIGGER = "cycle.long kind=trigger view=full"
    // ключ на случай, когда встреч нет
    const val NO_MEETING = "cycle.lunarlink part=none view=full"
}
