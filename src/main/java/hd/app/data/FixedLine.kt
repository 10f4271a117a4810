package hd.app.data

/** A gate and line, printed as "gate.line". */
data class FixedLine(val gate: Int, val line: Int) { override fun toString() = "$gate.$line" }
