package hd.engine

/**
 * Знак каждых Ворот по середине их дуги; индекс — номер Ворот минус 1.
 */
val GATE_SIGN: Array<Sign> = Array(64) { i -> Sign.of(Wheel.gateStart(i + 1) + Wheel.GATE_ARC / 2) }
