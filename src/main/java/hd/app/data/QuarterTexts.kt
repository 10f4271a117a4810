/*
 * Builds the text keys for the quarter section. Each key uses the "incarnation" group and a query
 * built from a Quarter's fields: its KEYS entry, sun gate, state or angle. all() sets the reading
 * order: main, chart, gate, angle and opposite, then the guest intro with one key per guest, then
 * the cycles intro with the cycle keys.
 */
package hd.app.data

/** Ключи текстов раздела о четверти. */
object QuarterTexts {
    val guestIntro = TextKey("incarnation", "part=guest")
    val cyclesIntro = TextKey("incarnation", "part=cycles")

    private fun key(q: Int) = Quarter.KEYS[q]

    fun main(q: Quarter) = TextKey("incarnation", "quarter=${key(q.home)}")
    fun chart(q: Quarter) = TextKey("incarnation", "part=chart quarter=${key(q.home)} state=${q.state}")
    fun gate(q: Quarter) = TextKey("incarnation", "gate=${q.sunGate} part=quarter")
    fun angle(q: Quarter) =
        TextKey("incarnation", "angle=${Quarter.angleKey(q.angle)} quarter=${key(q.home)}")
    /** Текст о противоположной четверти. */
    fun opposite(q: Quarter) =
        TextKey("incarnation", "part=opposite quarter=${key(q.opposite)}")
    fun guest(quarter: Int) = TextKey("incarnation", "part=guest quarter=${key(quarter)}")
    fun cycle(q: Quarter, quarter: Int) =
        if (quarter == q.home) TextKey("incarnation", "cycle=home")
        else TextKey("incarnation", "cycle=guest quarter=${key(quarter)}")

    fun all(q: Quarter, cycles: List<Quarter.InCycle>): List<TextKey> = buildList {
        add(main(q))
        add(chart(q))
        add(gate(q))
        add(angle(q))
        add(opposite(q))
        add(guestIntro)
        addAll(q.guests.map { guest(it) })
        add(cyclesIntro)
        // distinct() drops repeats, so several cycles whose quarter is home yield a single
        // cycle=home key.
        addAll(cycles.map { cycle(q, it.quarter) }.distinct())
    }
}
