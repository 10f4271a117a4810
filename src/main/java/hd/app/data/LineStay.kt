package hd.app.data

import hd.engine.Planet
import java.time.Instant

/** Пребывание транзита на линии */

class LineStay(val planet: Planet, val start: Instant, val end: Instant, val gate: Int, val line: Int)
