package hd.engine

class DaySpan(ephemeris: Ephemeris, midnightJd: Double, stepMinutes: Int = 1) {

    val midnightJd: Double

    /**
     * Карты через каждые `stepMinutes` минут: от полуночи до следующей полуночи включительно.
     */
    val samples: List<Chart>

    val noon: Chart

    init {
        this.midnightJd = midnightJd
        val times = ArrayList<Chart>()
        var jd = midnightJd
        // stepMinutes must be positive, or the sampling loop never ends. Each time is counted from
        // midnight, so the steps add no rounding drift.
        // Both midnights are included. The default one-minute step normally gives 1441 charts, and
        // the loop always yields at least one, so reduce below never sees an empty list.
        var i = 0
        while (jd <= midnightJd + 1.0) { times += ChartBuilder.of(ephemeris, jd); i++; jd = midnightJd + (i * stepMinutes) / 1440.0 }
        samples = times
        // noon is built separately and need not coincide with a sample.
        noon = ChartBuilder.of(ephemeris, midnightJd + 0.5)
    }

    /**
     * distinct keeps first-seen order, so values come in chronological order.
     */
    private fun <T> possible(of: (Chart) -> T): List<T> = samples.map(of).distinct()
    /**
     * Gives null when the day holds more than one distinct value.
     */
    private fun <T> certain(of: (Chart) -> T): T? = possible(of).singleOrNull()

    /** Тип, если он один на весь день, иначе `null`. */
    val certainType: HdType? get() = certain { it.type }

    val certainAuthority: Authority? get() = certain { it.authority }
    val certainProfile: Profile? get() = certain { it.profile }

    /** Доля срезов дня с типом [type]. */

    fun shareOf(type: HdType): Double = samples.count { it.type == type }.toDouble() / samples.size

    /**
     * These eager initializers read samples and run in textual order. They must stay below the
     * init block that assigns it.
     */
    val types: List<HdType> = possible { it.type }

    val authorities: List<Authority> = possible { it.authority }

    val profiles: List<Profile> = possible { it.profile }

    val definitionKinds: List<DefinitionKind> = possible { Splits.kindOf(it.definition) }

    /** Возможные кресты дня, каждый списком гейтов. */
    val crosses: List<List<Int>> = possible { it.cross.gates }

    /** Гейты, активные во всех срезах дня. */
    val certainGates: Set<Int> = samples.map { it.definition.activeGates }.reduce { a, b -> a intersect b }

    /** Гейты, активные хоть в одном срезе, но не во всех. */
    val possibleGates: Set<Int> = samples.flatMapTo(HashSet()) { it.definition.activeGates } - certainGates

    /** Каналы, определённые во всех срезах дня. */
    val certainChannels: Set<ChannelDef> =
        samples.map { it.definition.definedChannels.toSet() }.reduce { a, b -> a intersect b }

    /** Пары (тело, сторона), у которых гейт и линия не менялись весь день. */

    val stableBodies: Set<Pair<Planet, Side>> = buildSet {
        for (planet in Planet.entries) for (side in Side.entries) {
            // A set size of 1 means the gate and line never changed. A body absent from every
            // sample gives size 0 and is not added.
            val positions = samples.mapNotNullTo(HashSet()) { chart ->
                chart.activations.firstOrNull { it.planet == planet && it.side == side }?.let { it.gate to it.line }
            }
            if (positions.size == 1) add(planet to side)
        }
    }


}
