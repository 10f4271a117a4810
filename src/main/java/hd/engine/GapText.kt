package hd.engine

/**
 * Текстовое описание разрывов определения: чего не хватает и какими каналами
 * разрыв можно замкнуть.
 */
object GapText {

    /** Сколько вариантов показывать в разрыве прежде чем сократить. */
    private const val SHOWN = 8

    fun of(definition: Definition): List<String> {
        val out = mutableListOf<String>()
        val independentGaps = Splits.independentGaps(definition)
        for (gap in independentGaps) {
            out.add("  разрыв ${Names.of(gap.kind)}: не хватает ${gap.cost} ворот")
            when (gap.kind) {
                GapKind.NARROW ->
                    out.add("    закрывают любые из: ${gap.narrowGates.sorted().joinToString(", ")}")
                else -> { // прочие разрывы: перечисляем мосты, не больше SHOWN
                    for (bridge in gap.bridges.take(SHOWN))
                        out.add("    ${route(definition, bridge)}")
                    // This is zero or negative when there are at most SHOWN bridges, so no tail
                    // line is added.
                    val rest = gap.bridges.size - SHOWN
                    if (rest > 0) out.add("    ... и ещё $rest ${ways(rest)}")
                }
            }
        }
        // Разрывы, не вошедшие в независимые: закроются вместе с ними.
        val further = Splits.gaps(definition).size - independentGaps.size
        if (further > 0) {
            val word = if (further == 1) "пара областей закроется сама" else "пары областей закроются сами"
            out.add("  (ещё $further $word, когда закроются эти)")
        }
        return out
    }

    // Каналы моста через « + », уже имеющиеся помечены; в скобках — недостающие ворота.
    private fun route(d: Definition, b: Bridge): String {
        // A channel is marked as present only when both of its gates are active.
        val parts = b.channels.map { ch ->
            val missing = listOf(ch.a, ch.b).count { it !in d.activeGates }
            "${ch.key}${if (missing == 0) " (есть)" else ""}"
        }
        return "${parts.joinToString(" + ")}  (нет ${b.missingGates.sorted().joinToString(", ")})"
    }

    private fun ways(n: Int): String {
        // Russian plural form: 1 and 21 give вариант; 2–4 and 22 give варианта; 5 and 11–14 give
        // вариантов.
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            mod10 == 1 && mod100 != 11 -> "вариант"
            mod10 in 2..4 && mod100 !in 12..14 -> "варианта"
            else -> "вариантов"
        }
    }
}
