/*
 * Value holder with optional lines and kind pair, required side and roles list.
 */
package hd.app.chart

data class ChannelLayers(
    val lines: String?,
    val kind: Pair<String, String>?,
    val side: String,
    val roles: List<String>,
)
