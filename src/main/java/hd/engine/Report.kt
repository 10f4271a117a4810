/*
 * Builds a plain-text report from an already computed Chart, one section after another in a fixed
 * order. The sections cover type, authority, profile, definition, cross, variables, node pairs,
 * per-planet activations, fixings, Chiron, distribution, defined channels, centers, and hanging
 * and dormant gates. Every row is appended through the private line helper to a single
 * StringBuilder, so the output order is exactly the call order in of. Display names come from
 * Names.of, while cell, mark, arrow and angleName format individual values into fixed-width
 * columns.
 */
package hd.engine

/**
 * Текстовый отчёт по уже посчитанной диаграмме — всё, что Chart отдал, расписано списком.
 */
object Report {

    fun of(chart: Chart): String = buildString {
        val definition = chart.definition

        line("ТИП:        ${Names.of(chart.type)}")
        line("АВТОРИТЕТ:  ${Names.of(chart.authority)}")
        line("ПРОФИЛЬ:    ${chart.profile}")
        line("ОПРЕДЕЛЕНИЕ: ${Names.of(Splits.kindOf(definition))}")
        // Areas are numbered from 1, and the names inside each area are sorted so the row does not
        // depend on the area's iteration order.
        definition.areas.forEachIndexed { index, area ->
            line("  область ${index + 1}: ${area.map { Names.of(it) }.sorted().joinToString(", ")}")
        }
        GapText.of(definition).forEach { line(it) }

        line("КРЕСТ:      ${angleName(chart.cross.angle)} ${chart.cross.gates.joinToString("/")}")

        val ph = chart.variables
        line("ПЕРЕМЕННЫЕ: ${ph.family}")
        val labels = listOf("питание", "среда", "сознание", "взгляд")
        // zip pairs the labels with ph.all by position and stops at the shorter list, so at most
        // four variables are printed.
        labels.zip(ph.all).forEach { (where, a) ->
            val kind = if (a.group == VariableGroup.DEPENDENT) "зависимая" else "независимая"
            val side = if (a.side == Side.DESIGN) "дизайн" else "личность"
            line("  ${where.padEnd(9)}${arrow(a.arrow)}  $kind, $side, тон ${a.tone}  " +
                "(${a.leading.gate}.${a.leading.line} и ${a.opposite.gate}.${a.opposite.line})")
        }

        line()
        line("УЗЛОВЫЕ ПАРЫ (накрест между сторонами)")
        chart.nodePairs.forEach { pair ->
            val d = pair.design
            val p = pair.personality
            val kind = Names.of(pair.kind).padEnd(15)
            // Both suffixes become empty strings when they do not apply, so a plain pair ends
            // right after the personality gate.line.
            val channel = pair.channel?.let { "   замыкают канал ${it.key}" } ?: ""
            val sameGate = if (pair.sameGate) "   одни и те же ворота" else ""
            line("  $kind" +
                "дизайн ${Names.of(d.planet)} ${d.gate}.${d.line}  +  " +
                "личность ${Names.of(p.planet)} ${p.gate}.${p.line}$channel$sameGate")
        }

        line()
        val fixings = chart.fixings
        line("АКТИВАЦИИ            ДИЗАЙН              ЛИЧНОСТЬ            " +
            "(^ экзальтация, v падение, * обе)")
        line("                     ворота.линия  цвет.тон.база")

        val byPlanet = chart.activations.groupBy { it.planet }
        // Rows follow Planet enum order rather than map order; planets without activations get no
        // row, and only the first activation per side is shown.
        Planet.entries.forEach { planet ->
            val list = byPlanet[planet] ?: return@forEach
            val d = list.firstOrNull { it.side == Side.DESIGN }
            val p = list.firstOrNull { it.side == Side.PERSONALITY }
            line("  ${Names.of(planet).padEnd(18)}${cell(d, fixings)}  ${cell(p, fixings)}")
        }

        line()
        line("ФИКСАЦИИ (${fixings.fixedLines.size} линий из ${fixings.occupiedLines.size} занятых)")
        if (fixings.fixedLines.isEmpty()) {
            line("  нет — ни одно фиксирующее тело не дотянулось до своей линии")
        }
        // Each fixed line lists every activation, from either side, sitting on that exact gate and
        // line.
        fixings.fixedLines.forEach { state ->
            val planets = chart.activations
                .filter { it.gate == state.gate && it.line == state.line }
                .joinToString(", ") {
                    val side = if (it.side == Side.DESIGN) "дизайн" else "личность"
                    "${Names.of(it.planet)} ($side)"
                }
            line("  ${state.gate}.${state.line}".padEnd(9) + planets)
            state.hits.forEach { hit ->
                val via = if (hit.source == FixingSource.DIRECT) "" else " ${hit.by.gate}.${hit.by.line}"
                line("      ${Names.of(hit.kind).padEnd(13)}${Names.of(hit.planet).padEnd(15)}${Names.of(hit.source)}$via")
            }
        }

        line()
        val chironDesign = chart.positionOf(Planet.CHIRON, Side.DESIGN)
        val chironPerson = chart.positionOf(Planet.CHIRON, Side.PERSONALITY)
        // The section appears only if at least one side has a Chiron position; a missing side is
        // printed as a dash.
        if (chironDesign != null || chironPerson != null) {
            line("ХИРОН — вне определения, активаций не делает")
            addActivation("дизайн", chironDesign)
            addActivation("личность", chironPerson)
            line("  нужен для возвращения Хирона — цикла около пятидесяти лет")
            line()
        }

        line("РАСПРЕДЕЛЕНИЕ (активаций ${chart.distribution.total}: " +
            "дизайн ${chart.distribution(Side.DESIGN).total}, " +
            "личность ${chart.distribution(Side.PERSONALITY).total})")
        val distribution = chart.distribution
        // getValue needs byLine to hold every key from 1 to 6 and throws otherwise; the group and
        // quarter rows likewise need every enum entry.
        line("  линии:     " + (1..6).joinToString("  ") { "$it: ${distribution.byLine.getValue(it)}" })
        line("  группы:    " + CircuitGroup.entries.joinToString("  ") {
            "${Names.of(it)}: ${distribution.byGroup.getValue(it)}"
        })
        line("  четверти:  " + Quarter.entries.joinToString("  ") {
            "${Names.of(it)}: ${distribution.byQuarter.getValue(it)}"
        })
        line("  различных ворот: ${distribution.distinctGates} из 64")

        line()
        line("ЗАМКНУТЫЕ КАНАЛЫ (${definition.definedChannels.size})")
        // Channels are ordered by their a field.
        definition.definedChannels.sortedBy { it.a }.forEach { channel ->
            line("  ${Names.of(channel)}")
        }

        line()
        line("ЦЕНТРЫ")
        Center.entries.forEach { center ->
            line("  ${Names.of(center).padEnd(22)}${Names.of(definition.stateOf(center))}")
        }

        line()
        line("ВИСЯЩИЕ ВОРОТА (${definition.hangingGates.size}) — в определённых центрах")
        // Gate numbers are sorted ascending; an empty set prints "нет" instead.
        line(if (definition.hangingGates.isEmpty()) "  нет"
            else "  " + definition.hangingGates.sorted().joinToString(", "))

        line()
        line("СПЯЩИЕ ВОРОТА (${definition.dormantGates.size}) — в неопределённых центрах")
        line(if (definition.dormantGates.isEmpty()) "  нет"
            else "  " + definition.dormantGates.sorted().joinToString(", "))
    }

    private fun StringBuilder.line(text: String = "") {
        appendLine(text)
    }

    /** Строка со стороной и её воротами.линией, либо прочерком, если активации нет. */
    private fun StringBuilder.addActivation(label: String, a: Activation?) {
        val gateLine = a?.let { "${it.gate}.${it.line}" } ?: "—"
        // %-10s left-justifies the label in ten columns, for example "дизайн" followed by four
        // spaces.
        line("  %-10s %s".format(label, gateLine))
    }

    /**
     * Builds a 20-column cell: gate.line plus mark padded to 9, then color.tone.base padded to 11.
     * For example, "10.3 ^" is followed by three spaces. A missing activation still fills 20
     * columns with a dash.
     */
    private fun cell(a: Activation?, fx: Fixings): String {
        if (a == null) return "—".padEnd(20)
        val position = Wheel.positionOf(a.position.longitude, true)
        val gate = "${a.gate}.${a.line}${mark(fx.stateOf(a))}".padEnd(9)
        val pictures = "${position.color}.${position.tone}.${position.base}".padEnd(11)
        return gate + pictures
    }

    /** Экзальтация / падение / обе сразу. */
    private fun mark(s: LineState): String = when {
        // isBoth is checked first, so a line with both exaltation and detriment shows "*" rather
        // than "^".
        s.isBoth -> " *"
        s.exaltation != null -> " ^"
        s.detriment != null -> " v"
        else -> ""
    }

    /**
     * Any value other than LEFT prints ">".
     */
    private fun arrow(a: Arrow) = if (a == Arrow.LEFT) "<" else ">"

    /**
     * The when has no else branch, so it must name every CrossAngle entry to compile.
     */
    private fun angleName(a: CrossAngle) = when (a) {
        CrossAngle.RIGHT -> "Правый угол"
        CrossAngle.JUXTAPOSITION -> "Juxtaposition"
        CrossAngle.LEFT -> "Левый угол"
    }
}
