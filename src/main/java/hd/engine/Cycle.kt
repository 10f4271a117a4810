package hd.engine

/**
 * Один цикл [kind]: в момент [jd] тело цикла стоит на своём натальном месте (или напротив него).
 * [composite] — составная натальной карты и карты цикла на этот момент.
 */
class Cycle(
    val kind: CycleKind,
    val jd: Double,
    /** Натальная карта человека. */
    val natal: Chart,
    /** Карта цикла на [jd]. */
    val chart: Chart,
) {
    /** Составная пара «натал × этот цикл». */
    val composite: Composite by lazy { Composite(natal.definition, chart.definition) }

    /** Связки составной, разложенные по [CycleConnectionKind]; у каждого вида есть список, пусть и пустой. */
    val connections: Map<CycleConnectionKind, List<ChannelConnection>> by lazy {
        // groupBy alone would leave out kinds with no connections. Re-keying over every entry
        // gives each kind a list, empty if none, in enum order.
        composite.connections.groupBy { CycleConnectionKind.of(it) }.let { groups ->
            CycleConnectionKind.entries.associateWith { groups[it].orEmpty() }
        }
    }

    /**
     * Возраст на момент цикла в полных годах (по 365.2425 суток) от рождения [natal].
     * `null`, когда момент рождения неизвестен.
     */
    val ageYears: Int?
        get() = natal.birthJd?.let { ((jd - it) / 365.2425).toInt() }

    /** Фиксации, которые натальная карта получила от карты цикла. */
    val gainedFixings: List<GainedFixing>
        get() = composite.gainedFixings.filter { it.to == Who.FIRST }

    /** Натальное положение тела цикла (сторона личности). */
    val natalPosition: Activation
        get() = checkNotNull(natal.positionOf(kind.planet, Side.PERSONALITY)) {
            "в натальной карте нет положения ${kind.planet}"
        }

    /** Положение тела цикла в карте цикла на [jd] (сторона личности). */
    val cyclePosition: Activation
        get() = checkNotNull(chart.positionOf(kind.planet, Side.PERSONALITY)) {
            "в карте цикла нет положения ${kind.planet}"
        }

    /**
     * Throws IllegalStateException when either chart lacks the body's personality position, as the
     * two getters below do.
     */
    override fun toString(): String {
        val from = natalPosition.position
        val to = cyclePosition.position
        return "$kind в $jd: $from -> $to"
    }
}
