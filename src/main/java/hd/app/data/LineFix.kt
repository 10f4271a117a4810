/*
 * Value record tying a gate and line to a fixing kind, compared by value.
 */
package hd.app.data

import hd.engine.FixingKind

data class LineFix(val gate: Int, val line: Int, val kind: FixingKind)
