package hd.app.data

import androidx.compose.ui.geometry.Rect
import hd.app.bodygraph.Geometry
import hd.app.bodygraph.GraphData
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.PENTA_CHANNELS
import hd.engine.PENTA_GATES

/**
 * Group view of a chart: only the penta gates, channels and centers are shown, and the
 * viewport spans from the top of the throat to the bottom of the sacral center, with its
 * width set by [aspect].
 */
class GroupGraph(view: ChartView, private val aspect: Float) : GraphData by view {

    override fun hidden(gate: Int) = gate !in PENTA_GATES

    override fun hidden(center: Center) = center !in PentaView.CENTERS

    /**
     * A channel shows only if some penta channel has an equal def.
     */
    override fun hidden(channel: ChannelDef) = PENTA_CHANNELS.none { it.def == channel }

    override val viewport: Rect
        get() {
            // getValue throws if a center is absent, and the cast throws unless its shape is a
            // Box.
            val throat = Geometry.CENTERS.getValue(Center.THROAT) as Geometry.Shape.Box
            val bottom = (Geometry.CENTERS.getValue(Center.SACRAL) as Geometry.Shape.Box).bottom
            val h = bottom - throat.top
            // E.g. h = 200, aspect 1.5: width 300, spanning 50 to 350.
            val half = h * aspect / 2
            return Rect(MIDDLE - half, throat.top, MIDDLE + half, bottom)
        }

    private companion object {
        /** Horizontal middle of the bodygraph. */
        const val MIDDLE = 200f
    }
}
