/*
 * Summarizes a chart as its type, profile, authority, definition kind and per-gate activation
 * sides. `of` computes the summary from a saved chart's moment. `encode` turns it into a
 * space-separated string, and `decode` reads such a string back, returning null on any failure.
 */
package hd.app.data

import hd.engine.Authority
import hd.engine.DefinitionKind
import hd.engine.HdType
import hd.engine.Names
import hd.engine.Profile
import hd.engine.Side
import hd.engine.Splits

// Краткая сводка карты: тип, профиль, авторитет, определение и ворота.
data class ChartSummary(
    val type: HdType,
    val profile: Profile,
    val authority: Authority,
    val definition: DefinitionKind,
    // Стороны активаций по номеру ворот.
    val gates: Map<Int, Set<Side>> = emptyMap(),
) {
    // Короткая подпись: тип и профиль.
    val text: String get() = "${shortType(type)} $profile"

    // Строка хранения: тип, профиль, авторитет, определение и отметки
    // ворот 1..64 подряд; '-' — ворота без активаций.
    fun encode(): String = buildString {
        // Enum values are written by name so that decode can read them back with valueOf.
        append(type.name).append(' ')
        // The profile is written as personality/design, for example 5/1.
        append(profile.personality).append('/').append(profile.design).append(' ')
        append(authority.name).append(' ')
        append(definition.name).append(' ')
        append((1..64).joinToString("") { i ->
            val set = gates[i].orEmpty()
            when {
                set.size == 2 -> ""
                Side.DESIGN in set -> ""
                set.isEmpty() -> "-"
                else -> ""
            }
        })
    }

    companion object {
        // Разбирает строку хранения; при любой ошибке возвращает null.
        fun decode(s: String): ChartSummary? = runCatching {
            // Any exception is caught by runCatching and yields null, whether from too few parts,
            // a wrong cell count, a non-numeric profile or an unknown enum name.
            val parts = s.trim().split(*charArrayOf())
            val type = parts[0]; val profile = parts[1]
            val authority = parts[2]; val definition = parts[3]
            val cells = parts[4]
            require(cells.length == 64)
            val (personality, design) = profile.split(*charArrayOf()).map(String::toInt)
            // Cell index i maps to gate i+1. 'b' gives both sides, 'd' gives design only, and any
            // other character except '-' gives personality only. So cells starting "d-b" give gate
            // 1 design only, no entry for gate 2, and gate 3 both sides.
            ChartSummary(
                HdType.valueOf(type),
                Profile(personality, design),
                Authority.valueOf(authority),
                DefinitionKind.valueOf(definition),
                cells.withIndex().filter { it.value != '-' }.associate { (i, c) -> i + 1 to when (c) {
                    'b' -> setOf(Side.DESIGN, Side.PERSONALITY)
                    'd' -> setOf(Side.DESIGN)
                    else -> setOf(Side.PERSONALITY)
                } },
            )
        }.getOrNull()

        /**
         * Activations are grouped by gate number and their sides collected into sets, so two
         * personality activations on one gate give just {PERSONALITY}.
         */
        fun of(chart: SavedChart): ChartSummary {
            val ch = Engine.chart(chart.moment.instant)
            return ChartSummary(ch.type, ch.profile, ch.authority, Splits.kindOf(ch.definition),
                gates = ch.activations.groupBy({ it.gate }, { it.side })
                    .mapValues { (_, s) -> s.toSet() })
        }
    }
}

// Короткое русское имя типа.
fun shortType(type: HdType): String = when (type) {
    HdType.MANIFESTING_GENERATOR -> "Ман. генератор"
    else -> Names.of(type)
}

// Копия сохранённой карты с посчитанной сводкой.
fun SavedChart.summarized(): SavedChart = copy(summary = ChartSummary.of(this))
