/*
 * Renders a Penta as a plain-text report that only formats the Penta's own properties and computes
 * nothing itself. The report runs top to bottom: a member header, a verdict on whether the group
 * works, gates by group with their holders and lines, then the status of each channel. After those
 * come defined and open centers, line counts, and the fixings members give each other. Member
 * indices become names by position, falling back to a 1-based label when names is shorter than the
 * member list.
 */
package hd.engine

// Отчёт о пенте для печати. Имена — из Names.
// Строится из [Penta], ничего не считает сам.

object PentaReport {

    fun of(penta: Penta, names: List<String> = emptyList()): String = buildString {
        // Indices are zero-based, so with no names, member 0 prints as "участник 1".
        fun nameOf(i: Int): String = names.getOrNull(i) ?: "участник ${i + 1}"
        // Only counts 2 through 4 take the "человека" form: 3 gives "3 человека", while 1 and 5
        // give "1 человек" and "5 человек".
        fun people(n: Int): String =
            n.toString() + if (n in 2..4) " человека" else " человек"

        line("=".repeat(76))
        line("ПЕНТА: ${people(penta.members.size)}")
        for (i in penta.members.indices) line("  ${i + 1}. ${nameOf(i)}")
        line("=".repeat(76))
        line()
        line(
            if (penta.isFunctional) "РАБОЧАЯ: собраны все шесть каналов. Это редкость."
            else "ДЫРЯВАЯ: пробелов ${penta.gaps.size} из шести каналов.",
        )
        line()

        // Ворота пенты по группам: кто держит каждые ворота и какими линиями.
        val groups = listOf(
            "ГОРЛОВОЙ" to listOf(31, 8, 33),
            "ДЖИ, верх" to listOf(7, 1, 13),
            "ДЖИ, низ" to listOf(15, 2, 46),
            "САКРАЛЬНЫЙ" to listOf(5, 14, 29),
        )
        for ((title, gates) in groups) {
            line(title)
            for (g in gates) {
                // first throws NoSuchElementException if penta.slots has no slot for a listed
                // gate, so the slots must cover all twelve gates named here.
                val s = penta.slots.first { it.gate == g }
                val role = Names.pentaRole(g)
                if (!s.isHeld) {
                    line("  %-3d %-18s —".format(g, role))
                    continue
                }
                val who = s.holders.joinToString("; ") { h ->
                    "${nameOf(h.member)} ${h.activations.joinToString(", ") { "$g.${it.line}" }}"
                }
                line("  %-3d %-18s %s".format(g, role, who))
            }
            line()
        }

        // Каналы пенты: закрыт ли канал и между разными ли людьми.
        line("КАНАЛЫ ПЕНТЫ")
        for (st in penta.channels) {
            val ch = st.channel
            val name = Names.pentaRole(ch.upper) + " — " + Names.pentaRole(ch.lower)
            // Branch order matters: an open channel lists its missing gates before sharing is
            // checked.
            val status = when {
                !st.isClosed -> "ПРОБЕЛ: нет ${st.missing.joinToString(", ")}"
                st.isShared -> "есть, между разными людьми"
                else -> "есть, но оба конца у одного человека"
            }
            line("  %-7s %-42s %s".format(ch.key, name, status))
        }
        line()

        // Центры: сколько определено и сколько открыто из девяти.
        val open = penta.openCenters
        // Nine centers in total, so three open centers print as "6-3".
        line("ЦЕНТРЫ: ${9 - open.size}-${open.size}  (определено — открыто)")
        if (open.isNotEmpty()) {
            line("  открыты: ${open.joinToString(", ") { Names.of(it) }}")
        }
        line()

        line("ЛИНИИ В ВОРОТАХ ПЕНТЫ (активаций ${penta.pentaActivations})")
        // getValue throws unless lineCounts has a key for every line from 1 to 6.
        line("  " + (1..6).joinToString("  ") { "$it: ${penta.lineCounts.getValue(it)}" })
        line()

        // Фиксации друг на друга, по воротам, линии и получателю.
        val own = penta.gainedFixings
        line("ФИКСАЦИИ ДРУГ НА ДРУГА (${own.size})")
        if (own.isEmpty()) {
            line("  никто никому ничего не добавил")
        } else for (f in own.sortedWith(compareBy({ it.gate }, { it.line }, { it.to }))) {
            val from = f.from.joinToString(", ") { nameOf(it) }
            val inPenta = if (f.gate in PENTA_GATES) "  [в пенте]" else ""
            line("  %-6s %-14s %-12s от: %s%s".format(
                "${f.gate}.${f.line}", nameOf(f.to), Names.of(f.kind), from, inPenta,
            ))
            val src = Names.of(f.hit.planet)
            val how = Names.of(f.hit.source)
            // Only indirect hits print the gate.line of the activation they came through.
            val at = if (f.hit.source == FixingSource.DIRECT) "" else " ${f.hit.by.gate}.${f.hit.by.line}"
            line("         %s %s%s".format(src, how, at))
        }
    }

    /**
     * Returns the builder, so a call can be chained.
     */
    private fun StringBuilder.line(s: String = "") = append(s).append('\n')
}
