package hd.engine

/**
 * One span of a channel, with its two halves a and b and start and end as Julian days. A null
 * endJd means the channel was still active when the window ended, so durationDays is also null.
 */
data class ChannelEvent(
    val channel: ChannelDef,
    val kind: EventKind,
    val a: Hold,
    val b: Hold,
    val startJd: Double,
    val endJd: Double?,
    val startedBeforeWindow: Boolean,
    val newCenters: Map<Center, CenterState>,
    /** Разрыв, который канал сшил. */
    val closedGap: Gap?,
) {
    /** Центры обоих ворот канала; таблица центров индексируется с нуля. */
    val centers: Pair<Center, Center>
        get() = GATE_CENTER[channel.a - 1] to GATE_CENTER[channel.b - 1]

    /** Планеты, чей транзит зажёг канал. */
    val transitingPlanets: List<Planet>
        get() = listOf(a, b)
            .filter { it.source == HoldSource.TRANSIT }
            .map { it.planet }

    /** Сколько дней канал держался в окне; null — не закрылся до конца окна. */
    val durationDays: Double? get() = endJd?.minus(startJd)

    /** Канал сшил разрыв. */
    val bridgesSplit: Boolean get() = closedGap != null

    /** Канал закрыл узкий разрыв. */
    val closesNarrowGap: Boolean get() = closedGap?.kind == GapKind.NARROW

    /** Ворота транзитных половинок канала. */
    val transitGates: Set<Int> get() = listOf(a, b)
        .filter { it.source == HoldSource.TRANSIT }
        .mapTo(HashSet()) { it.gate }

    /** Среди ворот закрытого разрыва есть транзитные ворота канала. */
    val closesGapViaNarrowGate: Boolean get() = closedGap?.narrowGates?.any(transitGates::contains) ?: false
}
