package hd.app.bodygraph

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import hd.app.theme.Palette
import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Side

/**
 * Everything the bodygraph renderer reads, gathered into one object so
 * the renderer never branches on "which screen am I on".
 *
 * Sides arrive as sets rather than a single [Side], since a gate can
 * carry more than one side.
 */
interface GraphData {
    fun color(side: Side): Color = Palette.side(side)
    val gateSides: Map<Int, Set<Side>>
    val definedCenters: Set<Center>

    val inverse: Boolean get() = false

    fun hidden(center: Center): Boolean = false
    fun faded(center: Center): Boolean = false
    fun shift(center: Center): Offset = Offset.Zero

    fun hidden(gate: Int): Boolean = false
    fun faded(gate: Int): Boolean = false
    fun hidden(channel: ChannelDef): Boolean = false
    /**
     * By default a channel fades with the gate at that end, so its two halves can differ.
     */
    fun faded(channel: ChannelDef, end: Int): Boolean = faded(end)
    fun centerLabel(center: Center): String? = null
    fun centerLabelAccent(center: Center): Boolean = false

    /** Whether gate numbers are drawn. */
    val gateLabels: Boolean get() = true

    val viewport: Rect get() = FULL
    val channelWidth: Float get() = Geometry.CHANNEL_WIDTH

    companion object {
        /**
         * These are the full graph's drawing coordinates. A renderer framing to this rect shows
         * the whole graph.
         */
        val FULL = Rect(24f, 6.4f, 376f, 621f)
    }
}
