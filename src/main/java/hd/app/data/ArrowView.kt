package hd.app.data

import hd.engine.Arrow

/**
 * One arrow ready to draw, with its [color], [tone] and optional [base].
 */
data class ArrowView(val arrow: Arrow, val color: Int, val tone: Int, val base: Int?)
