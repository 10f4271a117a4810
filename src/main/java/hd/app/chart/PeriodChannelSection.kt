/*
 * Holds one period channel's data so it can be called as a composable of a card section. Each call
 * renders ChannelDepth with the same stored values, and only the section changes.
 */
package hd.app.chart

import androidx.compose.runtime.Composable

import hd.app.data.ChannelLink
import hd.app.data.SkyLines
import hd.engine.Chart

import java.time.Instant
import java.time.ZoneId

/** Shows the [ChannelDepth] of one period channel for a given [CardSection]. */
private class PeriodChannelSection(
    private val channel: PeriodChannel,
    private val link: ChannelLink,
    private val chart: Chart,
    private val lines: SkyLines,
    private val now: Instant,
    private val zone: ZoneId,
    private val from: Instant,
    private val to: Instant,
) : @Composable (CardSection) -> Unit {
    @Composable
    override fun invoke(part: CardSection) {
        // The arguments are positional, so this order must follow ChannelDepth's parameter order.
        // The channel supplies both its key and its windows.
        return ChannelDepth(
            channel.key,
            link,
            chart,
            channel.windows,
            lines,
            now,
            zone,
            from,
            to,
            part,
        )
    }
}
