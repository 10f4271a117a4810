package hd.app.data

import hd.engine.Chart

/**
 * One-slot cache of the fractal scan over all saved charts, keyed by my id and each chart's id and moment.
 */
object FractalScan {
    private var key: String? = null
    private var last: Map<String, FractalMark> = emptyMap()

    fun of(mine: Chart, mineId: String, charts: List<SavedChart>): Map<String, FractalMark> {
        // The signature depends on the order of the charts, so the same charts in a different
        // order force a rescan.
        val sig = "$mineId|" + charts.joinToString(",") { "${it.id}@${it.moment.instant}" }
        // The lock covers only the slot. The scan itself runs unlocked, so two callers may both
        // compute, and the last write wins.
        synchronized(this) { if (sig == key) return last }
        val fresh = charts.associate { it.id to mark(mine, Engine.chart(it.moment.instant)) }
        synchronized(this) { key = sig; last = fresh }
        return fresh
    }

    /** Both directions, plus the other's leading color against my motivation for the pull. */
    fun mark(mine: Chart, other: Chart): FractalMark {
        val bodyOut = BodyKin.of(mine, other)
        val bodyBack = BodyKin.of(other, mine)
        val hearOut = MindKin.of(mine, other)
        val hearBack = MindKin.of(other, mine)
        return FractalMark(
            level = FractalTexts.level(bodyOut, bodyBack, hearOut, hearBack, CommonGround.of(mine, other)),
            body = way(bodyOut?.match, bodyBack?.match),
            mind = way(hearOut?.match, hearBack?.match),
            pull = Pull.of(other.variables.awareness.leading.position.color, MindForm.of(mine).motivation),
            edge = listOfNotNull(bodyOut?.shift, hearOut?.shift).isNotEmpty(),
        )
    }

    /**
     * Null when neither direction is SAME, including when a kin is missing.
     */
    private fun way(out: KinMatch?, back: KinMatch?) = when {
        out == KinMatch.SAME && back == KinMatch.SAME -> KinWay.BOTH
        out == KinMatch.SAME -> KinWay.MINE
        back == KinMatch.SAME -> KinWay.THEIRS
        else -> null
    }
}
