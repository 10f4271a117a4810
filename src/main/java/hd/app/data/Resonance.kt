package hd.app.data

import hd.engine.Chart
import java.time.Instant

private const val RESONANCE_AGE = 30.0

/** Моложе ли владелец карты 30 лет; без даты рождения — нет. */
fun youngerThan30(chart: Chart, now: Instant = Instant.now()): Boolean {
    val jd = chart.birthJd ?: return false
    // Unix epoch is Julian day 2 440 587.5; 86 400 000 ms make one day.
    val jdNow = now.toEpochMilli() / 86_400_000.0 + 2_440_587.5
    return (jdNow - jd) / 365.2422 < RESONANCE_AGE
}

/** Парный цвет: 1↔4, 2↔5, 3↔6. */
fun pairColor(color: Int): Int = if (color <= 3) color + 3 else color - 3
