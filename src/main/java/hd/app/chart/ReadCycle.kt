package hd.app.chart

import hd.engine.Activation
import hd.engine.GATE_CENTER
import hd.engine.GATE_PARTNERS
import hd.engine.Planet

/** Группа планеты цикла по скорости. */
private fun groupOf(p: Planet) = when (p) {
    Planet.SUN, Planet.EARTH -> CycleGroup.SUNEARTH
    Planet.NORTH_NODE, Planet.SOUTH_NODE -> CycleGroup.NODE
    Planet.MOON, Planet.MERCURY, Planet.VENUS, Planet.MARS -> CycleGroup.FAST
    else -> CycleGroup.SLOW
}

/** Активация цикла [a], прочитанная против натальной карты. */
fun readCycle(ctx: CycleContext, a: Activation): CycleReading {
    val natal = ctx.natal.definition.activeGates
    val cycle = ctx.cycle.activations
    val partners = GATE_PARTNERS[a.gate - 1].sorted()
    val mine = partners.filter { it in natal }
    val program = partners.filter { p -> cycle.any { it.gate == p } }
    val pure = if (a.gate in natal) emptyList() else program.filter { it !in natal }
    val link = when {
        a.gate in natal -> CycleLink.REPEAT
        mine.any { it in program } -> CycleLink.COMP
        mine.isNotEmpty() -> CycleLink.EM
        program.isNotEmpty() -> CycleLink.DOM
        else -> CycleLink.HANG
    }
    fun holder(g: Int?) = g?.let { cycle.firstOrNull { c -> c.gate == it }?.planet }?.let(::groupOf)
    val crossGates = ctx.natal.activations.filter { it.planet == Planet.SUN || it.planet == Planet.EARTH }.map { it.gate }
    val center = GATE_CENTER[a.gate - 1]
    val def = ctx.natal.definition
    return CycleReading(
        a, link == CycleLink.HANG, link, holder(program.firstOrNull()),
        cross = a.gate in crossGates,
        // A channel it completes makes its center defined where the natal one is open.
        center = (mine.isNotEmpty() || program.isNotEmpty()) && !def.isDefined(center),
        // A channel to your gate joins two of your defined centers that were split.
        gap = a.gate !in natal && mine.any { p ->
            val other = GATE_CENTER[p - 1]
            center != other && center in def.definedCenters && other in def.definedCenters && !def.connected(center, other)
        },
        mine = mine, pure = pure, pureWith = holder(pure.firstOrNull()), program = program,
    )
}
