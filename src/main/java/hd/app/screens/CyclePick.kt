package hd.app.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import hd.app.data.LifeCycles
import hd.engine.Chart
import hd.engine.Cycle
import hd.engine.CycleKind
import hd.engine.Julian
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * State and behaviour for a cycle picker.
 */
internal class CyclePick(private val natal: Chart, val kind: CycleKind) {
    /** Kinds walked step by step instead of from a precomputed list. */
    val endless: Boolean = LifeCycles.endless(kind)

    /** Precomputed occurrences for discrete kinds; chevrons step through it. */
    val rare: List<Cycle> = if (endless) {
        emptyList()
    } else {
        // A failed lookup yields no occurrences, so cycle is null and no chevrons show.
        runCatching { LifeCycles.rare(natal, kind) }.getOrElse { emptyList() }
    }

    /** Index into [rare] for discrete kinds; defaults to the current Jupiter Return. */
    var index by mutableIntStateOf(
        if (kind == CycleKind.JUPITER_RETURN) {
            // No occurrence at or before now gives -1, which is clamped to the first entry. An
            // empty list also lands on 0, where cycle is null.
            rare.indexOfLast { it.jd <= Julian.of(Instant.now()) }.coerceAtLeast(0)
        } else {
            0
        },
    )

    /** Manual walker cycle for continuous kinds, seeded at the live moment. */
    var current: Cycle? by mutableStateOf(
        if (endless) {
            runCatching { LifeCycles.initial(natal, kind, Instant.now()) }.getOrNull()
        } else {
            null
        },
    )

    /** Date typed into the picker. */
    var picked: LocalDate? by mutableStateOf<LocalDate?>(null)

    val cycle: Cycle? get() = if (endless) current else rare.getOrNull(index)

    /** Arrows present: the endless kinds, or a real list of occurrences. */
    val chevrons: Boolean get() = endless || rare.size > 1

    /**
     * Endless kinds can step either way whenever a cycle exists.
     */
    val canBack: Boolean get() = if (endless) cycle != null else index > 0
    val canForward: Boolean get() = if (endless) cycle != null else index < rare.lastIndex

    fun step(by: Int) {
        if (endless) {
            val c = cycle ?: return
            // A null step leaves both the current cycle and the picked date unchanged.
            current = LifeCycles.step(natal, kind, c.jd, by) ?: return
            picked = null
        } else {
            // lastIndex is -1 on an empty list, and coerceIn throws when its upper bound is below
            // its lower one, so the bound is lifted to 0 first.
            index = (index + by).coerceIn(0, rare.lastIndex.coerceAtLeast(0))
        }
    }

    fun pick(date: LocalDate) {
        val jd = Julian.of(date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant())
        // A failed or null lookup keeps the previous cycle and date.
        val at = runCatching { LifeCycles.at(natal, kind, jd) }.getOrNull() ?: return
        current = at
        picked = date
    }

    /** Snaps back to the cycle at the current moment. */
    fun reset() {
        // If the live lookup fails, the old cycle is kept but the picked date is still cleared.
        runCatching { LifeCycles.initial(natal, kind, Instant.now()) }.getOrNull()?.let { current = it }
        picked = null
    }
}
