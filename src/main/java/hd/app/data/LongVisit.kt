package hd.app.data

import hd.engine.Planet
import java.time.Duration
import java.time.Instant

/**
 * Ein langer Transit am Gate als Durchgang über ein weites Fenster,
 * samt seinen Effekten und dem Linienstadium.
 */
class LongVisit(
    val planet: Planet,
    val gate: Int,
    /** Gesamtfenster. */
    val start: Instant,
    val end: Instant,
    /** Alle Segmente — eines, oder mehrere bei Retrograd. */
    val parts: List<Pair<Instant, Instant>>,
    val openStart: Boolean,
    val openEnd: Boolean,
    val effects: VisitEffects,
    /** Linienstadium über das **Ganze**, oder null. */
    val stage: LineStage?,
) {
    val length: Duration get() = Duration.between(start, end)

    /** Retrograd: das Rechenwerk hat den Durchgang in mehrere Teile gelegt. */
    val returns: Boolean get() = parts.size > 1

    /** Wann er wieder beginnt, von [at] aus. */
    fun returnAt(at: Instant): Instant? =
        parts.firstOrNull { it.first > at }?.first

    /**
     * Window bounds are checked before pieces, so times outside the window are never PAUSE.
     */
    fun phase(at: Instant): LongPhase = when {
        at < start -> LongPhase.AHEAD
        at >= end -> LongPhase.AFTER
        else -> {
            // Pieces are half-open; a gap between retrograde pieces inside the window is PAUSE.
            val inPiece = parts.any { at >= it.first && at < it.second }
            if (!inPiece) LongPhase.PAUSE
            else {
                // Share of the whole window in whole seconds, e.g. day 15 of 100 gives 0.15, which
                // is ENTER.
                val anteil = Duration.between(start, at).seconds.toDouble() /
                    length.seconds
                when {
                    // An open side never yields ENTER or EXIT; its edge fifth reads as MIDDLE.
                    !openStart && anteil < 0.2 -> LongPhase.ENTER
                    !openEnd && anteil > 0.8 -> LongPhase.EXIT
                    else -> LongPhase.MIDDLE
                }
            }
        }
    }

    /** Gerade erst durch — weniger als die halbe Dauer (höchstens ein Jahr) zurück. */
    fun recentlyLeft(at: Instant): Boolean =
        at >= end && Duration.between(end, at) <
            minOf(length.dividedBy(2), Duration.ofDays(365))
}
