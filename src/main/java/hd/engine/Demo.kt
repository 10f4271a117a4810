/*
 * Turns a list of gate numbers into a printed report. The numbers come from the command line, or a
 * fixed default set when there are none. Each gate becomes an activation, and all of them feed one
 * Definition. That Definition is then queried section by section: closed channels, center states,
 * areas, type, authority, hanging and dormant gates, and the gates that would close new channels.
 * All text comes from Names, GapText and Derived; report only arranges it, so it can be called
 * without main.
 */
package hd.engine

/**
 * Демо: раскладывает любые активированные ворота (без аргументов — фиксированный набор).
 */
fun main(args: Array<String>) {
    // With no arguments the defaults are used. Otherwise any argument that is not an integer in
    // 1..64, such as "65" or "x", aborts with IllegalStateException before anything prints.
    // Repeated gates are accepted as given.
    val gates =
            if (args.isEmpty()) listOf(34, 57, 20, 11, 56, 6, 59)
            else
                    args.map {
                        it.toIntOrNull()?.takeIf { g -> g in 1..64 }
                                ?: error("не номер ворот: $it (ожидались числа 1..64)")
                    }
    println(report(gates))
}

/**
 * Полный человекочитаемый разбор набора ворот. Никакой науки здесь: каждое решение принял движок.
 */
fun report(gates: List<Int>): String {
    val activations =
            gates.map {
                // Planet and side are fixed because the report works from gates alone. Each gate
                // is placed at the position Wheel returns for that gate's start.
                Activation(Planet.SUN, Side.PERSONALITY, Wheel.positionOf(Wheel.gateStart(it)))
            }
    val d = Definition(activations)
    return buildString {
                // Local helper over the builder. The default empty string produces the blank
                // separator lines.
                fun line(s: String = "") = appendLine(s)

                line("=".repeat(64))
                line("АКТИВИРОВАННЫЕ ВОРОТА: ${gates.sorted().joinToString(", ")}")
                line("=".repeat(64))
                line()

                line("ЗАМКНУТЫЕ КАНАЛЫ (${d.definedChannels.size})")
                if (d.definedChannels.isEmpty()) {
                    line("  нет — ни одна пара ворот не сложилась в канал")
                } else {
                    d.definedChannels.sortedBy { it.a }.forEach { ch ->
                        val a1 = GATE_CENTER[ch.a - 1]
                        val a2 = GATE_CENTER[ch.b - 1]
                        line("  ${Names.of(ch)}")
                        line("      ${Names.of(a1)} — ${Names.of(a2)}")
                    }
                }
                line()

                line("ЦЕНТРЫ")
                // Centers are listed in enum declaration order, each padded to 22 characters so
                // the states line up.
                Center.entries.forEach { c ->
                    line("  ${Names.of(c).padEnd(22)} ${Names.of(d.stateOf(c))}")
                }
                line()

                line("ОПРЕДЕЛЕНИЕ: ${Names.splitName(d.splitCount)} (областей: ${d.splitCount})")
                d.areas.forEachIndexed { i, area ->
                    line("  область ${i + 1}: ${area.map(Names::of).sorted().joinToString(", ")}")
                }
                GapText.of(d).forEach { line(it) }
                line()

                line("ТИП: ${Names.of(Derived.type(d))}")
                line("  сакрал определён: ${yesNo(d.isDefined(Center.SACRAL))}")
                line("  горло связано с мотором: ${yesNo(d.throatConnectedToMotor)}")
                // Motor details are printed only when the throat is defined. throatMotors is the
                // subset of defined motors that Definition reports as connected to the throat.
                if (d.isDefined(Center.THROAT)) {
                    val motors = Definition.MOTORS.filter(d::isDefined)
                    val throatMotors = motors.filter { d.connected(it, Center.THROAT) }
                    line("  моторы определены: ${labels(motors)}")
                    line("  из них связаны с горлом: ${labels(throatMotors)}")
                }
                line()

                line("АВТОРИТЕТ: ${Names.of(Derived.authority(d))}")
                line()

                line(
                        "ВИСЯЩИЕ ВОРОТА (${d.hangingGates.size}) — в определённых центрах"
                )
                line(if (d.hangingGates.isEmpty()) "  нет" else "  ${d.hangingGates.sorted().joinToString(", ")}")
                line()
                line(
                        "СПЯЩИЕ ВОРОТА (${d.dormantGates.size}) — в неопределённых центрах"
                )
                line(
                        if (d.dormantGates.isNotEmpty())
                                "  ${d.dormantGates.sorted().joinToString(", ")}"
                        else "  нет"
                )
                line()

                line(
                        "ЧТО ЗАМКНЁТ НОВЫЙ КАНАЛ (${d.triggerGates.size} ворот)"
                )
                line("  вход тела в эти ворота достраивает канал — основа уведомлений")
                // toSortedMap orders the entries by gate number. Each gate then lists the channels
                // it would complete, sorted by their first gate.
                d.triggerGates.toSortedMap().forEach { (gate, completed) ->
                    line("  ворота $gate замкнут:")
                    completed.sortedBy { it.a }.forEach { line("      ${Names.of(it)}") }
                }
            }
            .toString()
}

private fun yesNo(b: Boolean) = if (b) "да" else "нет"

/**
 * Returns "нет" for an empty collection, otherwise the sorted center names.
 */
private fun labels(cs: Collection<Center>) =
        if (cs.isEmpty()) "нет" else cs.map(Names::of).sorted().joinToString(", ")
