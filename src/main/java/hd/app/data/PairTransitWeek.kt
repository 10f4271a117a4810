/*
 * Works out how a week of transits changes a pair's composite chart. It reads the personality gate
 * of each planet from the chart at the window start, then walks the ingresses in time order.
 * Before each ingress it closes the interval that ends there, using the gates as they stood before
 * that ingress, and only then applies the ingress's new gate. For each interval, spanOf adds the
 * current transit gates to both definitions and compares the resulting composite with the plain
 * pair composite. Adjacent intervals whose `same` values are equal are merged into one span.
 */
package hd.app.data

import hd.engine.Activation
import hd.engine.Bridge
import hd.engine.Center
import hd.engine.Composite
import hd.engine.Definition
import hd.engine.DefinitionKind
import hd.engine.GapKind
import hd.engine.Julian
import hd.engine.Planet
import hd.engine.Position
import hd.engine.Side
import hd.engine.Splits
import java.time.Instant
import java.util.HashMap

/**
 * Как транзиты недели ложатся на композит пары: на каждом отрезке
 * между ингрессами к обоим определениям добавляются ворота транзита
 * (сторона личности).
 */
object PairTransitWeek {

    /** Есть ли у пары вообще разрывы (сплит или четверное определение). */
    fun hasGaps(pair: Definition): Boolean =
        Splits.kindOf(pair).let { it == DefinitionKind.SPLIT || it == DefinitionKind.QUADRUPLE }

    /**
     * The count is the number of areas minus one: three areas give 2. It is 0 when the pair is
     * neither SPLIT nor QUADRUPLE.
     */
    fun gapCount(pair: Definition): Int =
        if (hasGaps(pair)) pair.areas.size - 1 else 0

    /** Горло определено, но не связано с мотором. */
    fun voiceWithoutMotor(pair: Definition): Boolean =
        pair.isDefined(Center.THROAT) && !pair.throatConnectedToMotor

    /**
     * Делит окно от [from] до [to] на отрезки по ингрессам транзитов;
     * соседние отрезки с одинаковым результатом сливаются.
     */
    fun spans(
        first: Definition,
        second: Definition,
        from: Instant,
        to: Instant,
    ): List<PairTransitSpan> {
        // This map holds the current gate for each planet and is updated in place as ingresses
        // pass. If a planet has several personality activations, the last one wins.
        val gates = HashMap<Planet, Int>()
        Engine.chart(from).activations
            .filter { it.side == Side.PERSONALITY }
            .forEach { gates[it.planet] = it.gate }

        val design = Composite(first, second)
        val gaps = bridgesOf(design.definition)
        // Sorting by Julian day keeps the intervals in time order, which the cursor logic needs.
        val ingresses = Engine.transitIngresses(from, to).sortedBy { it.jd }

        val result = mutableListOf<PairTransitSpan>()
        var cursor: Instant = from
        for (ingress in ingresses) {
            val at = Julian.toInstant(ingress.jd)
            // The interval is closed before the gate is updated, so the span ending at this
            // ingress still reflects the old gate.
            cursor = closeInterval(
                cursor, first, second, design, gates, gaps, result, at,
            )
            gates[ingress.planet] = ingress.toGate
        }
        // This closes the final interval up to `to`; the cursor it returns is not needed.
        closeInterval(
            cursor, first, second, design, gates, gaps, result, to,
        )
        return result
    }

    /** Захлопнуть про́межуток, если он ненулевой. Возвращает новый курсор. */
    private fun closeInterval(
        cursor: Instant,
        first: Definition,
        second: Definition,
        design: Composite,
        gates: Map<Planet, Int>,
        gaps: List<List<Bridge>>,
        into: MutableList<PairTransitSpan>,
        next: Instant,
    ): Instant {
        // Empty or backward intervals are skipped and the cursor stays where it is, for example
        // when two ingresses share an instant or an ingress falls exactly at `from`.
        if (next <= cursor) return cursor
        val span = spanOf(first, second, design, cursor, next, gates, gaps)
        val prev = into.lastOrNull()
        // A span with the same `same` value does not start a new entry; the previous span is
        // extended to this span's end.
        if (prev != null && prev.same == span.same) {
            into[into.lastIndex] = prev.until(span.end)
        } else {
            into.add(span)
        }
        return next
    }

    /**
     * Мосты каждого независимого разрыва; у широкого разрыва остаются
     * только одноканальные мосты.
     */
    private fun bridgesOf(pair: Definition): List<List<Bridge>> {
        // Without gaps the list is empty, so `bridged` is 0 and `bridgeChannels` is empty.
        if (!hasGaps(pair)) return emptyList()
        val independent = Splits.independentGaps(pair)
        return independent.map { gap ->
            if (gap.kind == GapKind.WIDE) gap.bridges.filter { it.channels.size == 1 }
            else gap.bridges
        }
    }

    private fun spanOf(
        first: Definition,
        second: Definition,
        design: Composite,
        start: Instant,
        end: Instant,
        gates: Map<Planet, Int>,
        gaps: List<List<Bridge>>,
    ): PairTransitSpan {
        // Each transit activation carries only the gate, with fixed positional values. The same
        // activations are added to both people.
        val transitActs = gates.map { (planet, gate) ->
            Activation(planet, Side.PERSONALITY, Position(gate, 1, 1, 1, null, 0.0))
        }
        val transitComposite = Composite(
            Definition(first.activations + transitActs),
            Definition(second.activations + transitActs),
        )
        val mixed = transitComposite.definition

        // Shifts are reported only for channels found in both the base and the transit composite
        // whose kind differs. Channels that exist only with the transit are ignored here.
        val before = design.connections.associateBy { it.channel }
        val shifts = transitComposite.connections.mapNotNull { after ->
            val was = before[after.channel] ?: return@mapNotNull null
            if (was.kind == after.kind) null else PairShift(was, after)
        }

        // Мосты, все каналы которых определены с учётом транзита.
        val used = gaps.map { usable ->
            usable.filter { bridge -> bridge.channels.all { it in mixed.definedChannels } }
        }
        // Каналы, появившиеся только благодаря транзиту.
        val closing = mixed.definedChannels
            .filter { it !in design.definition.definedChannels }

        // `centers` holds only centers that the transit newly defines. `motor` is true only when
        // the base throat lacks a motor and the transit connects one. `bridged` counts the gaps
        // that have at least one fully defined bridge.
        return PairTransitSpan(
            start = start,
            end = end,
            channels = closing,
            centers = mixed.definedCenters - design.definition.definedCenters,
            defined = mixed.definedCenters.size,
            motor = voiceWithoutMotor(design.definition) && mixed.throatConnectedToMotor,
            bridged = used.count { it.isNotEmpty() },
            bridgeChannels = used.flatten()
                .flatMap { it.channels }
                .filter { it in closing }
                .map { it.key }
                .toSet(),
            shifts = shifts,
        )
    }
}
