package hd.app.chart

import hd.engine.Center

/** Состояние центра за месяц. */
class MonthCenter(
    val center: Center,
    val state: MonthState,
    val channels: List<String>,
    val gates: List<Int>,
    val joker: Boolean,
)
