package hd.app.chart

import hd.engine.GATE_QUARTER

/** Ось двух узлов: южный и северный. */
data class NodeAxis(val south: Int, val north: Int) {
    /** Симметрия оси (зеркало) → один ключ: 21-48 и 48-21 — одна ось. */
    val key get() = "${minOf(south, north)}-${maxOf(south, north)}"

    /** Ось внутренняя, если четверть южных ворот входит в INNER. */
    val inner get() = GATE_QUARTER[south - 1] in INNER
}
