package hd.app.data

/** Касание центра страха чужим определением. */
class FearTouch(val kind: FearCenter, val link: FearLink, val hit: List<Int>, val paired: List<Int>, val brought: List<Int>)
