package hd.app.data

/** Врата страха и их положение. */
class FearGate(val gate: Int, val pos: FearPos)
