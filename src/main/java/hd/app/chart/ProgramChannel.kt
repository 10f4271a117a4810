package hd.app.chart

import hd.engine.Activation

/** Канал между воротами [a] и [b]. Хранит активации канала и его носителя. */
private class ProgramChannel(val a: Int, val b: Int, val acts: List<Activation>, val carrier: String)
