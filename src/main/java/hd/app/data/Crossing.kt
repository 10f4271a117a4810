package hd.app.data

import java.time.Instant

/** Переход через врата: момент, старая врата, новая врата. */
data class Crossing(val time: Instant, val from: Int, val to: Int)
