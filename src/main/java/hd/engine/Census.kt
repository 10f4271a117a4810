/*
 * Builds statistics over a sample of charts. add records one chart, and mergeFrom combines two
 * Census objects. Each per-chart value goes into a Shares distribution. Types, authorities,
 * profiles, definition kinds and cross angles get one add per chart. Gap kinds, centers, gates and
 * channels are counted per item, so a chart can add several counts. These per-item distributions
 * are then rebased on the chart total.
 */
package hd.engine

/**
 * Накопленные распределения по выборке карт.
 */
class Census {

    /**
     * This is the total number of charts, both added directly and merged in. The per-item
     * distributions are rebased on this value.
     */
    var charts = 0L
        private set

    val types = Shares<HdType>()
    val authorities = Shares<Authority>()
    val profiles = Shares<Profile>()
    val definitions = Shares<DefinitionKind>()
    val crossAngles = Shares<CrossAngle>()
    /**
     * This is the joint distribution of type and authority, keyed by the pair.
     */
    val typeAuthority = Shares<Pair<HdType, Authority>>()

    val gapKinds = Shares<GapKind>()
    val definedCenters = Shares<Center>()
    val activeGates = Shares<Int>()

    /**
     * Channels are keyed by ChannelDef.key, so both gate numbers in order form the key.
     */
    val definedChannels = Shares<String>()

    // распределения, которые после каждого изменения пересчитываются на число карт
    private val perChart = listOf(gapKinds, definedCenters, activeGates, definedChannels)

    fun add(chart: Chart) {
        charts++
        types.add(chart.type)
        authorities.add(chart.authority)
        typeAuthority.add(chart.type to chart.authority)
        profiles.add(chart.profile)
        crossAngles.add(chart.cross.angle)
        val def = chart.definition
        definitions.add(Splits.kindOf(def))
        // Every independent gap adds one count, so a chart with two gaps of the same kind adds 2
        // to that kind.
        Splits.independentGaps(def).forEach { gapKinds.count(it.kind) }
        def.definedCenters.forEach { definedCenters.count(it) }
        def.activeGates.forEach { activeGates.count(it) }
        def.definedChannels.forEach { definedChannels.count(it.key) }
        // Rebasing runs after all counts for this chart, using the charts total that was already
        // incremented.
        perChart.forEach { it.rebase(charts) }
    }

    /** Сливает другое состояние выборки в это. */
    fun mergeFrom(other: Census) {
        // The totals are summed first, so the rebase on the last line uses the combined chart
        // count.
        charts += other.charts
        types.mergeFrom(other.types)
        authorities.mergeFrom(other.authorities)
        typeAuthority.mergeFrom(other.typeAuthority)
        profiles.mergeFrom(other.profiles)
        definitions.mergeFrom(other.definitions)
        crossAngles.mergeFrom(other.crossAngles)
        gapKinds.mergeFrom(other.gapKinds)
        definedCenters.mergeFrom(other.definedCenters)
        activeGates.mergeFrom(other.activeGates)
        definedChannels.mergeFrom(other.definedChannels)
        perChart.forEach { it.rebase(charts) }
    }
}
