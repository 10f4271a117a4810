package hd.app.chart

import androidx.compose.ui.graphics.drawscope.DrawScope

import java.time.Instant

/** Draws the transit spans between [from] and [to] in the given draw scope. */
class TransitDrawLambda(
    private val color: Long,
    private val spans: List<Pair<Float, Float>>,
    private val track: Long,
    private val from: Instant,
    private val to: Instant,
    private val width: Float,
    private val fill: Long,
    private val outline: Long,
) : (DrawScope) -> Unit {
    override fun invoke(p1: DrawScope) {
        // color, track, fill and outline are all Long, so swapping any of them still compiles but
        // draws wrong.
        return drawTransitSpans(
            color, spans, track, from, to, width, fill, outline,
            p1,
        )
    }
}
