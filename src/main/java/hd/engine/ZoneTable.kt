package hd.engine

/**
 * История переходов пояса, в двух массивах: моменты перехода
 * (секунды от эпохи) и смещения, действующие между ними.
 */
class ZoneTable(
    val transitions: LongArray, // [i] = момент, после которого действует offsets[i+1]
    val offsets: IntArray,      // offsets[0] — до первого перехода
) {
    init {
        // Period i runs from transitions[i-1] to transitions[i], and the first and last periods
        // are open-ended. That is why there is one more offset than transitions.
        require(offsets.size == transitions.size + 1) { "смещений должно быть на одно больше, чем переходов" }
    }

    /**
     * Настоящий момент, у которого на часах ровно [local].
     *
     * Найти решение y = t + offset(t) напрямую не выйдет — смещение зависит от самого t.
     * Но оно ограничено, поэтому остаётся лишь перебрать соседние периоды.
     *
     * Результат — [TimeResolution.EXACT], [TimeResolution.AMBIGUOUS] (с альтернативой)
     * или [TimeResolution.SKIPPED].
     */
    fun resolve(local: Long): ZoneMoment {
        // Кандидаты — периоды, которым local не противоречит с запасом на предел смещения
        val lo = firstAtOrAfter(local - SPAN)
        // Offsets stay within ±18 h, so t = local − offset lies within 64 800 s of local. Periods
        // that end before lo or start after hi cannot contain it.
        val hi = firstAfter(local + SPAN)

        // Несколько подходящих периодов — значит местные часы повторились (fold back).
        // Запоминаем смещения первых двух подходящих периодов.
        var earlier: Int? = null  // смещение первого подходящего периода
        var later: Int? = null    // смещение второго подходящего периода
        // Because k ascends, earlier holds the offset in force before a fold, which gives the
        // earlier instant. A third match is ignored.
        for (k in lo..hi) {
            val off = offsets[k]
            val t = local - off
            val periodStart = if (k == 0) Long.MIN_VALUE else transitions[k - 1]
            val periodEnd = if (k == transitions.size) Long.MAX_VALUE else transitions[k]
            if (t in periodStart until periodEnd) {
                if (earlier == null) earlier = off else if (later == null) later = off
            }
        }

        if (earlier != null && later == null) {
            return ZoneMoment(local - earlier, earlier, TimeResolution.EXACT)
        }
        if (earlier != null && later != null) {
            val alt = ZoneMoment(local - later, later, TimeResolution.AMBIGUOUS)
            return ZoneMoment(local - earlier, earlier, TimeResolution.AMBIGUOUS, listOf(alt))
        }

        // Период не подошёл — значит стрелки перескочили через промежуток.
        // Ищем переход, который сдвинул время вперёд и перепрыгнул через local.
        val from = maxOf(lo, 1)
        // Starting k at 1 guarantees that transitions[k − 1] exists.
        val to = minOf(hi, transitions.size)
        for (k in from..to) {
            val before = transitions[k - 1]
            val offBefore = offsets[k - 1]
            val offAfter = offsets[k]
            // Only forward jumps leave a gap. For example, a transition at T from 3600 to 7200
            // means locals T+3600 … T+7199 never appear on the clock, and they resolve to T with
            // offset 7200.
            if (offAfter <= offBefore) continue
            if (local >= before + offBefore && local < before + offAfter) {
                return ZoneMoment(before, offAfter, TimeResolution.SKIPPED)
            }
        }
        error("местное время $local не нашлось в таблице пояса")
    }

    private fun firstAtOrAfter(t: Long): Int {
        var lo = 0
        var hi = transitions.size
        // Using ushr keeps the midpoint non-negative even if lo + hi overflows. The result is
        // transitions.size when every transition is before t.
        while (lo < hi) { val m = (lo + hi) ushr 1; if (transitions[m] < t) lo = m + 1 else hi = m }
        return lo
    }

    private fun firstAfter(t: Long): Int {
        var lo = 0
        var hi = transitions.size
        while (lo < hi) { val m = (lo + hi) ushr 1; if (transitions[m] <= t) lo = m + 1 else hi = m }
        return lo
    }

    private companion object {
        const val SPAN = 64_801L // 18 часов плюс секунда
    }
}
