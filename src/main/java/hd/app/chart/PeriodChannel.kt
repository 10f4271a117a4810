/*
 * Describes one channel by key, own flag, time windows and optional link.
 */
package hd.app.chart

import hd.app.data.ChannelLink

import java.time.Instant

class PeriodChannel(
    val key: String,
    val own: Boolean,
    val windows: List<Pair<Instant, Instant>>,
    val link: ChannelLink? = null
)
