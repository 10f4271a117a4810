package hd.app.chart

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.mutableStateOf
import hd.app.data.Engine
import hd.app.data.LifeCycles
import hd.engine.Activation
import hd.engine.Composite
import hd.engine.CycleKind
import hd.engine.Definition
import hd.engine.Planet
import hd.engine.Side
import hd.engine.Wheel
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pair channel counts and lines, table-of-contents numbering, and the long cycles' time marks. */
class PairTocCycleTest {

    private fun act(gate: Int, line: Int = 1, side: Side = Side.PERSONALITY, planet: Planet = Planet.SUN) =
        Activation(planet, side, Wheel.positionOf(Wheel.lineStart(gate, line) + 0.05))

    @Test
    fun pairAwareCountsAndLinesFollowTheSidesAndTheEarliestPlanet() {
        val first = Definition(listOf(
            act(34, 1), act(34, 6, Side.DESIGN, Planet.MOON), act(1, 2, Side.DESIGN), act(59, 1),
            act(17, 1), act(62, 2), act(21), act(45),
        ))
        val second = Definition(listOf(act(20, 4), act(8, 2, Side.DESIGN), act(6, 6, Side.DESIGN), act(17, 5)))
        val composite = Composite(first, second)
        // electromagnets: 20-34 personality on both ends, 1-8 design only, 6-59 one personality end;
        // the compromise 17-62 and the dominance 21-45 are not counted
        assertEquals(Triple(1, 1, 1), pairAwareCounts(composite))
        // 34 reads the Sun's line 1, not the Moon's 6; the compromise pairs the other's 17.5 with the owner's 62.2
        assertEquals(
            mapOf("1-8" to "resonance", "6-59" to "dissonance", "17-62" to "harmony", "20-34" to "harmony", "21-45" to null),
            composite.connections.associate { it.channel.key to linesOf(it, composite) },
        )
    }

    @Test
    fun tocNumbersHeadsByPlaceAndItemsAfterTheirHead() {
        val toc = Toc(ScrollState(0), CoroutineScope(Job().apply { cancel() }), mutableStateOf(null), mutableStateOf(null))
        fun reg(id: String, y: Float?, group: String? = null) =
            toc.entry(id, id, group).also { it.y = y; toc.entries[id] = it }
        val heads = listOf(reg("a", 300f), reg("b", 100f), reg("c", null), reg("d", 100f), reg("e", 400f), reg("f", 500f), reg("g", 600f))
        val ax = reg("a/x", null, "a")
        val ay = reg("a/y", 320f, "a")
        val g1 = reg("g/1", 610f, "g")
        // by y, equal y by registration, unplaced last: b d a e f g c; the seventh wraps to 0
        assertEquals(listOf(2, 0, 0, 1, 3, 4, 5), heads.map(toc::shape))
        // items count from their head's place plus one: a is third, so a/y 3, a/x 4; g/1 wraps
        assertEquals(listOf(3, 4, 0), listOf(ay, ax, g1).map(toc::shape))
        assertEquals(0, toc.shape(toc.entry("z", "z", null)))
        assertFalse(toc.shown)
        assertEquals("b d a e f g c", toc.rail().joinToString(" ") { it.id })

        toc.open(ax)
        assertTrue(toc.shown && toc.isOpen(heads[0]) && toc.isOpen(ax))
        assertEquals("b d a a/y a/x e f g c", toc.rail().joinToString(" ") { it.id })
        toc.toggle(ax)
        assertEquals("a" to null, toc.group to toc.leaf)
        toc.open(ay); toc.toggle(heads[0])
        assertEquals(null to null, toc.group to toc.leaf)
    }

    private val natal = Engine.chart(Instant.parse("1950-06-01T12:00:00Z"))

    private fun context(kind: CycleKind): CycleContext {
        val c = LifeCycles.rare(natal, kind).first()
        return CycleContext(kind, natal, c.chart, c.jd, LifeCycles.until(natal, c))
    }

    @Test
    fun firstSaturnReturnRunsToTheUranusOppositionAndFadesTillChiron() {
        val ctx = context(CycleKind.SATURN_RETURN)
        val until = ctx.until!!
        assertEquals("до оппозиции Урана" to false, until.label to until.approximate)
        val chiron = LifeCycles.rare(natal, CycleKind.CHIRON_RETURN).first().jd
        val marks = cycleTime(ctx, 0.0)!!.marks
        assertEquals(
            listOf("Начинает чувствоваться", "Наступление цикла", "Обычно осознаётся", "Вторая половина: акцент смещается",
                "Оппозиция Урана: Сатурн слабеет", "Возврат Хирона: Сатурн уходит в фон"),
            marks.map { it.title },
        )
        assertEquals(listOf(ctx.jd - 1278.34875, ctx.jd, ctx.jd + 1278.34875, (ctx.jd + until.jd) / 2, until.jd, chiron), marks.map { it.jd })
        assertEquals(listOf(true, false, true, false, false, false), marks.map { it.approximate })
        // one phase per span between marks
        val nows = listOf(marks[0].jd - 1) + marks.map { it.jd + 1 }
        assertEquals(listOf("ahead", "near", "fresh", "first", "second", "fading", "background"), nows.map { cycleTime(ctx, it)!!.phase })
    }

    @Test
    fun otherCyclesEndAtTheirUntilAndOnlyProfileCyclesHaveATime() {
        val ctx = context(CycleKind.URANUS_OPPOSITION)
        val time = cycleTime(ctx, ctx.until!!.jd + 1)!!
        assertEquals("Возврат Хирона: ведёт следующий цикл", time.marks.last().title)
        assertEquals("past", time.phase)
        // a label of no known kind loses its "до " and is capitalised; the half mark shares its approximation
        val own = cycleTime(ctx.copy(kind = CycleKind.CHIRON_RETURN, until = LifeCycles.Until(ctx.jd + 4000, "до конца пути", true)), 0.0)!!
        assertEquals("Конца пути: ведёт следующий цикл", own.marks.last().title)
        assertTrue(own.marks[3].approximate)
        assertNull(cycleTime(ctx.copy(kind = CycleKind.JUPITER_RETURN), 0.0))
    }
}
