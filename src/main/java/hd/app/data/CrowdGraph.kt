package hd.app.data

import androidx.compose.ui.geometry.Rect
import hd.app.bodygraph.Geometry
import hd.app.bodygraph.GraphData
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Side
import kotlin.math.max

/**
 * The career rendering of the body graph. Only the WA centers, their gates and the WA channels are
 * drawn, and the viewport is cropped to the span from the throat to the root. Everything else comes
 * from [ChartView].
 *
 * The viewport keeps the given aspect, with its half-width never below [HALF_MIN].
 */
class CrowdGraph(private val view: ChartView, private val aspect: Float) : GraphData {
    override fun hidden(gate: Int): Boolean = gate !in GATES
    override fun hidden(center: Center): Boolean = center !in CENTERS
    override fun hidden(channel: ChannelDef): Boolean = channel.key !in CareerProfile.WA_CHANNELS

    override val viewport: Rect
        get() {
            // getValue throws when a center has no shape, and the cast throws unless the shape is
            // a Box.
            val hub = Geometry.CENTERS.getValue(Center.THROAT) as Geometry.Shape.Box
            val base = Geometry.CENTERS.getValue(Center.ROOT) as Geometry.Shape.Box
            val top = hub.top
            val bottom = base.bottom
            val between = bottom - top
            // The half-width follows the throat-to-root span times the aspect. When it falls below
            // HALF_MIN it is raised, and the height grows to keep the aspect.
            val half = max(between * aspect / 2, HALF_MIN)
            val cy = (top + bottom) / 2
            // This equals half / aspect, so width / height stays equal to aspect. With a span of
            // 300 and aspect 1, half is raised to 174 and dh is 174, more than the 150 the span
            // needs.
            val dh = half * 2 / aspect / 2
            return Rect(MIDDLE - half, cy - dh, MIDDLE + half, cy + dh)
        }

    override val channelWidth: Float get() = view.channelWidth
    override val definedCenters: Set<Center> get() = view.definedCenters
    override val gateLabels: Boolean get() = view.gateLabels
    override val gateSides: Map<Int, Set<Side>> get() = view.gateSides
    override val inverse: Boolean get() = view.inverse
    override fun centerLabel(center: Center) = view.centerLabel(center)
    override fun centerLabelAccent(center: Center) = view.centerLabelAccent(center)
    override fun color(side: Side) = view.color(side)
    override fun faded(gate: Int) = view.faded(gate)
    override fun faded(center: Center) = view.faded(center)
    override fun faded(channel: ChannelDef, end: Int) = view.faded(channel, end)
    override fun shift(center: Center) = view.shift(center)

    companion object {
        // Smallest half-width of the viewport.
        private const val HALF_MIN = 174f

        // Horizontal middle of the graph.
        private const val MIDDLE = 200f

        val CENTERS = setOf(
            Center.THROAT, Center.HEART, Center.G, Center.SPLEEN, Center.SOLAR_PLEXUS, Center.SACRAL, Center.ROOT
        )
        // Channel keys are "a-b". Both ends are taken, and a gate shared by two channels appears
        // once in the set.
        val GATES = CareerProfile.WA_CHANNELS.flatMap { it.split('-') }.map { it.toInt() }.toSet()
    }
}
