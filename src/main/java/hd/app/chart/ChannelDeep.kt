package hd.app.chart

/**
 * As a data class, equality compares all six fields, including list and map contents.
 */
data class ChannelDeep(
    val story: String,
    val more: List<String>,
    val tails: Map<String, List<String>>,
    val mind: List<String>,
    val body: List<String>,
    val conditions: List<String>,
)
