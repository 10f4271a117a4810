package hd.engine

/**
 * Доли карты: 6 линий, 4 квадранта и группы контуров.
 */
object ChartShares {

    /** Гейты каналов интеграционного контура. */
    private val INTEGRATION_GATES: Set<Int> =
        CHANNELS.filter { it.circuit == Circuit.INTEGRATION }.flatMap { listOf(it.a, it.b) }.toSet()

    /** Доли по 6 линиям. */
    fun lines(chart: Chart): List<Int> = (1..6).map { line -> chart.activations.count { it.line == line } }

    /** Доли по 4 квадрантам Колеса. */
    fun quarters(chart: Chart): List<Pair<String, Int>> = listOf(
        Quarter.INITIATION to "Инициация",
        Quarter.CIVILIZATION to "Цивилизация",
        Quarter.DUALITY to "Дуальность",
        Quarter.MUTATION to "Мутация",
    ).map { (quarter, name) -> name to chart.activations.count { GATE_QUARTER[it.gate - 1] == quarter } }

    /** Доли по группам контуров; интеграция вынесена отдельно. */
    fun circuits(chart: Chart): List<Pair<String, Int>> {
        // Partition puts each activation in exactly one bucket, so integration gates are never
        // counted again under their group. The shares therefore add up to the activation count.
        // GATE_GROUP is indexed by gate - 1.
        val (integration, collective) = chart.activations.partition { it.gate in INTEGRATION_GATES }
        return listOf(CircuitGroup.COLLECTIVE, CircuitGroup.INDIVIDUAL, CircuitGroup.TRIBAL).map { group ->
            Names.of(group) to collective.count { GATE_GROUP[it.gate - 1] == group }
        } + ("Интеграция" to integration.size)
    }
}
