/*
 * Plain holder for a channel card's four texts; only change is nullable.
 */
package hd.app.chart

class ChannelCardKeys(
    val what: String,
    val speed: String,
    val you: String,
    val change: String?,
)
